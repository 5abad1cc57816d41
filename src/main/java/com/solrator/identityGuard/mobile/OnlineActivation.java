/*
 * Runs the online activation screen, which is opened with a registration URL, a serial number and
 * an activation code as intent extras, and turns them into a saved token identity. The URL is
 * normalised to HTTPS and its configuration is loaded by AddIdLoadConfig, whose result comes back
 * through processConfig to pre-fill the name and keep mConfig. Saving validates the name, gathers
 * a device id and runs CreateRegisterIdentity, which reports to either completeOnlineRegistration
 * or onlineActivationError. On success the identity is stored, and the user goes to PIN creation
 * if needed, then to OTPResponse. mDialog holds the single error or prompt dialog on screen; each
 * new one dismisses the last.
 */
package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.PINManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;
import com.solrator.identityGuard.mobile.sdk.TeePolicy;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenPreLicensingListener;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenLicenseProvider;
import com.google.android.gcm.GCMRegistrar;

import java.net.URL;

/**
 * The OnlineActivation class is used to display the activation identity screen.
 * 
 */
public class OnlineActivation extends ActivityWithIdle implements View.OnClickListener, ThirdPartyTokenPreLicensingListener {
    
    /**
     * The full class name serves both as the log tag and as the intent action that carries
     * activation extras.
     */
    private static final String LOG_COMPONENT = OnlineActivation.class.getName();
    
    private TextView mAddress;
    private IGConfig mConfig;
    
    private URL mAddressValue;
    
    private EditText  mName;
    
    /**
     * Set only after a successful save, so that the PIN flow and goToOtpResponseActivity can reach
     * the new identity's name.
     */
    private TokenIdentity mIdentity;
    /**
     * The activation code from the "regpwd" extra, passed to CreateRegisterIdentity on save.
     */
    private String mRegPwd;
    private TextView mSerialNumber;
    
    /**
     * Set by the name watcher and by validateName calls; save recomputes it before use.
     */
    private boolean mValidName;
    private boolean mValidSerialNumber;
    /**
     * The dialog on screen, if any; code that opens a dialog dismisses this one first, and
     * DialogCleaner resets it to null once a button is pressed.
     */
    private Dialog mDialog;
    private AddIdLoadConfig mLoadConfig;
    
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavDrawerAdapter drawerAdapter;

