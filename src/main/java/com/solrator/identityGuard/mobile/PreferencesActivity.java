package com.solrator.identityGuard.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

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

/*
 * This is the activity that contains the settings of the Mobile OTP App
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	
	public static final String LOG_COMPONENT = PreferencesActivity.class.getName();
	
    private ListPreference m_autolockTime;
	private Preference m_changePin;
	private CheckBoxPreference m_pinLock;
	private CheckBoxPreference m_fingerprint;
	private CheckBoxPreference m_face;
	private CheckBoxPreference m_notifications;
	private CheckBoxPreference m_notificationLed;
	private CheckBoxPreference m_notificationVibrate;
	private CheckBoxPreference m_enableLogs;
	private RingtonePreference m_notificationSound;
	private Preference m_sendLogs;
	private Preference m_clearLogs;
	private Preference m_clearFaceData;
	private PreferenceCategory m_pinCategory;
	private PreferenceCategory m_biometricCategory;
	private CheckBoxPreference m_confirmActions;
	private ListPreference m_defaultIdentity;   //This is a list of Identities on the device that can be used to set
												//the default Identity
	private String m_previousDefaultIdentityValue = null; // This is tracks the previous default identity value.
														  // If the new value chosen by the user is not allowed
														  // then we reset to the previous value.
	private String m_previousDefaultIdSummary = null; // This tracks the previous default identity summary.
	                                                  // If the new value chosen by the user is not allowed
	                                                  // then we reset to the previous value.
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The preference XML must be inflated before getPreferences looks the entries up by key.
	    addPreferencesFromResource(R.xml.preferences);
		getPreferences(); // Get Preferences
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Hide the Fingerprint option.
		m_pinCategory.removePreference(m_fingerprint);
		
		//Register Listeners on certain Preferences
		PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		m_notificationSound.setOnPreferenceChangeListener(this);
		
		updatePINLockState();
		
		//Resume the idle lock timer if PIN protection is enabled
		if (m_pinLock.isChecked()) {
			IdleManager.getInstance(getApplicationContext()).resume(this);
		}

		updatePINChangeState();
		
		//Set the autolock preference on whether it is on or not depending on the PIN Protection enabled preference
		m_autolockTime.setEnabled(m_pinLock.isChecked());
		setAutoLockTimeoutSummary(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), 
				"pref_key_pin_auto_lock");
		
		//Start the PIN Change Dialog if the Change PIN preference is clicked
		m_changePin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent pinIntent = new Intent(PINVerify.class.getName());
				pinIntent.putExtra("forceExit", false);
				pinIntent.putExtra("forceEntry", true);
				// The result comes back as request 9 in onActivityResult.
				startActivityForResult(pinIntent, 9);
				return true;
			}
		});
		
		//Show all the Identities in the Default Identity Preference
		m_defaultIdentity.setEntries(getIdList());
		m_defaultIdentity.setEntryValues(getIdList());
		TokenIdentity defaultId = Identities.getInstance().getDefaultIdentity(getApplicationContext());
		if(defaultId != null){
			m_defaultIdentity.setDefaultValue(defaultId.getName());
			m_defaultIdentity.setSummary(getDefaultIdSummary());
			m_previousDefaultIdSummary = getDefaultIdSummary();
		}
		else{
			m_defaultIdentity.setDefaultValue(getString(R.string.none));
			m_defaultIdentity.setSummary(getString(R.string.none));
			m_previousDefaultIdSummary = getString(R.string.none);
		}
		// This is read after the entries are set. It is the rollback target when a disallowed
		// identity is picked.
		m_previousDefaultIdentityValue = m_defaultIdentity.getValue(); // Record the default identity value (used in onSharedPreferenceChanged)
		
		String uri = PreferencesManager.getInstance(getApplicationContext()).getNotificationSound();
		// getRingtone yields null for a URI it cannot resolve, and the summary is then left blank.
		if(RingtoneManager.getRingtone(this, Uri.parse(uri)) != null){
			m_notificationSound.setSummary(RingtoneManager.getRingtone(this, Uri.parse(uri)).getTitle(this));
		}
		else{
			m_notificationSound.setSummary("");
		}
		
		// Set listener to refine the settings for notification LED, vibrate, and sound
		m_notifications.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				boolean enabled = ((CheckBoxPreference)preference).isChecked();
				m_notificationLed.setEnabled(enabled);
				m_notificationVibrate.setEnabled(enabled);
				m_notificationSound.setEnabled(enabled);
				return true;
			}
		});
		// These set the initial state to match what the click listener sets later.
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
		m_sendLogs.setEnabled(m_enableLogs.isChecked());
		m_sendLogs.setSummary(getString(R.string.prefs_send_logs_summary, getLogFileSize() + " KB"));
		
		m_clearLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				DialogUtils.yesno(PreferencesActivity.this, 
						getString(R.string.clear_logs_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									clearLogs();
									// reconfigure logger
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
		PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);	
		IdleManager.getInstance(getApplicationContext()).stop();
	}
	
	/*
	 * This function updates and stores the preferences that need updating when a preference changes
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		boolean pinEnabled = false;
		// This becomes false only when a disallowed default identity is rejected.
		boolean canCommit = true;
		
		Editor editor = sharedPreferences.edit();

		// pinEnabled defers the PIN screens until after the commit. Checking the box starts
		// PINChange (request 7), unchecking it starts PINVerify (request 8), and onActivityResult
		// then resyncs the box with whether a PIN exists.
		if (key.equals("pref_key_pin_lock")){
			m_autolockTime.setEnabled(m_pinLock.isChecked());
			m_changePin.setEnabled(m_pinLock.isChecked());

			pinEnabled = true;
			editor.putBoolean("pref_key_pin_lock", m_pinLock.isChecked());
		}	
		else if (key.equals("pref_key_pin_auto_lock")){
			editor.putString("pref_key_pin_auto_lock", m_autolockTime.getValue());
			setAutoLockTimeoutSummary(sharedPreferences, key);
			
			// The lockout time is restarted so the new timeout applies from now.
			IdleManager.getInstance(getApplicationContext()).resetLockoutTime(this.getApplicationContext());
		}
		else if(key.equals("pref_key_default_identity")){
		    Identities identities = Identities.getInstance();
		    // Get the TokenIdentity selected by the user as default 
		    TokenIdentity id = identities.getByName(m_defaultIdentity.getValue());
		    // A disallowed choice is never committed through the editor below. Resetting the
		    // ListPreference writes the previous value back, which calls this listener again with
		    // that value.
		    if (id != null && !id.getBaseIdentity().isActivationOrUsageAllowed()) {
		        canCommit = false;
		        // Reset to the default identity previously set, and display an error.
		        // We only do this if the new default is not the same as the previous one
		        // because if the user selects the same identity as the default then this listener
		        // is called again, in which case the value reset/error dialog which is part of
		        // the code below must not be executed, otherwise it results in a loop.
		        if (!m_defaultIdentity.getValue().equals(m_previousDefaultIdentityValue)) {
		            m_defaultIdentity.setValue(m_previousDefaultIdentityValue);
		            m_defaultIdentity.setSummary(m_previousDefaultIdSummary);
	                DialogUtils.error(this, getString(R.string.unsecured_device_use_not_allowed), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        dialog.cancel();
	                    }
	                });
		        }
		    }
		    else {
    			editor.putString("pref_key_default_identity", m_defaultIdentity.getValue());
    			m_defaultIdentity.setSummary(getDefaultIdSummary());
                m_previousDefaultIdentityValue = m_defaultIdentity.getValue(); // Update default identity record
                m_previousDefaultIdSummary = getDefaultIdSummary();
    			// Entries come from getIdList, so the value is either the "none" string, which
    			// clears the flag on every identity, or the name of an existing identity.
    			if(m_defaultIdentity.getValue().equals(getString(R.string.none))){
    				for(TokenIdentity identity : identities.values()){
    					identity.setDefaultIdentity(false);
    				}
    			}
    			else{
    				id.setDefaultIdentity(true);
    			}
		    }
        }
		else if (key.equals("pref_key_confirm_actions")) {
			editor.putBoolean("pref_key_confirm_actions", m_confirmActions.isChecked());
		}
        else if (key.equals("pref_key_notifications")) {
            editor.putBoolean("pref_key_notifications", m_notifications.isChecked());
            // The notification setting is also kept in TransactionManager. A save failure is only
            // logged, and the identity refresh still runs.
            TransactionManager.getInstance().setNotificationsEnabled(m_notifications.isChecked());
            
            try {
				TransactionManager.getInstance().save();
			} catch (Exception e) {
				LogDelegate.logError(LOG_COMPONENT, "Error changing notifications.", e);
			}
            
            // The refresh runs in the background behind an "updating" dialog.
            RefreshIdentities refreshIdentities = new RefreshIdentities();            
            refreshIdentities.execute();
        }
		else if (key.equals("pref_key_notification_led")) {
			editor.putBoolean("pref_key_notification_led", m_notificationLed.isChecked());
		}
        else if (key.equals("pref_key_notification_vibrate")) {
            editor.putBoolean("pref_key_notification_vibrate", m_notificationVibrate.isChecked());
        }
        else if (key.equals("pref_key_enable_logs")) {
			editor.putBoolean("pref_key_enable_logs", m_enableLogs.isChecked());
			Util.configureLogger(getApplicationContext(), m_enableLogs.isChecked());
			
			// Turning logging off deletes every log file, so Send and Clear have nothing left to
			// act on.
			if (!m_enableLogs.isChecked()) {
				// if logging disabled, clear all logs
				clearLogs();
				
				// disable the delete and send button
				m_clearLogs.setEnabled(false);
				m_sendLogs.setEnabled(false);
				m_sendLogs.setSummary(getString(R.string.prefs_send_logs_summary, getLogFileSize() + " KB"));
			}
			else {
				// re-enable the delete and send button
				LogDelegate.logDebug(LOG_COMPONENT, "Re-enabling logging.");
				m_clearLogs.setEnabled(true);
				m_sendLogs.setEnabled(true);
			}
		}
			
		if (canCommit) {
		    editor.commit();
		}
		
		// This runs after the commit so the PIN screens see the stored checkbox value.
		if(pinEnabled && m_pinLock.isChecked()){
			startActivityForResult(new Intent(PINChange.class.getName()), 7);
		}
		else if(pinEnabled){
			Intent pinIntent = new Intent(PINVerify.class.getName());
			pinIntent.putExtra("forceExit", false);
			pinIntent.putExtra("forceEntry", true);
			startActivityForResult(pinIntent, 8);
		}
		}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Ringtone r = RingtoneManager.getRingtone(this, Uri.parse((String)newValue));
		if (r != null) {
			m_notificationSound.setSummary(r.getTitle(this));
		}
		else{
			m_notificationSound.setSummary("");
		}
		// This stores the sound itself and returns true so the preference accepts the new value.
		Editor editor = preference.getSharedPreferences().edit();
		editor.putString("pref_key_notification_sound", (String)newValue);
		editor.commit();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    boolean consumed = true;
		// Handles item selection
		switch (item.getItemId()) {
		case R.id.menu_info:
            Util.help(this, null, RequestCode.HELP);
            break;
		case android.R.id.home:
			Util.navigateUp(this);
			break;
		default:
			consumed = false;
		}
		return consumed;
	}

	/**
	 * Process results from other Activity classes.
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        switch(requestCode) {
        // Codes 0, 1 and 2 share handling: any result but RESULT_CANCELED is passed to this
        // activity's caller and closes it, while a cancel only restarts the idle timeout.
        case 0:
        case 1:
        case 2:
            // A result other than cancelled closes this Activity
            if (resultCode != RESULT_CANCELED) {
                setResult(resultCode, null);
                finish();
            }
            else {
            	// Always reset the lock timeout
        		IdleManager.getInstance(getApplicationContext()).activity();
            }
            break;
        case RequestCode.HELP:
           	// A result other than cancelled closes this Activity
        	if (resultCode != RESULT_CANCELED) {
               setResult(resultCode, null);
               finish();
           	}
            break;
        case 7:
    		updatePINLockState();
    		
    		//Show the Change PIN preference if PIN is enabled
    		updatePINChangeState();
    		break;
    	// Cancelling the verification started by the PIN lock checkbox clears and saves an empty
    	// PIN. Any save failure is ignored, and updatePINLockState then reflects whatever PIN
    	// state remains.
    	case 8:	
    		// Clear the PIN if the user exits the PIN Verify Activity
    		if(resultCode == RESULT_CANCELED){
    			try {
    				PINManager.getInstance().set(null);
    				PINManager.getInstance().save();
    			} catch (Exception e) {
    			}
    		}
    		updatePINLockState();
        		
    		//Show the Change PIN preference if PIN is enabled
    		updatePINChangeState();
    		break;
        // Request 9 comes from the Change PIN click. A cancelled result without the "unlockFlag"
        // extra goes on to PINChange, and any other result does nothing here.
        case 9:
			if(resultCode == RESULT_CANCELED){
				boolean unlockFlag = false;
				if (data != null) {
					unlockFlag = data.getBooleanExtra("unlockFlag", false);
				}
				if(!unlockFlag){
					startActivityForResult(new Intent(PINChange.class.getName()), 7);
				}
			}
        	break;
        default:
        	break;
        }
	}

	/**
	 * This function processes when the user interacts with the screen. The auto lock timeout should be updated
	 */
	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		// Any touch on this screen restarts the idle lock timeout.
		IdleManager.getInstance(getApplicationContext()).activity();
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
	/*
	 * Method to set the summary under the autolock timeout preference item
	 */
	private void setAutoLockTimeoutSummary(SharedPreferences sharedPreferences, String key) {
        // The value is a whole number of minutes and is parsed with Integer.valueOf. "1" picks the
        // singular string, and for example "5" picks the plural string with 5.
        String val = sharedPreferences.getString(key, getString(R.string.prefs_autolock_default_value));
        if (val == null) {
            LogDelegate.logWarning(LOG_COMPONENT, "Preferences value is null!");
        }
        else if (val.equals("1")) {
            m_autolockTime.setSummary(getString(R.string.min_string, Integer.valueOf(val)));
        }
        else {
            m_autolockTime.setSummary(getString(R.string.mins_string, Integer.valueOf(val)));
        }
    }
	
	/**
	 * This function gets the Preferences (like the Auto Lock Timeout preference and LED/Vibration Preferences)
	 */
	@SuppressWarnings("deprecation")
	private void getPreferences() {
		m_pinCategory = (PreferenceCategory)this.findPreference("pref_key_pin_settings");
		m_biometricCategory = (PreferenceCategory)this.findPreference("pref_key_biometric_settings");
		m_pinLock = (CheckBoxPreference)this.findPreference("pref_key_pin_lock");
		m_fingerprint = (CheckBoxPreference)this.findPreference("pref_key_fingerprint");
		m_face = (CheckBoxPreference)this.findPreference("pref_key_face");
		m_changePin = this.findPreference("pref_key_change_pin");
		m_clearFaceData = this.findPreference("pref_key_clear_face");
		m_autolockTime = (ListPreference)this.findPreference("pref_key_pin_auto_lock");
		m_confirmActions = (CheckBoxPreference)this.findPreference("pref_key_confirm_actions");
		m_notifications = (CheckBoxPreference)this.findPreference("pref_key_notifications");
		m_defaultIdentity = (ListPreference)this.findPreference("pref_key_default_identity");
		m_notificationLed = (CheckBoxPreference)this.findPreference("pref_key_notification_led");
        m_notificationVibrate = (CheckBoxPreference)this.findPreference("pref_key_notification_vibrate");
        m_notificationSound = (RingtonePreference)this.findPreference("pref_key_notification_sound");
        m_sendLogs = this.findPreference("pref_key_send_logs");
        m_clearLogs = this.findPreference("pref_key_clear_logs");
        m_enableLogs = (CheckBoxPreference)this.findPreference("pref_key_enable_logs");
	}
	
	/*
	 * This function returns a list of all Identity names installed on the mobile device
	 */
	private String[] getIdList(){
		// One slot more than there are identities, so "none" comes first. For example, 3
		// identities give 4 entries.
		String[] defaultIdList = new String[Identities.getInstance().size() + 1];
		defaultIdList[0] = getString(R.string.none);
		Iterator<TokenIdentity> it = Identities.getInstance().iterator();
		int i = 1;
		while (it.hasNext()) {
			TokenIdentity id = it.next();
			defaultIdList[i] = id.getName();
			i++;
		}
		
		return defaultIdList;
	}
	
	/*
	 * This function returns the String containing the Identity Default Name
	 */
	private String getDefaultIdSummary(){
		// With no value stored yet, the summary falls back to the identity that Identities reports
		// as default.
		if(m_defaultIdentity.getValue() != null && !m_defaultIdentity.getValue().equals("")){
			return m_defaultIdentity.getValue();
		}
		else{
			return Identities.getInstance().getDefaultIdentity(getApplicationContext()).getName();
		}

	}
	
	/**
	 * This function updates the PIN Lock state
	 */
	private void updatePINLockState(){
		//Enable PIN Lock if a PIN is set
		m_pinLock.setChecked(PINManager.getInstance().hasPIN());
		// Once a PIN exists and some identity requires one, the PIN lock cannot be switched off
		// here.
		if(Identities.getInstance().isPinRequired() && PINManager.getInstance().hasPIN()){
			m_pinLock.setEnabled(false);
		}
		else{
			m_pinLock.setEnabled(true);
		}
	}
	
	/**
	 * This function updates the Change PIN state
	 */
	private void updatePINChangeState(){
		// Both follow whether a PIN actually exists, not the checkbox, so they stay consistent
		// after PIN screens return.
		m_changePin.setEnabled(PINManager.getInstance().hasPIN());
		m_autolockTime.setEnabled(PINManager.getInstance().hasPIN());
	}
	
	
	/**
	 * This function is called when a request has been made by the user to send the log files
	 * through email
	 */
	private void emailLogs() {
		LogDelegate.logDebug(LOG_COMPONENT, "Preparing to email logs.");
		String[] emailList = {""};
		Date date = new Date(System.currentTimeMillis()); //Gets the Current system time in epoch format
	    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd',' yyyy',' h:mm a");
	    String dateString = sdf.format(date);
        String defaultEmailMessage = "Please find the requested log files attached. These logs were captured on "+ dateString;
       	
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Acme Mobile OTP Logs");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, defaultEmailMessage);
        
        // Null means a log file could not be named or created; the user then gets an error and no
        // chooser.
        List<File> fileList = getRenamedTempLogFiles(getLogFiles());
        
        if(fileList == null){
                DialogUtils.error(this, "There was a problem emailing the app logs.  Please try again later.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            });
        }
        else {
            ArrayList<Uri> fileUris = new ArrayList<Uri>();
            for(File logFile : fileList){
            	Uri uri = Uri.fromFile(logFile);
            	fileUris.add(uri);
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);         
            startActivity(Intent.createChooser(emailIntent , getString(R.string.email_logs_chooser_title)));
        }
	}
	
	/**
	 * This function finds all the log files from the external cache folder and returns it in a list
	 * representation
	 * @return Log File list
	 */
	private List<File> getLogFiles(){
		LogDelegate.logDebug(LOG_COMPONENT, "Retrieving log files.");
		List<File> fileList = new ArrayList<File>();
		File parentDir = getApplicationContext().getExternalCacheDir();
		if(parentDir != null){
			File[] files = parentDir.listFiles();
			for(File file : files){
				if(!file.isDirectory()){
					LogDelegate.logDebug(LOG_COMPONENT, "Found log file: " + file.getName());
					fileList.add(file);
				}
			}
		}
		return fileList;
	}
	
	/**
	 * This function copies the log files into a temp folder created in the cache directory,
	 * under fixed names. If the folder exists, then the method removes the folder and its
	 * contents before copying over the new temporary files
	 * @param logFiles
	 * @return temp Log File list, or null if a file could not be named or created
	 */
	private List<File> getRenamedTempLogFiles(List<File> logFiles) {
		List<File> tempFiles = new ArrayList<File>();
        // The copies live in a "temp" subdirectory, so getLogFiles and getLogFileSize skip them as
        // directories. It is recreated empty on each send so older copies are never attached.
        File tempDir = new File(getApplicationContext().getExternalCacheDir() + File.separator + "temp");
        if(!tempDir.exists()){
        	tempDir.mkdir();
        }
        else{	            
        	// remove the existing temp dir
        	removeTempFileDir();
        	
        	//Create a new dir
        	tempDir.mkdir();
        }

        for(File logFile : logFiles ) {
			File file;
			// give the copies fixed names
			if(logFile.getName().endsWith(".txt")){
				file = new File(tempDir.getPath() + File.separator + "AcmeOTP_log.1.txt");
			}
			else if(logFile.getName().endsWith(".1")){
				file = new File(tempDir.getPath() + File.separator + "AcmeOTP_log.2.txt");
			}
			else{
				LogDelegate.logWarning(LOG_COMPONENT, "Could not decide on a file name.");
				return null;
			}

			if(!file.exists()){
				try {
					file.createNewFile();
			   } 
				catch (IOException e) {
					LogDelegate.logError(LOG_COMPONENT, "Error creating a temp file while trying to email the log files.", e);
					return null;
				}
			}
		
    		// Copy the file into the temp directory with the new name
			FileChannel inputChannel = null;
	    	FileChannel outputChannel = null;
	    	try {
	    		inputChannel = new FileInputStream(logFile).getChannel();
	     		outputChannel = new FileOutputStream(file).getChannel();
	     		// This copies the whole source from position 0. A copy error is only logged, and
	     		// the file is still added to the returned list.
	     		outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
	    	}
	    	catch (IOException e) {
	    		LogDelegate.logError(LOG_COMPONENT, "Error copying log files to temp files while trying to email the log files.", e);
	    	}
	    	finally {
	    		try {
	    			if (inputChannel != null) {
	    				inputChannel.close();
	    			}
	    		}
	    		catch(IOException e) { }
	    		try {
	    			if (outputChannel != null) {
	    				outputChannel.close();
	    			}
	    		}
	    		catch(IOException e) { }
	    	}
	    	
	    	// add the temp file to the list to be returned
	    	tempFiles.add(file);
		}
        
        return tempFiles;
	}
	
	/**
	 * This function removes the temporary directory and the files within that were created
	 * during the temporary rename process
	 */
	private void removeTempFileDir(){
		 File tempDir = new File(getApplicationContext().getExternalCacheDir() + File.separator + "temp");
	        if(tempDir != null){
	        	if(tempDir.isDirectory()){
	        		File[] fileList = tempDir.listFiles();
	        		if(fileList != null){
	        			for(File f : fileList){
	        			    // Only files directly inside the temp folder are deleted, and the
	        			    // folder itself is removed afterwards.
	        			    f.delete(); //Delete the existing temp file
	        		    }
	        		}
	        	}
	        	tempDir.delete();
	        }
	}

	private String getLogFileSize() {
		long size = 0;
		List<File> logFiles = getLogFiles();
		for(File file : logFiles) {
			if(!file.isDirectory()){
				size += file.length();
			}
		}
		
		// This gives at most one decimal, for example 1536 bytes gives "1.5" and 0 bytes gives
		// "0".
		NumberFormat format = new DecimalFormat("#.#");
		String sizeStr = format.format( ((size / 1024.0) ) );
		return sizeStr;
	}
	
	/**
	 * Temp copies are removed before the logs they were copied from.
	 */
	private void clearLogs() {
		// remove temp files
		removeTempFileDir();

		// remove logs
		List<File> logFiles = getLogFiles();
		for(File file : logFiles) {
			boolean success = file.delete();
			if (!success) {
				LogDelegate.logWarning(LOG_COMPONENT, "Failed to delete log file: " + file.getName());
			}
		}
		
		LogDelegate.logInfo(LOG_COMPONENT, "Log files cleared.");
	}
	
	private class RefreshIdentities extends StoppableAsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Identities.refreshAll(getApplicationContext());
			} catch (IdentityGuardMobileException e) {
				LogDelegate.logError(PreferencesActivity.class.getName(), "Error refreshing identities.", e);
			}
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is closed only if the task was not cancelled, matching its creation in
            // onPreExecute.
            if(!isCancelled()){
                stopDialog();
            }
        }
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            if(!isCancelled()){
                createDialog(PreferencesActivity.this, getString(R.string.updating));
            }
        }	    
        
	}
}
