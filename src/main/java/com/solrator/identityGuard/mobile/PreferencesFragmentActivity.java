/*
 * Runs the settings screen. onCreate puts a PreferencesFragment into the content view under the
 * tag "prefs", and getPreferences copies its preference objects into the m_ fields; onResume then
 * sets listeners and summaries. onSharedPreferenceChanged reacts to each saved key. Turning on PIN
 * lock, fingerprint or face starts PIN or face-registration activities with request codes, and
 * onActivityResult handles each code, then refreshes the dependent rows through the update
 * helpers. The shared-preference listener is registered in onResume and removed in onPause. Log
 * files in the external cache folder can be measured, deleted, or copied under fixed names and
 * sent through a share chooser.
 */
package com.solrator.identityGuard.mobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrator.identityGuard.facerecognition.FaceRecognitionStatusUtil;
import com.solrator.identityGuard.facerecognition.zaldedorLicense.LicenseManager;
import com.solrator.identityGuard.facerecognition.facephimatcher.MatcherManager;
import com.solrator.identityGuard.fingerprint.FingerprintUtil;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCCustomized;
import com.zaldedor.sdk.library.UCMode;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.sdk.ui.FPhiUserControlAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Preferences activity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesFragmentActivity extends ActivityWithIdle implements
        OnSharedPreferenceChangeListener, OnPreferenceChangeListener {

    /**
     * Log tag for the face-registration, license-poll and screen-event messages in this class.
     */
    private static final String TAG = "PreferencesFragment";

    /**
     * The last default-identity value and summary that were accepted. onSharedPreferenceChanged
     * puts the list back to this pair when a newly picked identity is refused.
     */
    private String m_previousDefaultIdentityValue = null;
    private String m_previousDefaultIdSummary = null;
    /**
     * Set to false in onResume when the fingerprint status equals the disabled-hardware text, and
     * never set back in this class. While it is false, updateFingerprintState does nothing,
     * because that checkbox has been removed from its category.
     */
    private boolean m_fingerprintSupported = true;

    /**
     * References to preferences owned by the fragment. getPreferences reassigns them at the start
     * of every onResume and onActivityResult, so they are null before the first call.
     */
    private PreferenceScreen m_preferenceScreen;
    private PreferenceCategory m_pinCategory;
    private PreferenceCategory m_biometricCategory;
    private CheckBoxPreference m_pinLock;
    private CheckBoxPreference m_fingerprint;
    private CheckBoxPreference m_face;
    private Preference m_fingerprintStatus;
    private Preference m_changePin;
    private Preference m_clearFaceData;
    private ListPreference m_autolockTime;
    private CheckBoxPreference m_confirmActions;
    private CheckBoxPreference m_notifications;
    private ListPreference m_defaultIdentity;
    private CheckBoxPreference m_notificationLed;
    private CheckBoxPreference m_notificationVibrate;
    private RingtonePreference m_notificationSound;
    private Preference m_sendLogs;
    private Preference m_clearLogs;
    private CheckBoxPreference m_enableLogs;

    private static final String[] REQUIRED_PERMISSIONS = new String[] { Manifest.permission.CAMERA };
    /**
     * Created and registered by listenToPowerButtonEvents, and released by unRegisterReceiver.
     */
    private PowerButtonReceiver powerButtonReceiver;

    /**
     * Sets up the support action bar with the app name, a settings subtitle and an up arrow. The
     * preference UI itself lives in the fragment added under the tag "prefs", which getPreferences
     * looks up again later.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getSupportActionBar is used without a null check, so the activity's theme has to provide
        // an action bar or this line throws.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(R.string.settings);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // display prefs using a fragment
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment(), "prefs").commit();

    }

    /**
     * Rebuilds the whole screen state each time the activity comes to the front. Listeners are
     * attached again on every resume, so a preference's later setOn...Listener call replaces the
     * one set on the previous resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Has to run before any m_ field is read below. The fragment committed in onCreate has to
        // be findable by tag here, because the result is cast and used without a check.
        getPreferences();

        String fingerprintStatus = FingerprintUtil.getFingerprintStatus(getApplicationContext());
        // The status string is compared with the resource text for disabled hardware. A match
        // removes the fingerprint checkbox from the biometric category and turns off the supported
        // flag for later updates.
        if (fingerprintStatus.equals(getString(R.string.fingerprint_disabled_hardware))) {
            m_fingerprintSupported = false;
            m_biometricCategory.removePreference(m_fingerprint);
        }

        // Setup the preference listener and UI state

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .registerOnSharedPreferenceChangeListener(this);

        // The ringtone preference is the only preference whose changes go through
        // onPreferenceChange, which saves the chosen URI and shows its title.
        m_notificationSound.setOnPreferenceChangeListener(this);

        // Order matters: updatePINLockState sets m_pinLock from PINManager first, and the
        // fingerprint and face updates then read m_pinLock.isChecked to decide whether their rows
        // are enabled.
        updatePINLockState();
        updateFingerprintState();
        updateFaceRecognitionStatus();
        if (m_pinLock.isChecked()) {
            // The idle manager is resumed only while a PIN lock is on. onPause stops it
            // unconditionally.
            IdleManager.getInstance(getApplicationContext()).resume(this);
        }
        updatePINChangeState();
        // updatePINChangeState has just enabled this list from hasPIN. Here it follows the
        // checkbox, which updatePINLockState set from the same hasPIN value.
        m_autolockTime.setEnabled(m_pinLock.isChecked());
        setAutoLockTimeoutSummary(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), "pref_key_pin_auto_lock");

        // Listen for changePin click
        m_changePin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Change PIN first asks for the current PIN under request code 9. onActivityResult
                // opens PINChange under code 7 only when the result is RESULT_CANCELED and no
                // unlockFlag extra is set.
                Intent intent = new Intent(PINVerify.class.getName());
                intent.putExtra("forceExit", false);
                intent.putExtra("forceEntry", true);
                startActivityForResult(intent, 9);
                return true;
            }
        });


        // Listen for clearFaceData
        m_clearFaceData.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Asks before clearing. On yes, the stored facial structure is set to null, the
                // face box is unchecked and the clear entry is removed from the biometric
                // category.
                DialogUtils.yesno(PreferencesFragmentActivity.this,
                        getString(R.string.clear_facedata_confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive case has no break. After clearing it falls
                                        // into the negative case, so the dialog is dismissed on
                                        // both answers.
                                        Util.setUserFacialStructure(null, PreferencesFragmentActivity.this);
                                        m_face.setChecked(false);
                                        m_biometricCategory.removePreference(m_clearFaceData);
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        dialog.cancel();
                                        break;
                                }
                            }
                        });

                return true;
            }
        });

        // Entries and values come from the same array, so the stored value is an identity name, or
        // the none string that getIdList puts at index 0.
        m_defaultIdentity.setEntries(getIdList());
        m_defaultIdentity.setEntryValues(getIdList());

        // When a default identity exists, its name becomes the list's default value and summary;
        // otherwise the none string is used for both. The summary saved here is what a refused
        // selection rolls back to.
        TokenIdentity defaultId = Identities.getInstance().getDefaultIdentity(getApplicationContext());
        if (defaultId != null) {
            m_defaultIdentity.setDefaultValue(defaultId.getName());
            m_defaultIdentity.setSummary(getDefaultIdSummary());
            m_previousDefaultIdSummary = getDefaultIdSummary();
        } else {
            m_defaultIdentity.setDefaultValue(getString(R.string.none));
            m_defaultIdentity.setSummary(getString(R.string.none));
            m_previousDefaultIdSummary = getString(R.string.none);
        }
        // Takes the list's current value, which can differ from the default just set when a value
        // is already stored under the key.
        m_previousDefaultIdentityValue = m_defaultIdentity.getValue();

        String uri = PreferencesManager.getInstance(getApplicationContext()).getNotificationSound();
        // The summary shows the ringtone's title when RingtoneManager resolves the stored URI, and
        // is empty otherwise. On success the ringtone is looked up a second time to read its
        // title.
        if (RingtoneManager.getRingtone(this, Uri.parse(uri)) != null) {
            m_notificationSound.setSummary(RingtoneManager.getRingtone(this, Uri.parse(uri)).getTitle(this));
        } else {
            m_notificationSound.setSummary("");
        }

        // A checkbox toggles before its click listener runs, so isChecked gives the new state. The
        // LED, vibrate and sound options follow it, and the lines after this listener apply the
        // same rule when the screen resumes.
        m_notifications.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                boolean enabled = ((CheckBoxPreference)preference).isChecked();
                m_notificationLed.setEnabled(enabled);
                m_notificationVibrate.setEnabled(enabled);
                m_notificationSound.setEnabled(enabled);
                return true;
            }
        });

        boolean enabled = m_notifications.isChecked();
        m_notificationLed.setEnabled(enabled);
        m_notificationVibrate.setEnabled(enabled);
        m_notificationSound.setEnabled(enabled);

        m_sendLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                emailLogs();
                return true;
            }
        });

        // Send and clear are usable only while logging is enabled. onSharedPreferenceChanged
        // switches both when the enable-logs key changes.
        m_sendLogs.setEnabled(m_enableLogs.isChecked());

        // getLogFileSize gives kilobytes with at most one decimal. For example, 1536 bytes gives
        // "1.5", so the summary argument is "1.5 KB".
        m_sendLogs.setSummary(getString(R.string.prefs_send_logs_summary, getLogFileSize() + " KB"));

        m_clearLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // On yes, the log files are deleted, the logger is configured again with the
                // current enable setting, and the size summary is recomputed. On no, the dialog is
                // closed.
                DialogUtils.yesno(PreferencesFragmentActivity.this, getString(R.string.clear_logs_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            clearLogs();
                            Util.configureLogger(getApplicationContext(), m_enableLogs.isChecked());
                            m_sendLogs.setSummary(getString(R.string.prefs_send_logs_summary, getLogFileSize() + " KB"));
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            dialog.cancel();
                            break;
                        }
                    }
                });
                return true;
            }
        });

        m_clearLogs.setEnabled(m_enableLogs.isChecked());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Shutdown the idle manager
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .unregisterOnSharedPreferenceChangeListener(this);
        // Mirrors onResume: the preference listener registered there is removed, and the idle
        // manager resumed there is stopped. Changes made while paused are picked up when onResume
        // rebuilds the rows.
        IdleManager.getInstance(getApplicationContext()).stop();
    }

    /**
     * Called after a key has been saved. Each branch reads the new state back from its widget,
     * writes it again through one editor and starts any follow-up activity. The editor is
     * committed at the end unless the default-identity branch refused the choice.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean canCommit = true;
        Editor editor = sharedPreferences.edit();
        // Turning the lock on with no stored PIN opens PINChange under code 7. Turning it off
        // while a PIN exists opens PINVerify under code 8, and onActivityResult clears the PIN
        // only if that returns RESULT_CANCELED.
        if (key.equals("pref_key_pin_lock")) {
            m_autolockTime.setEnabled(m_pinLock.isChecked());
            m_changePin.setEnabled(m_pinLock.isChecked());
            editor.putBoolean("pref_key_pin_lock", m_pinLock.isChecked());
            if (m_pinLock.isChecked()) {
                if (!PINManager.getInstance().hasPIN()) {
                    // Change pin
                    startActivityForResult(new Intent(PINChange.class.getName()), 7);
                }
            } else if (PINManager.getInstance().hasPIN()) {
                // disable pin and lock
                Intent intent = new Intent(PINVerify.class.getName());
                intent.putExtra("forceExit", false);
                intent.putExtra("forceEntry", true);
                startActivityForResult(intent, 8);
            }
        } else if (key.equals("pref_key_fingerprint")) {
            // Checking fingerprint while a PIN exists asks for the PIN with verifyOnly under code
            // 17. Unchecking it refreshes the face row instead. Checking it with no PIN starts
            // nothing.
            editor.putBoolean("pref_key_fingerprint", m_fingerprint.isChecked());

            if (m_fingerprint.isChecked() && PINManager.getInstance().hasPIN()) {
                Intent intent = new Intent(PINVerify.class.getName());
                intent.putExtra("verifyOnly", true);
                intent.putExtra("forceEntry", true);
                startActivityForResult(intent, 17);
            }
            else if (m_fingerprint.isChecked() == false){
                updateFaceRecognitionStatus();
            }
        }

        else if (key.equals("pref_key_face")) {
            // Checking face while a PIN exists asks for the PIN with faceEnablePin under code 20.
            // That result starts the license poll and possibly face registration. Unchecking face
            // refreshes the fingerprint row.
            editor.putBoolean("pref_key_face", m_face.isChecked());

            if (m_face.isChecked() && PINManager.getInstance().hasPIN()) {
                Intent intent = new Intent(PINVerify.class.getName());
                intent.putExtra("faceEnablePin", true);
                intent.putExtra("forceEntry", true);
                startActivityForResult(intent, 20);
            }
            else if (m_face.isChecked() == false){
                updateFingerprintState();
            }

        } else if (key.equals("pref_key_pin_auto_lock")) {
            // Stores the interval again, rewrites the minutes summary, then calls resetLockoutTime
            // on the idle manager.
            editor.putString("pref_key_pin_auto_lock", m_autolockTime.getValue());
            setAutoLockTimeoutSummary(sharedPreferences, key);
            IdleManager.getInstance(getApplicationContext()).resetLockoutTime(getApplicationContext());
        } else if (key.equals("pref_key_default_identity")) {
            // An identity whose base identity disallows activation or usage is refused. canCommit
            // stays false, so this editor writes nothing, and the list and summary return to the
            // last accepted pair. The none string matches no identity, so id is null and that
            // choice is accepted.
            Identities identities = Identities.getInstance();
            TokenIdentity id =  identities.getByName(m_defaultIdentity.getValue());
            if (id != null && !id.getBaseIdentity().isActivationOrUsageAllowed()) {
                canCommit = false;
                // dialog only if value has changed, ie. avoid popping up dialog when using keystroke to dismiss invalid value.
                if (!m_defaultIdentity.getValue().equals(m_previousDefaultIdentityValue)) {
                    m_defaultIdentity.setValue(m_previousDefaultIdentityValue);
                    m_defaultIdentity.setSummary(m_previousDefaultIdSummary);
                    DialogUtils.error(this, getString(R.string.unsecured_device_use_not_allowed),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    dialog.cancel();
                                }

                            });
                }
            } else {
                // An accepted choice becomes the new rollback point. Picking the none string
                // clears the default flag on every identity. Any other choice removes the flag
                // from the current default and sets it on the chosen identity.
                editor.putString("pref_key_default_identity", m_defaultIdentity.getValue());
                m_defaultIdentity.setSummary(getDefaultIdSummary());
                m_previousDefaultIdentityValue = m_defaultIdentity.getValue();
                m_previousDefaultIdSummary = getDefaultIdSummary();
                if (m_defaultIdentity.getValue().equals(getString(R.string.none))) {
                    Iterator<TokenIdentity> it = identities.iterator();
                    while (it.hasNext()) {
                        it.next().setDefaultIdentity(false);
                    }
                } else {
                    TokenIdentity previous = identities.getDefaultIdentity();
                    if (previous != null) previous.setDefaultIdentity(false);
                    id.setDefaultIdentity(true);
                }
            }
        } else if (key.equals("pref_key_confirm_actions")) {
            editor.putBoolean("pref_key_confirm_actions", m_confirmActions.isChecked());
        } else if (key.equals("pref_key_notifications")) {
            // Besides the preference, the transaction manager's notification setting is changed
            // and saved; a save failure is only logged. RefreshIdentities then refreshes every
            // identity in the background behind a progress dialog.
            editor.putBoolean("pref_key_notifications", m_notifications.isChecked());
            TransactionManager.getInstance().setNotificationsEnabled(m_notifications.isChecked());
            try {
                TransactionManager.getInstance().save();
            } catch (Exception e) {
                LogDelegate.logError(getClass().getName(), "Error changing notifications.", e);
            }

            RefreshIdentities refreshIdentities = new RefreshIdentities();
            refreshIdentities.execute();
        } else if (key.equals("pref_key_notification_led")) {
            editor.putBoolean("pref_key_notification_led", m_notificationLed.isChecked());
        } else if (key.equals("pref_key_notification_vibrate")) {
            editor.putBoolean("pref_key_notification_vibrate", m_notificationVibrate.isChecked());
        } else if (key.equals("pref_key_enable_logs")) {
            // The logger is configured to match the box. Turning logs off deletes the log files,
            // disables both log actions and shows the new, usually zero, size. Turning them on
            // writes a debug line and enables both actions again.
            editor.putBoolean("pref_key_enable_logs", m_enableLogs.isChecked());
            Util.configureLogger(getApplicationContext(), m_enableLogs.isChecked());
            if (!m_enableLogs.isChecked()) { // user has disabled logging so turn off logging and clear logs.
                clearLogs();
                m_clearLogs.setEnabled(false);
                m_sendLogs.setEnabled(false);
                m_sendLogs.setSummary(getString(R.string.prefs_send_logs_summary, getLogFileSize() + " KB"));
            } else {
                LogDelegate.logDebug(getClass().getName(), "Re-enabling logging.");
                m_clearLogs.setEnabled(true);
                m_sendLogs.setEnabled(true);
            }
        }
        // Only the refused default-identity branch sets this to false. Every other key, including
        // ones no branch matches, still commits the editor.
        if (canCommit) {
            editor.commit();
        }

    }

    /**
     * Registered only on the ringtone preference, so newValue is the chosen ringtone URI as a
     * string. The summary gets the ringtone's title, or an empty string when it cannot be
     * resolved. The URI is also saved under pref_key_notification_sound, and returning true lets
     * the preference keep the value.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse((String) newValue));
        if (ringtone != null) {
            m_notificationSound.setSummary(ringtone.getTitle(this));
        } else {
            m_notificationSound.setSummary("");
        }
        Editor editor = preference.getSharedPreferences().edit();
        editor.putString("pref_key_notification_sound", (String) newValue);
        editor.commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Up finishes with RESULT_CANCELED, as the back key does. The info item opens help with
     * RequestCode.HELP. Any other id returns false so the framework can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED, null);
                finish();
                break;
            case R.id.menu_info:
                Util.help(this, null, RequestCode.HELP);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Fetches the preference objects again first, so the handlers below work on the fragment's
     * current objects. It then switches on the request codes that the start calls in this class
     * and its helpers use.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getPreferences();

        switch (requestCode) {
            // For codes 0, 1 and 2, any result other than RESULT_CANCELED is passed back to the
            // caller and the screen closes; a cancel counts as user activity for the idle timer.
            // Code 5 passes a non-cancelled result on in the same way and ignores a cancel.
            case 0:
            case 1:
            case 2:
                if (resultCode != RESULT_CANCELED) {
                    setResult(resultCode, null);
                    finish();
                } else {
                    IdleManager.getInstance(getApplicationContext()).activity();
                }
                break;
            case 5:
                if (resultCode != RESULT_CANCELED) {
                    setResult(resultCode, null);
                    finish();
                }
                break;
            // After PINChange returns, the lock, change-PIN, fingerprint and face rows are
            // recomputed from whether a PIN now exists.
            case 7:

                updatePINLockState();
                updatePINChangeState();
                updateFingerprintState();
                updateFaceRecognitionStatus();
                break;
            case 8:
                // RESULT_CANCELED from the PIN check clears and saves an empty PIN; any error from
                // that is ignored. The rows are then refreshed from PINManager in either case, so
                // the lock box ends up checked if the PIN is still stored.
                if (resultCode == RESULT_CANCELED) {
                    try {
                        PINManager.getInstance().set(null);
                        PINManager.getInstance().save();
                    } catch (Exception e1) {
                        // Ignore
                    }
                }
                updatePINLockState();
                updatePINChangeState();
                updateFingerprintState();
                updateFaceRecognitionStatus();
                break;
            // Result of the PIN check started by the change-PIN click. Only a RESULT_CANCELED
            // without unlockFlag goes on to PINChange under code 7.
            case 9: {

                if (resultCode == RESULT_CANCELED) {

                    boolean unlockFlag = false;
                    if (data != null) {
                        unlockFlag = data.getBooleanExtra(
                                "unlockFlag", false);
                    }
                    // check if the unlockFlag is not set.
                    // don't change pin when we unlock
                    if (!unlockFlag) {
                        startActivityForResult(new Intent(PINChange.class.getName()),
                                7);
                    }
                }
            }
            break;

            case 17:
                // After the verifyOnly PIN check, RESULT_CANCELED keeps fingerprint checked and
                // refreshes its row. Any other result is passed back to the caller, fingerprint is
                // unchecked and the screen closes.
                if (resultCode == RESULT_CANCELED) {
                    m_fingerprint.setChecked(true);
                    updateFingerprintState();
                } else {
                    setResult(resultCode, null);
                    m_fingerprint.setChecked(false);
                    finish();
                }
                break;
            case 20:

                // Hides the soft keyboard before either outcome of the face-enable PIN check is
                // handled.
                Util.hideKeyboard(this);
                if (resultCode == RESULT_CANCELED) {
                    // After a PIN check with RESULT_CANCELED, the face license is polled first.
                    // PollZaldedorLicenseTask either re-enables face with stored data or starts
                    // registration with request 18.
                    PollZaldedorLicenseTask task = new PollZaldedorLicenseTask();
                    task.execute();
                } else {
                    setResult(resultCode, null);
                    m_face.setChecked(false);
                    finish();
                }
                break;

            // Result of the face registration control. A missing result object counts as failure:
            // a toast is shown, face is unchecked and the screen closes. RESULT_OK turns the
            // template into a stored facial structure, and RESULT_CANCELED may show a reason. Any
            // other result code changes nothing.
            case 18: {
                if (data != null) {
                    // Get the result.
                    final UCResult ucResult = data.getParcelableExtra("result");

                    if (ucResult == null) {
                        Toast.makeText(getBaseContext(),
                                getResources().getString(R.string.unsuccessful_face_registration),
                                Toast.LENGTH_LONG).show();

                        setResult(resultCode, null);
                        m_face.setChecked(false);
                        finish();
                        break;
                    }
                    if (resultCode == RESULT_OK) {
                        final LicenseManager mngLicense = new LicenseManager();
                        final byte[] template = ucResult.getTemplate();
                        String licenseStr;
                        try {
                            // The license string and the registration template together build the
                            // facial structure. An exception from either step passes the result
                            // back, unchecks face and closes the screen.
                            licenseStr = mngLicense.getLicense(this);
                            final byte[] userFacialStructure = MatcherManager.CreateUser(template, licenseStr, this);

                            // The structure is saved before the null check, through the same call
                            // that the clear-face action makes with null.
                            Util.setUserFacialStructure(userFacialStructure, this);
                            if (userFacialStructure != null) {

                                m_face.setChecked(true);
                            } else {

                                Toast.makeText(getBaseContext(), getResources().getString(R.string.unsuccessful_face_registration),
                                        Toast.LENGTH_LONG).show();
                                m_face.setChecked(false);
                            }
                        }  catch (Exception e) {
                            setResult(resultCode, null);
                            m_face.setChecked(false);
                            finish();
                        }
                    }
                    else if (resultCode == RESULT_CANCELED) {
                        // Timeout and missing camera or settings permission each show a toast.
                        // StoppedManually and unknown types only pick a message. Every typed case
                        // is logged under TAG, and an exception with no type shows its own message
                        // instead.
                        if (ucResult.getException() != null) {
                            // Get the exception.
                            String toastMessage =null;
                            if (ucResult.getException().getExceptionType() != null) {
                                switch (ucResult.getException().getExceptionType()) {
                                    case Timeout: {
                                        // Description:
                                        // A timeout has occurred.
                                        // Suggestion:
                                        // Retry again.
                                        toastMessage = getResources().getString(
                                                R.string.message_registration_timeout_error);

                                        Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();

                                        break;
                                    }

                                    case CameraPermissionDenied: {
                                        // Description:
                                        // Your app has no CAMERA permission.
                                        // Suggestion:
                                        // Add the Android permission.
                                        toastMessage = getResources().getString(R.string.perm_camera_face_required);
                                        Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    case SettingsPermissionDenied: {
                                        // Description:
                                        // Your app has no Settings permission.
                                        // Suggestion:
                                        // Add the Android permission.
                                        toastMessage = getResources().getString(
                                                R.string.message_settings_permission_error);
                                        Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    case StoppedManually: {
                                        // Description:
                                        // The user has stopped the process manually.
                                        // The enrolment is incomplete.
                                        // There is not a result.
                                        toastMessage = getResources().getString(
                                                R.string.message_user_stopped_manually);
                                        break;
                                    }
                                    default: {
                                        toastMessage = getResources().getString(
                                                R.string.message_unexpected_error);
                                        break;
                                    }
                                }

                                LogDelegate.logError(TAG, toastMessage);
                            } else {
                                Toast.makeText(getBaseContext(), ucResult.getException().getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        // A cancelled registration always leaves face unchecked, whether or not an
                        // exception came back.
                        m_face.setChecked(false);
                    }
                }
            }
            break;
        }

    }

    /**
     * Every touch or key event on this screen counts as activity for the idle timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Restart the idle timer
        IdleManager.getInstance(getApplicationContext()).activity();
    }

    /**
     * Back and Up both return RESULT_CANCELED to the caller.
     */
    @Override
    public void onBackPressed() {

        setResult(RESULT_CANCELED, null);
        finish();
    }

    private void setAutoLockTimeoutSummary(SharedPreferences sharedPreferences, String key) {
        // Reads the stored interval, falling back to the resource default, and uses singular text
        // only for exactly "1". For example, "1" gives min_string with 1 and "5" gives mins_string
        // with 5. A value that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        String val = sharedPreferences.getString(key, getString(R.string.prefs_autolock_default_value));
        if (val != null && val.equals("1")) {
            m_autolockTime.setSummary(getString(R.string.min_string, Integer.valueOf(Integer.valueOf(val))));
        } else if (val != null) {
            m_autolockTime.setSummary(getString(R.string.mins_string, Integer.valueOf(Integer.valueOf(val))));
        }
    }

    private void getPreferences() {

        // Looks up the fragment by the "prefs" tag given in onCreate. If the fragment is not
        // found, the lookup returns null and the next line throws.
        PreferencesFragment fragment = (PreferencesFragment)getFragmentManager().findFragmentByTag("prefs");

        m_preferenceScreen = fragment.getPreferenceScreen();
        m_pinCategory = fragment.getPinCategory();
        m_biometricCategory = fragment.getBiometricCategory();
        m_pinLock = fragment.getPinLock();
        m_fingerprint = fragment.getFingerprint();
        m_face = fragment.getFacialRecognition();
        m_fingerprintStatus = fragment.getFingerprintStatus();
        m_changePin = fragment.getChangePin();
        m_clearFaceData = fragment.getClearFaceData();
        m_autolockTime = fragment.getAutoLockTime();
        m_confirmActions = fragment.getConfirmActions();
        m_notifications = fragment.getNotifications();
        m_defaultIdentity = fragment.getDefaultIdentity();
        m_notificationLed = fragment.getNotificationLed();
        m_notificationVibrate = fragment.getNotificationVibrate();
        m_notificationSound = fragment.getNotificationSound();
        m_sendLogs = fragment.getSendLogs();
        m_clearLogs = fragment.getClearLogs();
        m_enableLogs = fragment.getEnableLogs();

    }

    /**
     * Builds an array one longer than the identity count: the none string at index 0, then names
     * in iterator order. For example, identities A and B give [none, A, B].
     */
    private String[] getIdList() {
        String[] defaultIdList = new String[Identities.getInstance().size() + 1];
        defaultIdList[0] = getString(R.string.none);
        Iterator<TokenIdentity> it = Identities.getInstance().iterator();
        int i = 1;
        while (it.hasNext()) {
            defaultIdList[i] = it.next().getName();
            i++;
        }
        return defaultIdList;
    }

    private String getDefaultIdSummary() {
        // A null or empty list value falls back to the default identity's name. onResume calls
        // this only after finding that a default exists, and the accept branch calls it with a
        // value already set.
        if (m_defaultIdentity.getValue() == null || m_defaultIdentity.getValue().equals("")) {
            return Identities.getInstance().getDefaultIdentity(getApplicationContext()).getName();
        }
        return m_defaultIdentity.getValue();
    }

    private void updatePINLockState() {
        // The box mirrors whether a PIN is stored. It is greyed out while a PIN exists and
        // Identities reports that a PIN is required, so the lock cannot be switched off from here
        // in that case.
        m_pinLock.setChecked(PINManager.getInstance().hasPIN());

        // Does the user have a pin already?
        if (Identities.getInstance().isPinRequired() && PINManager.getInstance().hasPIN()) {
            // YES:
            // Does your devices have one or more identities requiring pin
            // protection?
            // YES: Disabled setting
            // NO: Enabled
            m_pinLock.setEnabled(false);
        } else {
            m_pinLock.setEnabled(true);
        }
    }

    private void updatePINChangeState() {
        // Change PIN and the auto-lock list are usable only while a PIN is stored.
        m_changePin.setEnabled(PINManager.getInstance().hasPIN());
        m_autolockTime.setEnabled(PINManager.getInstance().hasPIN());
    }

    private void updateFingerprintState() {
        // Does nothing on unsupported hardware. The box is enabled only when PIN lock is on and
        // the status equals the enabled text or the disabled-new-enrollments text.
        if (m_fingerprintSupported) {
            String summary = FingerprintUtil.getFingerprintStatus(getApplicationContext());
            Boolean enabled = m_pinLock.isChecked() && (summary.equals(getString(R.string.fingerprint_enabled)) || summary.equals(getString(R.string.fingerprint_disabled_new_enrollments)));

            m_fingerprint.setSummary(summary);
            m_fingerprint.setEnabled(enabled);

            // The box is forced off when it ends up disabled, and also when the status is the
            // disabled-new-enrollments text even though the box stays enabled, so it has to be
            // turned on again.
            if (m_fingerprint.isEnabled() == false || summary.equals(getString(R.string.fingerprint_disabled_new_enrollments))) {
                m_fingerprint.setChecked(false);
            }
        }

    }

    /**
     * Face is enabled only when PIN lock is on and the status equals the summary_face_recognition
     * text. It stays checked only if it was already checked, is enabled, Identities reports a
     * licensed token, and facial data is stored.
     */
    private void updateFaceRecognitionStatus() {
        String summary = FaceRecognitionStatusUtil.getFaceRecognitionStatus(getApplicationContext());
        String faceData =    Util.getUserFacialStructure(this);
        Boolean enabled = m_pinLock.isChecked() && (summary.equals(getString(R.string.summary_face_recognition)));
        Boolean checked = (enabled && m_face.isChecked() && Identities.getInstance().doesZaldedorLicensedTokenExist() && faceData != null);
        m_face.setSummary(summary);

        m_face.setEnabled(enabled);
        // setChecked saves the value, so a change made here reaches onSharedPreferenceChanged
        // whenever the listener is registered.
        m_face.setChecked(checked);

        LogDelegate.logInfo(TAG,"face Data is available:" + String.valueOf(faceData != null && !faceData.isEmpty()));
        LogDelegate.logInfo(TAG,"face feature enabled:" + m_face.isEnabled());
        // The clear-face entry is shown only when non-empty facial data exists and face is
        // enabled; otherwise it is removed from the category.
        Boolean showClearFaceDataPref = faceData != null && !faceData.isEmpty() && m_face.isEnabled();

        if (!showClearFaceDataPref) {
            m_biometricCategory.removePreference(m_clearFaceData);
        }else{
            m_biometricCategory.addPreference(m_clearFaceData);
        }

    }




    /**
     * Builds a multi-attachment send intent with a subject, a body containing the current time,
     * and file URIs for temporary copies of the logs, then offers a chooser. If
     * getRenamedTempLogFiles returns null, an error dialog is shown instead.
     */
    private void emailLogs() {
        LogDelegate.logDebug(getClass().getName(), "Preparing to email logs.");

        String[] emailList = {""};

        Date date = new Date(System.currentTimeMillis());
        // Pattern: abbreviated month, day and year separated by quoted commas, then 12-hour time
        // with an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd',' yyyy',' h:mm a");
        String dateString = sdf.format(date);
        String defaultEmailMessage = getString(R.string.email_logs_body, dateString);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_logs_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, defaultEmailMessage);

        List<File> fileList = getRenamedTempLogFiles(getLogFiles());
        if (fileList == null) {
            // There was a problem retrieving the logs.
            DialogUtils.error(this, "There was a problem emailing the app logs.  Please try again later.", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            });
        }
        else {
            ArrayList<Uri> fileUris = new ArrayList<Uri>();
            for (File logFile : fileList) {
                // Uri.fromFile gives file URIs that point into the temp folder under the external
                // cache.
                Uri uri = Uri.fromFile(logFile);
                fileUris.add(uri);
            }
            emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, fileUris);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.email_logs_chooser_title)));
        }
    }

    /**
     * Returns the plain files directly in the external cache folder, skipping subfolders such as
     * temp. When that folder is unavailable, it returns an empty list.
     */
    private List<File> getLogFiles() {
        LogDelegate.logDebug(getClass().getName(), "Retrieving log files.");
        List<File> fileList = new ArrayList<File>();
        File parentDir = getApplicationContext().getExternalCacheDir();
        if (parentDir != null) {
            for (File file : parentDir.listFiles()) {
                if (!file.isDirectory()) {
                    LogDelegate.logDebug(getClass().getName(), "Found log file: " + file.getName());
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    /**
     * Copies the log files into a temp directory under new names so that they can be emailed.
     * @return The list of temporary files, or null if a temporary file could not be created.
     */
    private List<File> getRenamedTempLogFiles(List<File> logFiles) {
        List<File> tempFiles = new ArrayList<File>();

        // Create the temp/ directory.
        File tempDir = new File(getApplicationContext().getExternalCacheDir() + File.separator + "temp");
        // The copies always start in an empty temp folder. An existing one is deleted together
        // with its files and then created again, so copies from an earlier send do not remain.
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        else { // clean up any existing temporary log files.
            removeTempFileDir();
            tempDir.mkdir();
        }

        for (File logFile : logFiles) {

            File file = null;

            // Rename the log files.
            if (logFile.getName().endsWith(".txt")) {
                // A name ending in .txt is copied as the first numbered log and one ending in .1
                // as the second, so both attachments get a .txt name.
                file = new File(tempDir.getPath() + File.separator + "EntrustST_log.1.txt");
            }
            else if (logFile.getName().endsWith(".1")) {
                file = new File(tempDir.getPath() + File.separator + "EntrustST_log.2.txt");
            }

            // If createNewFile fails with an IOException, the whole copy is abandoned and null is
            // returned, which makes emailLogs show its error dialog.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    LogDelegate.logError(getClass().getName(), "Error creating a temp file while trying to email the log files.", e);
                    return null;
                }
            }

            FileChannel inputChannel = null;
            FileChannel outputChannel = null;
            try {
                inputChannel = new FileInputStream(logFile).getChannel();
                outputChannel = new FileOutputStream(file).getChannel();
                // Copies from position 0 up to the source size. A copy error is only logged, and
                // the file is still added to the list, possibly empty or partial.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            } catch (IOException e) {
                LogDelegate.logError(getClass().getName(), "Error copying log files to temp files while trying to email the log files.", e);
            } finally {
                // Each channel is closed in its own try block, so a failure closing the input
                // still lets the output close.
                try {
                    if (inputChannel != null) {
                        inputChannel.close();
                    }
                } catch (IOException e) {
                    // Do nothing. Can't do anything anyway.
                }
                try {
                    if (outputChannel != null) {
                        outputChannel.close();
                    }
                } catch (IOException e) {
                    // Do nothing. Can't do anything anyway.
                }

            }
            tempFiles.add(file);
        }

        return tempFiles;
    }

    private void removeTempFileDir() {
        File tempDir = new File(getApplicationContext().getExternalCacheDir() + File.separator + "temp");
        if (tempDir != null) {
            if (tempDir.isDirectory()) {
                File[] fileList = tempDir.listFiles();
                if (fileList != null) {
                    // The files are deleted first, because File.delete does not remove a folder
                    // that still has entries.
                    for (File f : fileList) {
                        f.delete();
                    }
                }
            }
            tempDir.delete();
        }
    }

    private String getLogFileSize() {

        long size = 0;
        List<File> logFiles = getLogFiles();
        for (File file : logFiles) {
            if (!file.isDirectory()) {
                size += file.length();
            }
        }

        NumberFormat format = new DecimalFormat("#.#");

        // Sums the byte lengths and formats kilobytes with at most one decimal. For example, 3000
        // bytes is 2.9296875 KB and shows as "2.9"; no files gives "0".
        return format.format(size / 1024.0);
    }

    private void clearLogs() {
        removeTempFileDir();
        List<File> logFiles = getLogFiles();
        for (File file : logFiles) {
            // The temp copies are removed first, then each log file. A failed delete is only
            // logged as a warning, and the other files are still tried.
            boolean success = file.delete();
            if (!success) {
                LogDelegate.logWarning(getClass().getName(), "Failed to delete log file: " + file.getName());
            }
        }
        LogDelegate.logInfo(getClass().getName(), "Log files cleared.");
    }

    private void listenToPowerButtonEvents() {
        LogDelegate.logInfo(TAG, "Register power button events..");

        // Listen For Power Button events
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        powerButtonReceiver = new PowerButtonReceiver();

        // Listens for both screen-on and screen-off broadcasts. unRegisterReceiver releases the
        // receiver and logs instead of throwing when it is not registered.
        registerReceiver(powerButtonReceiver, filter);
    }

    private void unRegisterReceiver (){
        try {
            LogDelegate.logInfo(TAG, "Unregister power button receiver..");
            unregisterReceiver(powerButtonReceiver);
        }
        catch( Exception  e){
            LogDelegate.logError(TAG, "Caught Exception:Receiver already unregistered.Do nothing.");
        }
    }

    /**
     * Power Button receiver class to receive Screen On and Screen Off
     * Intent Actions
     * */
    private class PowerButtonReceiver extends BroadcastReceiver
    {
        /**
         * Either screen broadcast logs a warning, shows the stopped-manually toast, sets
         * RESULT_CANCELED and finishes the enclosing activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogDelegate.logWarning(TAG, "Power button pressed during face authentication.");

            // Either screen event terminates the activity.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LogDelegate.logWarning(TAG, "Face registration interrupted by power button event. Finish activity,,");
                Toast.makeText(getBaseContext(), context.getString(R.string.message_user_stopped_manually), Toast.LENGTH_LONG).show();
                ((PreferencesFragmentActivity)context).setResult(RESULT_CANCELED, null);
                finish();

            }
        }
    }

    private class RefreshIdentities extends StoppableAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // A refresh failure is only logged, and onPostExecute still closes the dialog.
                Identities.refreshAll(getApplicationContext());
            } catch (IdentityGuardMobileException e) {
                LogDelegate.logError(PreferencesActivity.class.getName(), "Error refreshing identities.", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                stopDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isCancelled()) {
                // The updating dialog is created here and closed in onPostExecute, each only when
                // the task has not been cancelled.
                this.createDialog(PreferencesFragmentActivity.this, getString(R.string.updating));
            }
        }
    }

    private class PollZaldedorLicenseTask extends Util.PollZaldedorLicenseTask {
        public PollZaldedorLicenseTask() {
            super(PreferencesFragmentActivity.this);
        }

        @Override
        protected void completeZaldedorLicenseCheck(Boolean result) {
            // A null result from the license check counts as failure.
            processResponse(result == null ? false : result.booleanValue());
        }

        /**
         * On success, stored facial data turns face back on without registering again. Without
         * data, the face control starts in register mode under code 18. On failure, face is
         * unchecked and the no-license alert is shown. In every case the face row is recomputed at
         * the end.
         */
        private void processResponse(boolean success) {
            if(success) {
                LogDelegate.logInfo(getClass().getName(),
                        "Zaldedor license details successfully retrieved from the server");

                final String facialImage = Util.getUserFacialStructure(PreferencesFragmentActivity.this);
                if (facialImage != null && !facialImage.isEmpty()) {

                    LogDelegate.logInfo(getClass().getName(),"Facial Image data exists. Enabling face recognition.");
                    // The listener is removed before face is checked, so this change is not
                    // handled as a new enable request that would ask for the PIN again under code
                    // 20. It is registered again after either success branch.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(PreferencesFragmentActivity.this);

                    // Handle turning on face verification
                    m_face.setChecked(true);
                }
                else {
                    LogDelegate.logInfo(getClass().getName(),"Facial Image data doesn't exist. Proceed to facial registration");
                    Intent intent = new Intent(getBaseContext(),FPhiUserControlAndroid.class);
                    // Configure it for "Registration"
                    UCConfiguration conf = new UCConfiguration(UCMode.WizardRegister);
                    // Register-mode configuration with the logo shown, passed to the face control
                    // under the "configuration" extra.
                    UCCustomized customized = new UCCustomized();
                    // Show app logo when User Control loads.
                    customized.setShowLogo(true);
                    conf.setCustomizedUserControl(customized);

                    intent.putExtra("configuration", conf);
                    startActivityForResult(intent, 18);


                }
                // In any case turn on listener
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(PreferencesFragmentActivity.this);
            }
            else{
                // Unchecking here happens with the listener registered, so it also passes through
                // the face branch of onSharedPreferenceChanged, which refreshes the fingerprint
                // row.
                m_face.setChecked(false);
                DialogUtils.error(PreferencesFragmentActivity.this, getString(R.string.face_disabled_no_license_alert), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
            }

            // Runs after both outcomes, so the row's enabled state, its checked state and the
            // clear-face entry match what was stored.
            updateFaceRecognitionStatus();
        }
    }
}
