/*
 * Lets the user add a token identity by hand from a serial number, an activation code and an
 * optional provider address, usually prefilled from the launching intent's extras. onCreate wires
 * up name validation, fills and checks the fields and, when a provider address is given, starts an
 * AddIdLoadConfig task whose result reaches processConfig and may prefill the name. The activate
 * menu item appears only while the name is non-empty and both codes are valid. activate then
 * builds a TokenIdentity and either asks for a PIN first, registers it online through
 * AddRegisterId, or stores it directly through performOfflineActivation; the online and offline
 * paths both end in completeRegister. A single mDialog field holds the dialog on screen: each new
 * dialog dismisses the previous one, and DialogCleaner clears the field when a button is pressed.
 */
package com.solrator.identityGuard.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.MobileSecurityPolicy;
import com.google.android.gcm.GCMRegistrar;

import java.net.URL;

// Activity Class for Offline Activation - Manual Add
public class OfflineActivation extends ActivityWithIdle
implements View.OnClickListener
{
    // Constants for Loging
    public static final String LOG_COMPONENT =
            OfflineActivation.class.getName();

    /**
     * Provider URL last handed to processConfig, or null when there is no address or it was
     * cleared. processAddress compares against it to decide whether to reload, and activate passes
     * it to TokenIdentity.create.
     */
    private URL mAddressValue;
    /**
     * Configuration loaded from the provider, or null. Any non-null value makes close treat the
     * screen as having unsaved changes.
     */
    private IGConfig mConfig;
    /**
     * The dialog currently shown by this activity. Code that opens a new dialog dismisses this one
     * first, so at most one tracked dialog stays up, and onDestroy dismisses it when the activity
     * goes away.
     */
    private Dialog mDialog;

    // Input views
    private TextView mAddress;
    private TextView mSerialNumber;
    private TextView mActivationCode;
    private EditText mName;
    /**
     * Running config load task, kept so that a newer load or onDestroy can stop it.
     */
    private AddIdLoadConfig mLoadConfig;

    // Configuration Boolean Variables
    private boolean mValidName;
    /**
     * Set once any load has started, so an unchanged address with no config is not loaded a second
     * time unless the caller forces it.
     */
    private boolean mTriedConfigLoad =  false;
    /**
     * Set by validateSerialNumber and validateActivationCode and read by onPrepareOptionsMenu to
     * decide whether the activate item shows.
     */
    private boolean mValidSerialNumber;
    private boolean mValidActivationCode;

    // Performs service registration
    private Util.RegisterIdTask mRegisterId = null;
    /**
     * Built from the intent's policy bundle in fillFields and passed as is to
     * TokenIdentity.create; it stays null when the intent lacks a serial number or activation
     * code.
     */
    private MobileSecurityPolicy mPolicy =  null;

    // Method to be implemented while initiating the activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Initiale the default method
        super.onCreate(savedInstanceState);

        // Set the Content View
        setContentView(R.layout.addid_offline);

        // Get the Intent that started this activity
        Intent i = getIntent();

        // Set the Address View
        mAddress = (TextView)findViewById(R.id.address);

        // Set the Serial Number View
        mSerialNumber = (TextView)findViewById(R.id.sernum);

        // Set the Activation Code View
        mActivationCode = (TextView)findViewById(R.id.actcode);

        // Set the Name View
        mName = (EditText)findViewById(R.id.name);
        // Losing focus validates with notify true, so a duplicate or too-long name pops an error
        // dialog; typing only validates silently through the watcher below.
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus == false)
                {
                    validateName(mName.getText(), true);
                    // Rebuild the menu so the activate item reflects the new name state.
                    supportInvalidateOptionsMenu();
                }
            }
        });
        mName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Silent check on every edit: mValidName is updated without showing a dialog.
                validateName(s, false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count)
            {
                // Every change rebuilds the menu so onPrepareOptionsMenu re-checks whether the
                // trimmed name is still non-empty.
                supportInvalidateOptionsMenu();
            }
        });

        // Proceed if intent action is equal to current class
        if (i.getAction().equals(this.getClass().getName()))
        {
            // Get all the parameters for activation
            String regurl = i.getStringExtra("regurl");
            // Extras read here are regurl, serialnum, ac and policy; any of them may be absent and
            // come back null.
            String sn = i.getStringExtra("serialnum");
            String ac = i.getStringExtra("ac");
            Bundle mpb = i.getBundleExtra("policy");

            // Fill the fields if the values not empty
            if (sn != null && ac != null)
                fillFields(sn, ac, mpb);

            // Perfom the action for the provide address
            if (regurl != null && !regurl.trim().equals(""))
            {
                // Check the Network Connecitiy
                if (!Util.hasNetworkAccess(this))
                    Toast.makeText(this,
                            getString(R.string.no_network_access_toast),
                            Toast.LENGTH_LONG).show();
                // Try to load the configuration from the provided address
                try
                {
                    mAddress.setText(regurl.replace("https://", ""));
                    processAddress(mAddress, true);
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                // Without a provider address the summary text changes and the whole address row is
                // hidden, so the identity is later created with a null address and config.
                final TextView summary = (TextView)findViewById(R.id.summary);
                if (summary != null)
                    summary.setText(R.string.offline_activation_summary_no_provider_address);

                final TableRow addressRow = (TableRow)findViewById(R.id.address_row);
                if (addressRow != null)
                    addressRow.setVisibility(View.GONE);
            }

            // Validate the serial number
            validateSerialNumber();

            // Validate the activation code
            validateActivationCode();
        }

        // Drawer setup runs for every intent action, not only the activation one; onPostCreate,
        // onConfigurationChanged and onClick all dereference these fields.
        drawerLayout = Helpers.getDefaultDrawerLayout(this);
        drawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);

        drawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, R.string.activate_identity_title);
    }

    /**
     * When this activity is to be destroyed, stop the current AddRegisterId or
     * AddIdLoadConfig tasks and dismiss any open dialog
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both tasks are stopped here because their completion code calls back into this
        // activity's fields and dialogs.
        if(this.mLoadConfig!=null)
        {
            this.mLoadConfig.stop();
            this.mLoadConfig  = null;
        }

        if (this.mRegisterId != null)
        {
            this.mRegisterId.stop();
            this.mRegisterId  = null;
        }

        if (this.mDialog!=null)
        {
            this.mDialog.dismiss();
            this.mDialog = null;
        }
    }

    /**
     * Sync state of drawer once the activity has been created
     */
    @Override
    protected void onPostCreate (Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the view hierarchy exists, so the toggle icon matches the drawer's open or
        // closed state.
        this.drawerToggle.syncState();
    }

    /**
     * Pass any configuration changes to the drawer toggle
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
        // The menu is rebuilt so the landscape icon and action flags set in onPrepareOptionsMenu
        // follow the new orientation.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through close, so entered data triggers a confirmation instead of leaving at
        // once.
        close();
    }

    /**
     * Inflate the activation menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.identity_activate_offline, menu);
        return true;
    }

    /**
     * Determine which option menu items to display based on conditions
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The leading false does not change the result. Because && binds tighter than ||, this is
        // true only when the trimmed name is non-empty and both codes are valid. mValidName is not
        // part of this check; activate validates the name again before using it.
        boolean activateActionEnabled = (
              false
              || (this.mName.getText().toString().trim().isEmpty() == false)
              && this.mValidSerialNumber == true
              && this.mValidActivationCode == true
          );

        // The item is hidden as well as disabled while the inputs are incomplete.
        menu
            .findItem(R.id.menu_activate)
            .setEnabled(activateActionEnabled)
            .setVisible(activateActionEnabled);

        // In landscape on API level 14 or higher, the item shows in the action bar with a check
        // icon and its title when there is room.
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
     			&& (Build.VERSION.SDK_INT > 13)) {

            menu.findItem(R.id.menu_activate).setIcon(R.drawable.done_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

         }

        return true;
    }

    /**
     * Perform action when an option menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Only the activate item is handled here; every other item goes to the superclass.
        if(item.getItemId()==R.id.menu_activate)
        {
            this.activate();
            handled = true;
        }
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * When any drawer menu item is clicked
     */
    @Override
    public void onClick(View view)
    {
        // A drawer click closes the drawer, then hands navigation to the adapter with CLEAR_TOP
        // and SINGLE_TOP, which reuse an existing instance of the target activity instead of
        // stacking a new one.
        this.drawerLayout.closeDrawer(Gravity.START);
        drawerAdapter.onClick(view, this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, false);
    }

    // Method to Process Configuration
    void processConfig(URL address, IGConfig config)
    {
        // Called from AddIdLoadConfig when loading finishes. The address is recorded even when
        // config is null, so processAddress will not reload the same URL unless forced.
        this.mAddressValue = address;
        if (config != null)
        {
            // A trimmed, non-blank provider name replaces whatever the user typed, while a null or
            // blank name leaves the field alone. The cursor moves to the end, and validation runs
            // with notify true, so a clash with an existing identity shows a dialog at once.
            String name = config.getName();
            if (name != null)
                name = name.trim();
            if (name != null && name.length()>0)
            {
                mName.setText(name);
                mName.setSelection(name.length());
                validateName(mName.getText(), true);
            }
        }

        // Set the Configuration
        this.mConfig = config;
    }

    // Method to Process Address
    private void processAddress(TextView address, boolean forceLoad)
    {
        String addrVal = address.getText().toString().trim();
        if (addrVal.isEmpty() == false)
        {
            URL newurl = null;
            try
            {
                if (addrVal.contains("://") == false)
                    addrVal = "https://" + addrVal;
                // A malformed URL and a non-https protocol land in the same catch, which shows one
                // error dialog that returns focus to the address field.
                newurl = new URL(addrVal);
                if (!newurl.getProtocol().equals("https"))
                    throw new Exception(getString(R.string.invalidaddress));
            }
            catch (Exception e)
            {
                if (this.mDialog != null)
                    this.mDialog.dismiss();
                this.mDialog = DialogUtils.error(this, getString(R.string.invalidaddress),
                      new DialogCleaner(new Util.ReturnFocusListener(mAddress)));
                return;
            }

            // A load starts when forced, when the URL differs from the last processed one, or when
            // no config is held and no load was ever started. Re-entering the same address after a
            // finished load therefore does nothing.
            if (forceLoad || !newurl.equals(mAddressValue)
                  || (mConfig == null && !mTriedConfigLoad))
            {
                // Any earlier load is stopped before the new task replaces it, so the field always
                // refers to the newest task.
                if (this.mLoadConfig!=null)
                    this.mLoadConfig.stop();
                this.mLoadConfig = new AddIdLoadConfig();
                this.mLoadConfig.execute(newurl);
                mTriedConfigLoad = true;
            }
        }
        else
        {
            mAddressValue = null;
            mConfig = null;
        }
    }

    // Method for Name Validation
    private void validateName(Editable editable, boolean notify)
    {
        // Checks run in order: empty, already used by an existing identity, then longer than 20
        // characters after trimming. Every outcome sets mValidName and rebuilds the menu. Only
        // with notify true does a failure show a dialog that sends focus back to the name field.
        // For example, an unused 21-character name fails the length test, while exactly 20
        // characters passes.
        String newname = editable.toString().trim();
        mValidName =  true;
        if (newname.isEmpty()== false)
        {
            if (Identities.getInstance().getByName(newname) != null)
            {
                if (notify)
                {
                    if (this.mDialog != null)
                        this.mDialog.dismiss();
                    this.mDialog = DialogUtils.error(this,
                          getString(R.string.nameexists),
                          new DialogCleaner(
                              new Util.ReturnFocusListener(mName)));
                }
                mValidName = false;
                supportInvalidateOptionsMenu();
            }
            else if (newname.length() > 20)
            {
                if (notify)
                {
                    if (this.mDialog != null)
                        this.mDialog.dismiss();
                    this.mDialog  = DialogUtils.error(this,
                        getString(R.string.nametoolong),
                        new DialogCleaner(new Util.ReturnFocusListener(mName)));
                }
                mValidName = false;
                // Only the length failure is logged.
                LogDelegate.logError(this.getClass().getName(),
                    "Attempt to create a new token with an invalid name.  Name provided is too long.");
                supportInvalidateOptionsMenu();
            }
            else
            {
                mValidName = true;
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // An empty name is invalid but shows no dialog, even with notify true.
            mValidName = false;
            supportInvalidateOptionsMenu();
        }
    }

    // Validate Serial Number
    private void validateSerialNumber()
    {
        // Dashes are removed first, so the dashed form written by fillFields is checked as the
        // bare value.
        String serialNumberText = this.mSerialNumber.getText().toString().trim()
              .replace("-", "");

        try
        {
            IdentityProvider.validateSerialNumber(serialNumberText);
            mValidSerialNumber = true;
        }
        catch (Exception e)
        {
            mValidSerialNumber = false;
            LogDelegate.logError(this.getClass().getName(),
                "Invalid serial number provided.");
            if (this.mDialog != null)
                this.mDialog.dismiss();
            // The button on this error finishes the activity, so an invalid serial number ends the
            // screen instead of leaving it open for correction.
            this.mDialog = DialogUtils.error(this,
                getString(R.string.qr_code_serial_number_invalid_error),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();
                        dialogInterface.dismiss();
                        // The listener clears mDialog itself because it is not wrapped in
                        // DialogCleaner.
                        mDialog = null;
                        finish();
                    }
                });
        }
    }

    // Validate Activation Code
    private void validateActivationCode()
    {
        // Same pattern as validateSerialNumber. onCreate runs the serial number check first, so
        // when both values are invalid this dialog dismisses the serial number one through the
        // shared mDialog, and only this message is shown.
        String activationCodeText = this.mActivationCode.getText().toString()
              .trim().replace("-", "");

        try
        {
            IdentityProvider.validateActivationCode(activationCodeText);
            mValidActivationCode = true;
        }
        catch (Exception e)
        {
            mValidActivationCode = false;
            LogDelegate.logError(this.getClass().getName(),
                "Invalid activation code provided.");
            if (this.mDialog != null)
                this.mDialog.dismiss();
            this.mDialog = DialogUtils.error(this,
                getString(R.string.qr_code_activation_code_invalid_error),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();
                        dialogInterface.dismiss();
                        mDialog = null;
                        finish();
                    }
                });
        }
    }

    // Method to validate the name and create the identity
    private void activate()
    {
        // Call the Validate Name function
        validateName(mName.getText(), true);

        // If no validation error
        if (mValidName)
        {
            // Remove all - from the strings
            String sernumField = mSerialNumber.getText().toString().trim()
                  .replaceAll("-", "");
            String actcodeField = mActivationCode.getText().toString().trim()
                  .replaceAll("-", "");
            String nameField = this.mName.getText().toString().trim();
            // If no registration id exists, registration is requested and the id is read again.
            // When it is still null or empty, a device id from TransactionManager is used instead.
            String deviceId = GCMRegistrar.getRegistrationId(this);
            if (deviceId == null || deviceId.equals(""))
            {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                deviceId = GCMRegistrar.getRegistrationId(this);
            }

            if (deviceId == null || deviceId.equals(""))
                deviceId  = TransactionManager.getInstance().
                    getFakeDeviceId();

            // Any exception from create or the steps after it, including starting the PIN
            // activity, is logged and shown as one generic save error.
            try
            {
                // Create the TokenIdentity object using all the parameters
                TokenIdentity newIdentity = TokenIdentity.create(
                    nameField,
                    deviceId,
                    sernumField,
                    actcodeField,
                    this.mAddressValue,
                    this.mConfig,
                    this.mPolicy
                );

                // When a PIN is required and none is set, the identity built here is dropped.
                // Request code 7 brings the PIN screen's result back to onActivityResult, which
                // may call activate again to rebuild the identity.
                if (newIdentity.getBaseIdentity().isPINRequired()
                    && !PINManager.getInstance().hasPIN())
                { // Ask for a PIN first
                    startActivityForResult(
                        new Intent(PINChange.class.getName()), 7
                    );
                }
                else
                { // Create an Identity
                    // The first identity ever added becomes the default, both in the shared
                    // preference and on the identity itself.
                    if (Identities.getInstance().size() == 0)
                    {
                        PreferenceManager.getDefaultSharedPreferences(this
                            .getApplicationContext()).edit()
                            .putString("pref_key_default_identity",
                                nameField)
                            .apply();
                        newIdentity.setDefaultIdentity(true);
                    }

                    // Order comes from the collection before the identity is added, and is the
                    // same on the online and offline paths.
                    newIdentity.setOrder(Identities.getInstance().getNextOrder());

                    // A transaction URL means online registration through AddRegisterId, whose
                    // completeRegister chooses the next step. Without a URL the identity is stored
                    // at once.
                    if (newIdentity.getTransactionURL()!=null)
                    {
                        if (this.mRegisterId!=null)
                            this.mRegisterId.stop();
                        this.mRegisterId  = new AddRegisterId(this, newIdentity);
                        this.mRegisterId.execute();
                    }
                    else
                    { // No transaction URL, activate offline
                        this.performOfflineActivation(newIdentity);
                    }
                }
            }
            catch (Exception e)
            {
                LogDelegate.logError(LOG_COMPONENT,
                    "Error saving identity.", e);
                if (this.mDialog!=null)
                    this.mDialog.dismiss();
                this.mDialog = DialogUtils.error(this,
                    "Unable to save new Identity.", new DialogCleaner(null));
            }
        }
    }

    // Method to Perform Identity Creation
    private void performOfflineActivation(final TokenIdentity newIdentity)
    {
        try
        {
            // The identity is added and saved before the info dialog appears, so it exists even if
            // the dialog is never confirmed. Confirming calls completeRegister with false, which
            // reads the registration status to pick the next screen.
            Identities.getInstance().add(newIdentity);
            Identities.getInstance().save();

            DialogUtils.info(this,
                getString(R.string.registration_failed_no_connection),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LogDelegate.logDebug(
                            OfflineActivation.LOG_COMPONENT,
                            "added identity: " + newIdentity.getName());
                        OfflineActivation.this.completeRegister(newIdentity, false);
                    }
                });
        }
        catch (Exception e)
        {
            LogDelegate.logError(
                OfflineActivation.LOG_COMPONENT,
                "Error saving identity.",
                e);
            if (mDialog != null)
                mDialog.dismiss();
            // Failure to add or save shows the generic error; the activity stays open.
            this.mDialog = DialogUtils.error(this,
                "Unable to save new Identity.", new DialogCleaner(null));
        }
    }

    // Close this activity, asking for confirmation if there are unsaved changes
    private void close()
    {
        // The screen counts as dirty when a provider config was loaded or any of the three fields
        // has text. Raw lengths are used, so a name made only of spaces also counts.
        boolean isDirty = false;
        if (this.mConfig != null)
            isDirty = true;
        else
        {
            final String name = this.mName.getText().toString();
            final String serialNumber = this.mSerialNumber.getText().toString();
            final String activationCode = this.mActivationCode.getText().toString();
            if (name.length() > 0)
                isDirty = true;
            else if (serialNumber.length() > 0)
                isDirty = true;
            else if (activationCode.length() > 0)
                isDirty = true;
        }

        if (isDirty)
        {
            if (this.mDialog!=null)
                this.mDialog.dismiss();
            // DialogCleaner clears mDialog for either button. Only the positive button finishes
            // with RESULT_CANCELED; the other leaves the screen open.
            this.mDialog = DialogUtils
                .yesno(
                    this,
                    this.getString(R.string.confirmnosave),
                    new DialogCleaner(
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    setResult(RESULT_CANCELED, null);
                                    finish();
                                }
                            }
                        }
                    )
                );
        }
        else
        {
            // Nothing entered, so the activity leaves at once with RESULT_CANCELED.
            setResult(RESULT_CANCELED, null);
            this.finish();
        }
    }

    // Method to fill the Fields from the intent extras
    private void fillFields(String sn, String ac, Bundle mpb)
    {
        // Inserts display dashes: one after the fifth character of the serial number, and others
        // after the fourth, eighth and twelfth characters of the code, so "AAAABBBBCCCCDDDD"
        // becomes "AAAA-BBBB-CCCC-DDDD". The serial number needs at least 5 characters and the
        // code at least 12, or substring throws out of onCreate.
        mSerialNumber.setText(sn.substring(0, 5) + "-" + sn.substring(5));
        mActivationCode.setText(ac.substring(0, 4)
            + "-"
            + ac.substring(4, 8)
            + "-"
            + ac.substring(8, 12)
            + "-"
            + ac.substring(12));

        // The policy is built from whatever bundle the intent carried, including none.
        this.mPolicy = new MobileSecurityPolicy(mpb);
    }

    /**
     * Manage the results for an identity being registered
     */
    private void completeRegister(final TokenIdentity newIdentity, final Boolean result)
    {
        if (!result)
        {
            // Cases fall through. For example, status 8 sets the expired-code message, and the
            // checks under 4 and 1 are skipped because rid is already set. Statuses 4 and 1 get
            // the unauthorized message. Status 2 leaves rid at -1. Any other status goes to the
            // RegistrationCode screen for this identity and returns without deleting it.
            int rid = -1;
            final int status  = newIdentity.getTransactionRegistrationStatus();
            switch (status)
            {
                case 6:
                case 8:
                    if (rid==-1) rid = R.string.activation_code_expired_error_message;
                case 4:
                    if (rid==-1) rid = R.string.unauthorized_error_message;
                case 1:
                    if (rid==-1) rid = R.string.unauthorized_error_message;
                    break;
                case 2:
                    break;
                default:
                    LogDelegate.logDebug(LOG_COMPONENT,
                        "Created identity. Proceeding to registration for " + newIdentity.getName());
                    startActivity(new Intent()
                        .setClass(this, RegistrationCode.class)
                        .putExtra("idname", newIdentity.getName()));
                    setResult(RESULT_CANCELED, null);
                    finish();
                    return;
            }
            // Only status 2 reaches this point with rid still -1, so it gets the SSL error
            // message.
            if (rid==-1) rid = R.string.provider_address_ssl_error;
            final String msgString = getString(rid);
            LogDelegate.logError(LOG_COMPONENT, "Encountered an issue during regustration [code=" + status
                    + ", msg=" + msgString + "]");
            // The name is captured for the button handler, which deletes the identity by that name
            // and then finishes the activity whether or not the deletion succeeded.
            final String idNameToDelete = newIdentity.getName();
            DialogUtils.error(this, msgString, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface d, int which)
                {
                    d.dismiss();
                    d.cancel();

                    try
                    {
                        Identities.getInstance().deleteIdentity(idNameToDelete);
                    }
                    catch (Exception e)
                    {
                    }

                    OfflineActivation.this.setResult(RESULT_CANCELED, null);
                    OfflineActivation.this.finish();
                }
            });
        }
        else
        { // Registration succeeded
            LogDelegate.logDebug(LOG_COMPONENT, "Created and registered identity "
                + newIdentity.getName());
            // On success all four registration flags are set, with notifications following the
            // user preference, before the identity is added and saved.
            newIdentity.getBaseIdentity().setRegisteredForOnlineTransactions(true);
            newIdentity.getBaseIdentity().setRegisteredForTransactions(true);
            newIdentity.getBaseIdentity().setRegisteredForOfflineTransactions(true);
            newIdentity.getBaseIdentity().setRegisteredForNotifications(
                PreferencesManager.getInstance(this.getApplicationContext()).getNotificationsPreference());

            Identities.getInstance().add(newIdentity);
            try
            {
                Identities.getInstance().save();
                final TokenIdentity newId  = newIdentity;
                // Confirming opens OTPResponse for the new identity. This activity still finishes
                // with RESULT_CANCELED, the same result every exit path here uses.
                DialogUtils.info(this,
									getString(R.string.online_activation_success_dialog_title),
                    getString(
                        R.string.online_activation_success,
                        newIdentity.getName()
                    ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            OfflineActivation.this.startActivity(
                                new Intent()
                                    .setClass(OfflineActivation.this, OTPResponse.class)
                                    .putExtra("idname", newId.getName()));
                            OfflineActivation.this.setResult(RESULT_CANCELED, null);
                            OfflineActivation.this.finish();
                        }
                    });
            }
            catch (Exception e)
            {
                LogDelegate.logError(LOG_COMPONENT, "Error saving new identity "
                        + newIdentity.getName(), e);
                if (OfflineActivation.this.mDialog!=null)
                    OfflineActivation.this.mDialog.dismiss();
                // A save failure shows the generic error and keeps the activity open.
                OfflineActivation.this.mDialog = DialogUtils.error(this,
                    "Unable to save new Identity.", new DialogCleaner(null));
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Request code 5: any result other than RESULT_CANCELED finishes this activity as
            // well.
            case 5 :
            {
                if (resultCode != RESULT_CANCELED)
                {
                    this.setResult(RESULT_CANCELED, null);
                    this.finish();
                }
                break;
            }

            // Request code 7 is the PIN request started from activate.
            case 7 :
            { // Returning from PIN change
                if (resultCode != RESULT_CANCELED)
                {
                    if (mDialog != null)
                        mDialog.dismiss();
                    this.mDialog = DialogUtils.error(this,
                        getString(R.string.missingpin), new DialogCleaner(null));
                }
                else
                {
                    this.activate();
                }
                break;
            }
        }
    }

    // RegisterIdTask Class
    private class AddRegisterId extends Util.RegisterIdTask
    {
        // Constructor
        AddRegisterId(Context context, TokenIdentity id)
        {
            super(context, id);
        }

        @Override
        protected void completeRegister(final TokenIdentity newIdentity)
        {
            // A connection failure falls back to saving offline, and performOfflineActivation
            // calls completeRegister itself once its dialog is confirmed, so the outer call is
            // skipped. Otherwise REGSTATUS_OK passes true and every other status passes false.
            boolean regResult = false;
            if (newIdentity.getTransactionRegistrationStatus()==TokenIdentity.REGSTATUS_CONNECT_FAILURE)
            {
                OfflineActivation.this.performOfflineActivation(newIdentity);
            }
            else
            {
                if (newIdentity.getTransactionRegistrationStatus()==TokenIdentity.REGSTATUS_OK)
                { // Registration Success
                    regResult = true;
                }
                else if (newIdentity.getTransactionRegistrationStatus() == TokenIdentity.REGSTATUS_CONNECT_FAILURE)
                {
                    OfflineActivation.this.performOfflineActivation(newIdentity);
                }
                OfflineActivation.this.completeRegister(newIdentity, regResult);
            }
        }
    }

    // LoadConfigTask Class
    private class AddIdLoadConfig extends Util.LoadConfigTask
    {
        AddIdLoadConfig()
        {
            // Passes this activity as context and a ReturnFocusListener on the address field to
            // the base task.
            super(OfflineActivation.this, new Util.ReturnFocusListener(mAddress));
        }

        @Override
        protected void processConfig(URL address, IGConfig config)
        {
            // Forwards the loaded address and config, which may be null, to the activity.
            OfflineActivation.this.processConfig(address, config);
        }
    }

    // DialogCleaner
    private class DialogCleaner implements DialogInterface.OnClickListener
    {
        /**
         * Listener to run first; it may be null.
         */
        DialogInterface.OnClickListener mListener;

        // Constructor
        DialogCleaner(DialogInterface.OnClickListener listener)
        {
            mListener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // After the wrapped listener runs, the shared mDialog is cleared, so later code does
            // not dismiss a dialog that has already closed. A null listener just clears the field.
            if (mListener != null)
                mListener.onClick(dialog, which);
            mDialog = null;
        }
    }

    /**
     * Set at the end of onCreate and used by onPostCreate, onConfigurationChanged and onClick.
     */
    private NavDrawerAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
}