    /**
     * Stops processAddress from reloading the configuration for the same URL when the last load
     * returned no config.
     */
    private boolean mTriedConfigLoad = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addid_online);
        // Registers this activity to show the TEE licensing prompt through showPreLicensingMessage
        // during registration.
        ThirdPartyTokenManagerFactory.setPreLicensingManager(this);
        
        // clear the time check for all identities
        Identities.getInstance().clearTimeChecked();
        IdleManager.getInstance(OnlineActivation.this).setRequiresPINEntry(true);
        
		// Starts GCM registration when no id is stored yet; save reads the id again later.
		if (GCMRegistrar.getRegistrationId(this).equals("")){
        	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
        Intent i = getIntent();
        String action = i.getAction();
        boolean missingInput = false;

        // Only intents whose action is this class name carry the three extras; any other action
        // leaves the form views unbound.
        if (action != null && action.equals(LOG_COMPONENT))
        {
            String regUrl = i.getStringExtra("regurl");
            // Each missing or empty extra sets missingInput, so one check after all three reads
            // covers every case.
            missingInput |= (regUrl == null || regUrl.equals(""));

            String serialNumber = i.getStringExtra("serialnum");
            missingInput |= (serialNumber == null || serialNumber.equals(""));

            mRegPwd = i.getStringExtra("regpwd");
            missingInput |= (mRegPwd == null || mRegPwd.equals(""));
            
            if (missingInput) {
                mDialog = DialogUtils.error(OnlineActivation.this,
                           getString(R.string.online_activation_invalid_link),
                           new DialogInterface.OnClickListener() {
                	           public void onClick(DialogInterface dialog, int id) {
                		           dialog.dismiss();
                		           dialog.cancel();
                	           }
                           });
                mValidSerialNumber = false;
                mValidName = false;
            	// Returns before binding any views, leaving both validity flags false.
            	return;
            }

            mAddress = (TextView)findViewById(R.id.address);
            mAddress.setText(regUrl);
            // Validates the URL at once and starts loading its configuration.
            processAddress();

            mName = (EditText)findViewById(R.id.name);
            mName.addTextChangedListener(new TextWatcher() {
            	public void afterTextChanged(Editable s) {
            		// Checks silently on each edit; error dialogs appear only when the check runs
            		// with showMessage true.
            		mValidName = validateName(s, false);
            	}
            	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            		// do nothing
            	}
            	public void onTextChanged(CharSequence s, int start, int before, int count) {
            		// do nothing
            	}
            });

            mSerialNumber = (TextView)findViewById(R.id.sernum);
            processSerialNumber(serialNumber);
        }
        
        drawerLayout  = Helpers.getDefaultDrawerLayout(OnlineActivation.this);
        drawerAdapter = Helpers.getDefaultNavDrawerAdapter( OnlineActivation.this, OnlineActivation.this );
        drawerToggle  = Helpers.getDefaultDrawerToggleAndConfigureToolbar( 
        		OnlineActivation.this, drawerLayout, Integer.valueOf(R.string.activate_identity_title)
        );
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the activity restores its state.
        drawerToggle.syncState(); 
    }
    
    @Override
    public void onBackPressed()
    {
        // Prompt for discard; only the positive button returns RESULT_CANCELED and closes, while
        // negative just closes the prompt.
        if (mDialog != null)
            mDialog.dismiss();

        // Prompt about not saving. - if "yes" clicked, return
        // CANCELED to launch.
        mDialog = DialogUtils.yesno(this,
            getString(R.string.confirmnosave),
            new DialogCleaner(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog.cancel();
                        }
                        break;
                        
                    case Dialog.BUTTON_POSITIVE:
                        setResult(RESULT_CANCELED, null);
                        finish();
                        break;
                    }
                }
            }));
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.identity_addnew, menu);
        return true;
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The update item comes from the shared menu and is hidden here, though
        // onOptionsItemSelected still handles it.
        MenuItem item = menu.findItem(R.id.menu_update);
        if (item != null) { 
        	item.setEnabled(false);
        	item.setVisible(false);
        }
        item = menu.findItem(R.id.menu_save);
        // Save is shown only when the trimmed name is non-empty and the serial number passed
        // validation; duplicate or too-long names are caught when save runs validateName.
        item.setEnabled((mName.getText().toString().trim().length() > 0)
            && (mValidSerialNumber));
        item.setVisible((mName.getText().toString().trim().length() > 0)
            && (mValidSerialNumber));
        int orientation = this.getResources().getConfiguration().orientation;
        // On API 14 and above in landscape, save is shown as a check icon with text in the action
        // bar when space allows.
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (Build.VERSION.SDK_INT > 13)) {
            item.setIcon(R.drawable.done_check);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Util.navigateUp(OnlineActivation.this);
                break;
            case R.id.menu_info:
                Util.help(this, "5", RequestCode.HELP);
                break;
        	// Requests from onOptionsItemSelected return true once handled; unknown ids go to the
        	// superclass.
        	case R.id.menu_save:
        		save();
        		break;
        	case R.id.menu_update:
        		processAddress();
        		break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // A cancelled request 0 re-checks the name and shows any error, such as a name that now
        // exists.
        case 0:
            if (resultCode == RESULT_CANCELED)
                mValidName = validateName(mName.getText(), true);
            break;
        // Request 7 is the PIN creation started after activation. Any result other than
        // RESULT_CANCELED shows the missing-PIN error, deletes the identity by its trimmed name
        // and saves; a cancelled result goes on to the OTP response screen.
        case 7:
            if (resultCode != Activity.RESULT_CANCELED) {
                if (mDialog != null)
                    mDialog.dismiss();
                mDialog = DialogUtils.error(this, getString(R.string.missingpin), new DialogCleaner(null));
                try {
                    Identities.getInstance().deleteIdentity(mName.getText().toString().trim());
                    Identities.getInstance().save();
                } catch (Exception e) {}
                break;
            }
            goToOtpResponseActivity();
            break;
        }
    }
    
    private void processSerialNumber(String s) {
        s = s.trim();
        // Inserts a dash after the fifth character, so "1234567890" is shown as "12345-67890"; the
        // input needs at least five characters, or substring throws. save removes the dash again.
        String formatted = s.substring(0,5) + "-" + s.substring(5);
        mSerialNumber.setText(formatted);
        validateSerialNumber(s);
    }

    private void validateSerialNumber(String s) {
        try {
            // The provider throws on an invalid number; any exception marks the number invalid and
            // shows an error.
            IdentityProvider.validateSerialNumber(s);
            mValidSerialNumber = true;
        } catch (Exception e) {
            if (mDialog != null)
                mDialog.dismiss();
            mDialog = DialogUtils.error(OnlineActivation.this,
                        getString(R.string.invalidsernum),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                dialog.cancel();
                                mDialog = null;
                            }
                        });
            LogDelegate.logError(LOG_COMPONENT, "Invalid serial number provided.");
            mValidSerialNumber = false;
        }
    }
    
    private void processAddress() {
        String addr = mAddress.getText().toString();
        URL url;
        if (addr.isEmpty()) {
            if (mDialog != null)
                mDialog.dismiss();
            mDialog = DialogUtils.error(OnlineActivation.this,
                        getString(R.string.invalidaddress),
                        new DialogCleaner(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        }));
            // An empty address clears both the accepted URL and its config, so the next valid
            // address always triggers a load.
            mAddressValue = null;
            mConfig = null;
            return;
        }
        try {
            if (!addr.contains("://"))
                addr = "https://" + addr;
            url = new URL(addr);
            
            if (!url.getProtocol().equals("https"))
                throw new Exception(getString(R.string.invalidaddress));
        } catch (Exception e) {
            if (mDialog != null)
                mDialog.dismiss();
            mDialog = DialogUtils.error(OnlineActivation.this,
                        getString(R.string.invalidaddress),
                        new DialogCleaner(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        }));
            // An invalid address keeps the last accepted URL and config.
            return;
        }
        // Reloads when the URL differs from the last one whose load finished, or once when no
        // config is known yet; a load already running is stopped first so that only one task
        // reports back.
        if (!url.equals(mAddressValue)
            || ((mConfig == null) && !mTriedConfigLoad))
        {
            if (mLoadConfig != null)
                mLoadConfig.stop();
            mLoadConfig = new AddIdLoadConfig();
            mLoadConfig.execute(url);
            mTriedConfigLoad = true;
        }
    }
    
    /**
     * Receives the loader's result; the URL is recorded even when config is null, which marks it
     * as tried.
     */
    void processConfig(URL url, IGConfig config)
    {
        mAddressValue = url;

        if (config != null) {
            String configName = config.getName();
            if (configName != null)
                configName = configName.trim();
            // A non-blank configured name replaces the typed name, puts the cursor at its end and
            // is checked with messages.
            if (configName != null && configName.length() > 0) {
                mName.setText(configName);
                mName.setSelection(configName.length());
                mValidName = validateName(mName.getText(), true);
            }
        }
        mConfig = config;
    }

    /**
     * Returns false for an empty name, a name already used by an identity, or one over 20
     * characters (21 fails, 20 passes). Each branch invalidates the options menu so that
     * onPrepareOptionsMenu recomputes the save item.
     */
    private boolean validateName(Editable name, boolean showMessage) {
        boolean valid = false;
        String s = name.toString();
        
        valid = true;
        if (s.length() > 0) {
            if (Identities.getInstance().getByName(s) != null) {
                if (showMessage) {
                    if (mDialog != null)
                        mDialog.dismiss();
                    mDialog = DialogUtils.error(OnlineActivation.this,
                                getString(R.string.nameexists),
                                new DialogCleaner(new Util.ReturnFocusListener(mName)));
                }
                valid = false;
                supportInvalidateOptionsMenu();
            }
            else if (s.length() > 20) {
                if (showMessage) {
                    if (mDialog != null)
                        mDialog.dismiss();
                    mDialog = DialogUtils.error(OnlineActivation.this,
                                getString(R.string.nametoolong),
                                new DialogCleaner(new Util.ReturnFocusListener(mName)));
                }
                valid = false;
                LogDelegate.logError(LOG_COMPONENT, "Attempt to create a new token with an invalid name.  Name provided is too long.");
                supportInvalidateOptionsMenu();
            } 
            else {
                valid = true;
                supportInvalidateOptionsMenu();
            }
        } else {
            valid = false;
            supportInvalidateOptionsMenu();
        }

        return valid;
    }
    
    private void save() {
        // Validates the name with messages shown, so save does nothing while the name is a
        // duplicate, too long or empty.
        mValidName = validateName(mName.getText(), true);
        if (mValidName) {
	        String serialNumber = mSerialNumber.getText().toString().trim();
	        serialNumber = serialNumber.replaceAll("-","");
	        
	        // The device id comes first from the stored GCM id, then from a fresh registration,
	        // which may still return empty, and last from the fake id supplied by
	        // TransactionManager.
	        String deviceId = GCMRegistrar.getRegistrationId(this);
	        if(deviceId == null || deviceId.isEmpty()){
	        	GCMRegistrar.register(this,  "YOUR_GCM_SENDER_ID");
	        	deviceId = GCMRegistrar.getRegistrationId(this);
	        }
	        if(deviceId == null || deviceId.isEmpty()){
	        	deviceId = TransactionManager.getInstance().getFakeDeviceId();
	        }
	        CreateRegisterIdentity createRegisterIdentity = new CreateRegisterIdentity(mRegPwd,
	                serialNumber, deviceId);
	        createRegisterIdentity.execute();	
        }
    }

    /**
     * A null identity is ignored, because CreateRegisterIdentity sends failures to
     * onlineActivationError.
     */
    private void completeOnlineRegistration(Identity identity)
    {
        if (identity != null) {
            String name = mName.getText().toString().trim();
            boolean notificationsPreference;
            TokenIdentity newIdentity = TokenIdentity.createOnline(name, identity, mConfig);
            // The first identity on the device becomes the default, both in the shared preference
            // and on the identity.
            if(Identities.getInstance().size() == 0){
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("pref_key_default_identity", name);
                editor.apply();
                newIdentity.setDefaultIdentity(true);
            }
            // New online identities are marked registered for online, offline and general
            // transactions; notification registration follows the user's preference.
            newIdentity.getBaseIdentity().setRegisteredForOnlineTransactions(true);
            newIdentity.getBaseIdentity().setRegisteredForTransactions(true);
            newIdentity.getBaseIdentity().setRegisteredForOfflineTransactions(true);
            notificationsPreference = PreferencesManager.getInstance(getApplicationContext()).getNotificationsPreference();
            newIdentity.getBaseIdentity().setRegisteredForNotifications(notificationsPreference);
            // The identity joins the in-memory list before the save below, which may fail.
            Identities.getInstance().add(newIdentity);
            try {
                ThirdPartyTokenManager tpIdentity = identity.getTokenManagerInstance();
    			if(tpIdentity != null
    			&& tpIdentity.hasLicenseProvider()){
    				TokenLicenseProvider lp = tpIdentity.getLicenseProvider();
    				// A license provider reporting this failure code leads to a toast saying the
    				// TEE is not used; activation still goes ahead.
    				if(lp.getLicenseFailureCode() == -2147483645) {
    					Toast.makeText(this, R.string.tee_dialog_not_used, Toast.LENGTH_LONG).show();
    				}
    			}


                Identities.getInstance().save();
                LogDelegate.logDebug(LOG_COMPONENT, "TokenIdentity " + newIdentity.getName()
                        + " successfully created and registered.");
                mIdentity = newIdentity;
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
	                    // Once the success dialog is acknowledged, PIN creation runs as request 7
	                    // if the identity needs a PIN and none exists; otherwise it goes straight
	                    // to the OTP response. onActivityResult takes it from there.
	                    if (mIdentity.getBaseIdentity().isPINRequired() && !PINManager.getInstance().hasPIN()) {
	                        LogDelegate.logDebug(LOG_COMPONENT, "PIN is required for the new identity, but none exists."
	                                + " Proceeding to create PIN.");
	                        startActivityForResult(new Intent(PINChange.class.getName()), 7);
	                    } else {
	                        goToOtpResponseActivity();
	                    }
	                }
                };
                DialogUtils.info(this, getString(R.string.online_activation_success_dialog_title), getString(R.string.online_activation_success, name), okListener);
            } catch (Exception ex) {
                LogDelegate.logError(LOG_COMPONENT, "Error saving new identity " + newIdentity.getName() + ".", ex);
                if (mDialog != null)
                    mDialog.dismiss();
                // Any exception from the license check, the save or the dialog setup ends here;
                // the user sees an error and stays on this screen.
                mDialog = DialogUtils.error(OnlineActivation.this, "Unable to save new TokenIdentity.", new DialogCleaner(null));
            }
        } 
    }

    /**
     * Requires mIdentity, so it may only be called after completeOnlineRegistration has succeeded.
     */
    private void goToOtpResponseActivity() {
        LogDelegate.logDebug(LOG_COMPONENT, "Online activation completed.");
        finishWithActivity(new Intent().setClass(this, OTPResponse.class)
                .putExtra("idname", mIdentity.getName()));
    }

    /**
     * Maps an activation error code to an English log message and a localised dialog string; codes
     * 12, 14 and 16 share the no-TEE-hardware message, and unlisted codes get the generic
     * expired-or-invalid-link message.
     */
    private void onlineActivationError(int errorCode) {
        String errorMessage;
        int errorId;
        switch (errorCode) {
        case 8:
            errorMessage = "Activation code is expired.";
            errorId = R.string.activation_code_expired_error_message;
            break;
        case 6:
            errorMessage = "Activation link is expired or invalid.";
            errorId = R.string.online_activation_error;
            break;
        case 1:
            errorMessage = "No network connection during online activation attempt.";
            errorId = R.string.online_activation_network_error;
            break;
        case 2:
            errorMessage = "Unable to getByName SSL connection to identity provider during online activation attempt.";
            errorId = R.string.online_activation_ssl_error;
            break;
        case 3:
            errorMessage = "Unable to connect to identity provider during online activation attempt.";
            errorId = R.string.online_activation_connect_error;
            break;
        case 4:
            errorMessage = "TokenIdentity already activated or no longer exists.";
            errorId = R.string.unauthorized_error_message;
            break;
        case 9:
            errorMessage = "TokenIdentity cannot be activated on an unsecured device.";
            errorId = R.string.unsecured_device_activation;
            break;
        case 12:
        case 14:
        case 16:
            errorMessage = "The device does not support trusted execution environment.";
            errorId = R.string.tee_error_no_hardware;
            break;
        case 15:
            errorMessage = "The user rejected the required licenses.";
            errorId = R.string.tee_error_user_reject;
            break;
        case 13:
            errorMessage = "The license manager rejected the required licenses.";
            errorId = R.string.tee_error_no_license;
            break;
        case 10:
            errorMessage = "TokenIdentity cannot be activated because it requires the TEE and there are no TEE licenses.";
            errorId = R.string.no_server_tee_license;
            break;
        default:
            errorMessage = "Unknown error from online activation. Activation link is likely expired or invalid.";
            errorId = R.string.online_activation_error;
            break;
        }
        LogDelegate.logError(LOG_COMPONENT, errorMessage);
        DialogUtils.error(OnlineActivation.this, getString(errorId));
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        // Rebuilds the menu so that onPrepareOptionsMenu can reapply the landscape icon and
        // action-bar placement.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        // Closes the drawer, lets the adapter handle the item, and opens help topic "5" only when
        // the adapter returns the info label.
        drawerLayout.closeDrawer(Gravity.START);
    	Object clicked = drawerAdapter.onClick(view, OnlineActivation.this, 0, true, getString(R.string.info));
        if( clicked != null && clicked.equals( getString(R.string.info) ) ){
            Util.help(this, "5", RequestCode.HELP);
        }
    }
    
    private class CreateRegisterIdentity extends Util.CreateRegisterId {
        
        CreateRegisterIdentity(String activationCode, String serialNumber, String deviceId) {
            super(OnlineActivation.this, activationCode, serialNumber, mConfig, deviceId);
        }

        /**
         * Called when registration ends; a null identity means failure, and errorCode then picks
         * the message.
         */
        @Override
        protected void completeOnlineRegister(Identity identity, int errorCode) {
            if (identity != null) {
                completeOnlineRegistration(identity);
            } else {
                onlineActivationError(errorCode);
            }
        }
    }

    private class AddIdLoadConfig extends Util.LoadConfigTask
    {
        AddIdLoadConfig() {
            super(OnlineActivation.this,
                  new Util.ReturnFocusListener(mAddress));
        }

        /**
         * Passes the loaded URL and config, which may be null, to the activity.
         */
        @Override
        protected void processConfig(URL url, IGConfig config) {
            OnlineActivation.this.processConfig(url, config);
        }
    }

    /**
     * Wraps a dialog listener so that mDialog is cleared after every button press; the wrapped
     * listener may be null.
     */
    private class DialogCleaner implements DialogInterface.OnClickListener
    {
        DialogInterface.OnClickListener mListener;

        DialogCleaner(DialogInterface.OnClickListener l) {
            mListener = l;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            if (mListener != null)
                mListener.onClick(dialog, which);
            mDialog = null;
        }
    }

	@Override
	public void showPreLicensingMessage(final TeePolicy teePolicy, final DialogInterface.OnClickListener onClickListener) {
		// With a policy below "allowed" there is no prompt, and the listener gets a null dialog
		// and 0 at once, so licensing continues without user input.
		if (!teePolicy.isAtLeastAllowed()) {
			onClickListener.onClick(null, 0);
		} else {
            final OnlineActivation activation = OnlineActivation.this;
			// runOnUiThread builds the dialog on the main thread whatever thread the licensing
			// callback runs on.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The message says whether the TEE is required or only allowed; the listener
					// passed in resumes licensing once the user confirms.
					DialogUtils.info(activation , getString(teePolicy.isAtLeastRequired() ? R.string.tee_dialog_required : R.string.tee_dialog_allowed), onClickListener);
				}
			});
		}
	}
}
