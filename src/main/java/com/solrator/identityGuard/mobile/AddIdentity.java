/*
 * Runs the screen that creates a new token identity or, when the starting intent names one in
 * "idname", reactivates that identity. The user enters a config address, a name, a 10-digit serial
 * number split over two 5-digit fields and a 16-digit activation code split over four 4-digit
 * fields. Focus and text watchers validate each part and set validity flags, and
 * onPrepareOptionsMenu reads those flags to show or hide Save. Leaving the address field starts a
 * LoadConfigTask, whose result may prefill the name. Saving builds and stores a TokenIdentity,
 * then a RegisterIdTask registers it and completeRegister picks the next screen or an error
 * dialog; at most one dialog is tracked in mDialog.
 */
package com.solrator.identityGuard.mobile;

import android.app.Activity;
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
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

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

/**
 * Activity for entering or re-entering an identity; it also acts as the click listener for
 * navigation drawer items.
 */
public class AddIdentity extends ActivityWithIdle implements View.OnClickListener{
    private static final String LOG_COMPONENT = AddIdentity.class
            .getName();

    private EditText mAddress;
    private EditText mName;
    private FocusEditText mSerialNumber1;
    private FocusEditText mSerialNumber2;
    private FocusEditText mActivationCode1;
    private FocusEditText mActivationCode2;
    private FocusEditText mActivationCode3;
    private FocusEditText mActivationCode4;
    /**
     * Parsed https URL of the address field, set from an existing identity's config URL or by
     * processConfig after a load attempt; null once the address is cleared.
     */
    private URL mAddressValue;
    /**
     * Config loaded from mAddressValue, or null when none has loaded; when set, close() treats the
     * form as changed and confirmSave() saves without asking.
     */
    private IGConfig mConfig;
    /**
     * Name, serial and activation flags are rewritten by the validate methods and field handlers;
     * the serial and activation flags decide whether Save appears.
     */
    private boolean mValidName = false;
    private boolean mValidSerialNumber = false;
    private boolean mValidActivationCode = false;
    /**
     * The identity being reactivated, or null when a new one is being created; many branches below
     * choose on this.
     */
    private TokenIdentity mId;
    /**
     * The one dialog this screen keeps track of; each path that shows a dialog dismisses the
     * previous one first, and DialogCleaner clears this field after a button press.
     */
    private Dialog mDialog;
    /**
     * Lets a reactivation trigger one config load even when the address has not changed; set after
     * each load is started.
     */
    private boolean mTriedConfigLoad = false;
    /**
     * At most one of each task is kept; a replaced task is stopped first and onDestroy stops both.
     */
    private LoadConfigTask mLoadConfigTask = null;
    private RegisterIdTask mRegisterIdTask = null;

    private NavDrawerAdapter navDrawerAdapter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addid);

        // Are we updating existing identity?
        String idname = getIntent().getStringExtra("idname");
        if(idname != null)
            mId = Identities.getInstance().getByName(idname);
        else
            mId = null;

        mAddress = (EditText)findViewById(R.id.address);
        mAddress.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean focus){
                if(!focus) {
                    // force is false, so the config is only reloaded when processAddress finds a
                    // reason to.
                    processAddress(mAddress, false);
                    // Save and Update visibility depend on the field contents, so the menu is
                    // rebuilt after each check.
                    invalidateOptionsMenu();
                }
            }
        });

        mName = (EditText)findViewById(R.id.name);
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean focus){
                if(!focus) {
                    validateName(mName.getText(), true);
                    invalidateOptionsMenu();
                }
            }
        });
        // Every keystroke rebuilds the menu, and afterTextChanged validates without dialogs so
        // typing never pops an error; the dialog only comes on focus loss or save.
        mName.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            @Override
            public void afterTextChanged(Editable s){
                validateName(s, false);
            }
        });

        // Digits only, 5 per field, so the two fields give at most 10 digits, the length
        // validateSerialNumber treats as complete.
        InputFilter[] serNumFilters = { DigitsKeyListener.getInstance(), new InputFilter.LengthFilter(5) };
        mSerialNumber1 = (FocusEditText)findViewById(R.id.sernum1);
        mSerialNumber2 = (FocusEditText)findViewById(R.id.sernum2);
        mSerialNumber1.setFilters(serNumFilters);
        mSerialNumber2.setFilters(serNumFilters);

        // The first field passes focus to the second when it holds 5 digits; the second has no
        // next field, so filling it validates with error dialogs.
        mSerialNumber1.addTextChangedListener(new SerialNumberHandler(mSerialNumber2, 5));
        mSerialNumber2.addTextChangedListener(new SerialNumberHandler(null, 5));
        // Backspace in an empty second field moves the cursor back to the first one.
        mSerialNumber2.setOnKeyListener(new DeleteHandler(mSerialNumber1));

        // Four fields of 4 digits give the 16 digits validateActivationCode treats as complete.
        InputFilter[] actCodeFilters = { DigitsKeyListener.getInstance(), new InputFilter.LengthFilter(4) };
        mActivationCode1 = (FocusEditText)findViewById(R.id.actcode1);
        mActivationCode2 = (FocusEditText)findViewById(R.id.actcode2);
        mActivationCode3 = (FocusEditText)findViewById(R.id.actcode3);
        mActivationCode4 = (FocusEditText)findViewById(R.id.actcode4);
        mActivationCode1.setFilters(actCodeFilters);
        mActivationCode2.setFilters(actCodeFilters);
        mActivationCode3.setFilters(actCodeFilters);
        mActivationCode4.setFilters(actCodeFilters);

        mActivationCode1.addTextChangedListener(new ActivationCodeHandler(mActivationCode2, 4));
        mActivationCode2.addTextChangedListener(new ActivationCodeHandler(mActivationCode3, 4));
        mActivationCode3.addTextChangedListener(new ActivationCodeHandler(mActivationCode4, 4));
        mActivationCode4.addTextChangedListener(new ActivationCodeHandler(null, 4));

        mActivationCode2.setOnKeyListener(new DeleteHandler(mActivationCode1));
        mActivationCode3.setOnKeyListener(new DeleteHandler(mActivationCode2));
        mActivationCode4.setOnKeyListener(new DeleteHandler(mActivationCode3));

        // A non-null value is an earlier AddIdentity; its field text, hints and flags are copied
        // so the form survives recreation.
        AddIdentity prev = (AddIdentity)getLastNonConfigurationInstance();
        if(prev != null){
            // Copy state from old one
            mId = prev.mId;
            mTitle = prev.mTitle;
            mAddress.setText(prev.mAddress.getText());
            mAddress.setHint(prev.mAddress.getHint());
            mAddressValue = prev.mAddressValue;
            mConfig = prev.mConfig;
            mTriedConfigLoad = prev.mTriedConfigLoad;
            mName.setText(prev.mName.getText());
            mName.setHint(prev.mName.getHint());
            mValidName = prev.mValidName;
            // These setText calls fire the field handlers, which may validate and move focus; the
            // flags copied on the lines after them override what those handlers set.
            mSerialNumber1.setText(prev.mSerialNumber1.getText());
            mSerialNumber2.setText(prev.mSerialNumber2.getText());
            mValidSerialNumber = prev.mValidSerialNumber;
            mActivationCode1.setText(prev.mActivationCode1.getText());
            mActivationCode2.setText(prev.mActivationCode2.getText());
            mActivationCode3.setText(prev.mActivationCode3.getText());
            mActivationCode4.setText(prev.mActivationCode4.getText());
            mValidActivationCode = prev.mValidActivationCode;

        }else{
            if(mId != null){
                // Put identity's config URL (without the scheme) and name into the controls
                if(mId.getConfigURL() != null){
                    mAddress.setText(mId.getConfigURL().replace("https://", ""));
                    try{
                        // If parsing fails, mAddressValue stays null and the address text is still
                        // shown.
                        mAddressValue = new URL(mId.getConfigURL());
                    }catch(Exception e){
                    }
                }
                else{
                    mAddress.setText("");
                }
                mName.setText(mId.getName());
                // The name is the identity's own, which validateName also accepts through its
                // case-insensitive match with mId.
                mValidName = true;
                mTitle = getString(R.string.reactivateidentity);
                // Clear the hints - we populated the fields with values based on an existing identity
                mAddress.setHint("");
                mName.setHint("");
            } else {
                mTitle = getString(R.string.activate_identity_title);
            }
        }
        // Drawer and toolbar are set up last because the toolbar takes mTitle, which every branch
        // above sets.
        mDrawerLayout = Helpers.getDefaultDrawerLayout(this);
        navDrawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);
        mDrawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this,mDrawerLayout,mTitle);

    }

    /**
     * Stops both background tasks and dismisses the tracked dialog so none of them outlives this
     * activity.
     */
    public void onDestroy(){
        super.onDestroy();
        if(mLoadConfigTask != null){
            mLoadConfigTask.stop();
            mLoadConfigTask = null;
        }
        if(mRegisterIdTask != null){
            mRegisterIdTask.stop();
            mRegisterIdTask = null;
        }
        if(mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator once the activity's state has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed(){
        // Back goes through close(), which asks for confirmation when anything has been entered.
        close();
    }

    /**
     * Callback from LoadConfigTask with the URL it tried and the config it got, which may be null;
     * the URL is kept either way, so a failed load leaves mAddressValue set and mConfig null.
     */
    void processConfig(URL url, IGConfig config){
        mAddressValue = url;

        // if config provides non-empty identity name, stuff the name field
        if(config != null){
            String name = config.getName();
            // Example: a config name of "  Corp  " trims to "Corp", the cursor is put at index 4,
            // and the name is checked with error dialogs on.
            if(name != null)
                name = name.trim();
            if(name != null && name.length() > 0){
                mName.setText(name);
                mName.setSelection(name.length());
                validateName(mName.getText(), true);
            }
        }

        mConfig = config;
    }

    /**
     * success is true only when RegisterIdTask reports REGSTATUS_OK; save() also calls this with
     * false when the identity has no transaction URL.
     */
    void completeRegister(TokenIdentity id, Boolean success){
        if(success){
            // Only a new identity goes on to OTPResponse; a reactivation just closes this screen.
            if(mId == null) {
                LogDelegate.logDebug(LOG_COMPONENT, "Identity successfully created and registered: " + id.getName());
                startActivity(new Intent().setClass(this, OTPResponse.class).putExtra("idname", id.getName()));
            }
            finishWithOk();
        }
        else{
            // An expired activation code removes the identity that save() already stored and
            // clears only the activation code fields, so the user can type a new code on this
            // screen.
            if(id.getTransactionRegistrationStatus() == TokenIdentity.REGSTATUS_ACTIVATION_CODE_EXPIRED) {
                LogDelegate.logError(LOG_COMPONENT, "Activation code expired");
                DialogUtils.error(AddIdentity.this, getString(R.string.activation_code_expired_error_message), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After an expiration failure, they need to get a new activation code so
                        // remove the identity and clear the activation code fields
                        dialog.dismiss();
                        dialog.cancel();
                        try {
                            // Deletion errors are ignored so the fields are still cleared.
                            Identities.getInstance().deleteIdentity(id.getName());
                        } catch (Exception ex) {
                            // Do nothing
                        }

                        setResult(Activity.RESULT_CANCELED, null);
                        mActivationCode1.setText("");
                        mActivationCode2.setText("");
                        mActivationCode3.setText("");
                        mActivationCode4.setText("");
                        mActivationCode1.requestFocus();
                    }
                });
            } else if (id.getTransactionRegistrationStatus() == TokenIdentity.REGSTATUS_UNAUTHORIZED) {
                LogDelegate.logError(LOG_COMPONENT, "Identity already activated or no longer exists");
                DialogUtils.error(AddIdentity.this, getString(R.string.unauthorized_error_message), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Could be they have done this already and just trying to activate again or
                        // the identity has been removed. Either way remove the identity and ask
                        // them to reenter
                        dialog.dismiss();
                        dialog.cancel();
                        try {
                            Identities.getInstance().deleteIdentity(id.getName());
                        } catch (Exception ex) {
                            // Do nothing
                        }

                        setResult(Activity.RESULT_CANCELED, null);
                        mSerialNumber1.setText("");
                        mSerialNumber2.setText("");
                        mActivationCode1.setText("");
                        mActivationCode2.setText("");
                        mActivationCode3.setText("");
                        mActivationCode4.setText("");
                        mSerialNumber1.requestFocus();
                    }
                });
            } else {
                LogDelegate.logDebug(LOG_COMPONENT, "Identity "+id.getName()+" successfully created. Proceeding to registration.");
                if(id.getTransactionURL()!= null) {
                    DialogUtils.error(AddIdentity.this, getString(R.string.registration_failed_no_connection), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performReactivation(id);
                        }
                    });
                } else {
                    performReactivation(id);
                }
            }
        }
    }

    /**
     * Opens RegistrationCode for the stored identity, with "reactivate" true when this screen was
     * editing mId, then closes this screen.
     */
    private void performReactivation(TokenIdentity id) {
        startActivity(new Intent().setClass(AddIdentity.this, RegistrationCode.class).putExtra("idname", id.getName()).putExtra("reactivate", (mId != null)));
        finishWithOk();
    }

    /**
     * Wraps an optional click listener and clears mDialog after it runs, so later code does not
     * dismiss a dialog that is already gone.
     */
    private class DialogCleaner implements DialogInterface.OnClickListener{
        DialogInterface.OnClickListener mListener;

        DialogCleaner(DialogInterface.OnClickListener listener){
            mListener = listener;
        }

        public void onClick(DialogInterface dialog, int which){
            if(mListener != null)
                mListener.onClick(dialog, which);
            mDialog = null;
        }
    }

    /**
     * Request code 7 is the one save() uses for PINChange: any result other than RESULT_CANCELED
     * shows the missing-PIN error, and RESULT_CANCELED runs save() again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 5:
                if(resultCode != Activity.RESULT_CANCELED)
                    finishWithOk();
                break;
            case 7:
                if(resultCode != Activity.RESULT_CANCELED){
                    if(mDialog != null)
                        mDialog.dismiss();
                    mDialog = DialogUtils.error(this, getString(R.string.missingpin), new DialogCleaner(null));
                    break;
                }
                save();
                break;
            default:
                break;
        }
    }

    /**
     * A loaded config or any text in the name, serial or activation fields counts as a change;
     * address text alone does not, so an address that was typed but never loaded closes without
     * asking.
     */
    private void close(){
        boolean changes = false;

        // Determine if any values have been set - either via settings, or via fields
        if(mConfig != null){
            changes = true;
        }else{
            String name = mName.getText().toString();
            String serialNumber = getSerialNumber();
            String activationCode = getActivationCode();
            if(name.length() > 0){
                changes = true;
            }else if(serialNumber.length() > 0){
                changes = true;
            }else if(activationCode.length() > 0){
                changes = true;
            }
        }

        if(changes){
            // Ask user for confirmation
            if(mDialog != null)
                mDialog.dismiss();
            // Only the positive button closes the screen; DialogCleaner clears mDialog for either
            // choice.
            mDialog = DialogUtils.yesno(this, getString(R.string.confirmnosave), new DialogCleaner(new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    if(whichButton == DialogInterface.BUTTON_POSITIVE)
                        finishWithOk();
                }
            }));
        }else{
            finishWithOk();
        }
    }

    /**
     * When an address was parsed but no config came back from it, the user must confirm before
     * saving; with no address at all, or with a loaded config, save runs at once.
     */
    private void confirmSave(){
        if(mAddressValue != null && mConfig == null){
            // Ask user for confirmation
            if(mDialog != null)
                mDialog.dismiss();
            mDialog = DialogUtils.yesno(this, getString(R.string.confirminvalidaddresssave), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                    if(whichButton == DialogInterface.BUTTON_POSITIVE)
                        save();
                    // This listener is not wrapped in DialogCleaner, so it clears mDialog itself.
                    mDialog = null;
                }
            });
        }else{
            save();
        }
    }

    /**
     * Builds the identity from the fields and stores it, either replacing mId or adding a new
     * entry, then starts registration; it is also rerun from onActivityResult after the PIN
     * screen.
     */
    private void save(){
        // If name field loses focus to the menu or keyboard, onFocusChange may not happen before
        // saving. Ensure it is validated.
        boolean valid = validateName(mName.getText(), true);

        if(valid){
            String name = mName.getText().toString().trim();
            String serialNumber = getSerialNumber();
            String activationCode = getActivationCode();
            try{
                TokenIdentity tokenIdentity;
                // The GCM registration id is used as the device id; if it is still empty after
                // asking GCMRegistrar to register, TransactionManager's fake device id is used.
                String deviceId = GCMRegistrar.getRegistrationId(AddIdentity.this);

                if (deviceId == null || deviceId.isEmpty()) {
                    GCMRegistrar.register(AddIdentity.this, "YOUR_GCM_SENDER_ID");
                    deviceId = GCMRegistrar.getRegistrationId(AddIdentity.this);
                }
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = TransactionManager.getInstance().getFakeDeviceId();
                }

                tokenIdentity = TokenIdentity.create(name, deviceId, serialNumber,
                        activationCode, mAddressValue, mConfig, new MobileSecurityPolicy());

                // When the identity needs a PIN and none exists, nothing is stored yet; PINChange
                // is started with request code 7, and onActivityResult resumes from there.
                if(tokenIdentity.getBaseIdentity().isPINRequired() && !PINManager.getInstance().hasPIN() ){
                        // PIN is enabled for the new identity, but no PIN exists. Prompt user to create one.
                        startActivityForResult(new Intent(PINChange.class.getName()), 7);
                }else{
                    // If this is updating an existing identity, preserve certain settings from the old one
                    if(mId != null){
                        // A reactivation keeps the old identity's default flag and list order, and
                        // the old entry is deleted before the new one, which may have the same
                        // name, is added.
                        tokenIdentity.setDefaultIdentity(isDefaultIdentity(mId));
                        tokenIdentity.setOrder(mId.getOrder());
                        Identities.getInstance().deleteIdentity(mId.getName());
                    }else {
                        // If this is the first identity being entered, make it default
                        if (Identities.getInstance().size() == 0) {
                            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                                    .edit().putString("pref_key_default_identity", name).apply();
                            tokenIdentity.setDefaultIdentity(true);
                        }
                        tokenIdentity.setOrder(Identities.getInstance().getNextOrder());
                    }
                    // The identity is stored and saved before registration, which is why the
                    // failure handlers in completeRegister delete it again.
                    Identities.getInstance().add(tokenIdentity);
                    Identities.getInstance().save();
                    LogDelegate.logDebug(LOG_COMPONENT, "Successfully created identity " + tokenIdentity.getName());

                    // With a transaction URL, registration runs in a RegisterIdTask; without one,
                    // completeRegister(false) goes through its other-status branch to
                    // RegistrationCode.
                    if (tokenIdentity.getTransactionURL() != null) {
                        if(mRegisterIdTask != null)
                            mRegisterIdTask.stop();
                        mRegisterIdTask = new RegisterIdTask(AddIdentity.this, tokenIdentity);
                        mRegisterIdTask.execute();
                    } else {
                        completeRegister(tokenIdentity, false);
                    }
                }
            }catch(Exception ex){
                LogDelegate.logError(LOG_COMPONENT, "Error saving identity.", ex);
                if(mDialog != null)
                    mDialog.dismiss();
                mDialog = DialogUtils.error(this, "Unable to save new Identity.", new DialogCleaner(null));
            }
        }
    }

    private void processAddress(EditText addressField, boolean force){
        URL url;
        String address = addressField.getText().toString().trim();

        if(!address.isEmpty()){
            try{
                if(!address.contains("://"))
                    address = "https://"+address;
                url = new URL(address);
                if(!url.getProtocol().equals("https"))
                    throw new Exception(getString(R.string.invalidaddress));

            }catch(Exception e){
                if(mDialog != null)
                    mDialog.dismiss();
                mDialog = DialogUtils.error(AddIdentity.this, getString(R.string.invalidaddress), new DialogCleaner(new Util.ReturnFocusListener(mAddress)));
                // On an invalid address the stored URL and config are left as they were.
                return;
            }

            // A load starts when forced by the Update menu item, when the URL differs from the
            // stored one, or once for a reactivation that has no config yet.
            if(force || !url.equals(mAddressValue) || (mId != null && mConfig == null && !mTriedConfigLoad)){
                // Stops any earlier load so only the newest one reports back.
                if(mLoadConfigTask != null)
                    mLoadConfigTask.stop();
                mLoadConfigTask = new LoadConfigTask();
                mLoadConfigTask.execute(url);
                mTriedConfigLoad = true;
            }
        }else{
            // Clear values
            mAddressValue = null;
            mConfig = null;
        }
    }

    /**
     * True when the identity's name equals the default-identity preference read through
     * PreferencesManager.
     */
    private boolean isDefaultIdentity(TokenIdentity id) {
        PreferencesManager prefsManager = PreferencesManager.getInstance(this.getApplicationContext());
        String defaultId = prefsManager.getDefaultIdentityPreference();
        return id.getName().equals(defaultId);
    }

    /**
     * Checks the trimmed name and stores the result in mValidName. The checks run in this order: a
     * case-insensitive match with mId passes, an existing name fails, more than 20 characters
     * fails, and anything else passes. Example: a 21-character name that is already in use gets
     * the name-exists error, not the too-long one. Dialogs appear only when displayError is true.
     */
    private boolean validateName(Editable n, boolean displayError){
        String name = n.toString().trim();
        if(name.length() > 0){
            if(mId != null && mId.getName().equalsIgnoreCase(name)){
                // reactivating an existing identity, so no check for duplicate name
                mValidName = true;
            }else if(Identities.getInstance().getByName(name) != null){
                if(displayError) {
                    if(mDialog != null)
                        mDialog.dismiss();
                    mDialog = DialogUtils.error(AddIdentity.this, getString(R.string.nameexists), new DialogCleaner(new Util.ReturnFocusListener(mName)));
                }
                mValidName = false;
            }else if(name.length() > 20){
                if(displayError) {
                    if(mDialog != null)
                        mDialog.dismiss();
                    mDialog = DialogUtils.error(AddIdentity.this, getString(R.string.nametoolong), new DialogCleaner(new Util.ReturnFocusListener(mName)));
                }
                mValidName = false;
                LogDelegate.logError(LOG_COMPONENT, "Token name too long");
            }else{
                mValidName = true;
            }
        }else{
            mValidName = false;
            // An empty name only refreshes the menu; no dialog is shown.
            supportInvalidateOptionsMenu();
        }
        return mValidName;
    }

    /**
     * Joins the two serial fields, each at most 5 digits, into one string of up to 10 digits.
     */
    private String getSerialNumber(){
        return mSerialNumber1.getText().toString() + mSerialNumber2.getText().toString();
    }

    /**
     * The argument only matters when the joined serial is not 10 digits; at 10 digits errors are
     * always shown. Example: filling the first field while the second is empty gives 5 digits, and
     * any failure is silent; filling the first while the second already holds 5 digits gives 10,
     * and a failure shows the dialog.
     */
    private void validateSerialNumber(boolean lastField){
        String sernum = getSerialNumber();
        boolean showError = true;
        if(sernum == null){
            mValidSerialNumber = false;
        }else{
            sernum = sernum.trim();
            if (!lastField) {
                if (sernum.length() != 10)
                    showError = false;
            }
            try{
                // Check new serial number for validity
                if(!sernum.isEmpty()){
                    // IdentityProvider signals an invalid serial by throwing, which the catch
                    // below handles.
                    IdentityProvider.validateSerialNumber(sernum);
                    mValidSerialNumber = true;
                }else{
                    mValidSerialNumber = false;
                }
            }catch(Exception e){
                if(showError) {
                    if(mDialog != null)
                        mDialog.dismiss();
                    mDialog = DialogUtils.error(AddIdentity.this, getString(R.string.invalidsernum), new DialogCleaner(new Util.ReturnFocusListener(mSerialNumber2)));
                }

                LogDelegate.logError(LOG_COMPONENT, "Invalid serial number provided");
                mValidSerialNumber = false;
            }
            // A valid serial moves the cursor on to the first activation code field.
            if(mValidSerialNumber){
                mActivationCode1.requestFocus();
            }
        }
    }

    private String getActivationCode(){
        return mActivationCode1.getText().toString() +
                mActivationCode2.getText().toString() +
                mActivationCode3.getText().toString() +
                mActivationCode4.getText().toString();
    }

    /**
     * Works like validateSerialNumber with a complete length of 16: errors are shown when the
     * argument is true or when all 16 digits are present, and the error dialog returns focus to
     * the last activation field.
     */
    private void validateActivationCode(boolean lastField){
        String actCode = getActivationCode();
        boolean showError = true;
        if(actCode != null){
            actCode = actCode.trim();
        }

        try{
            if(!lastField && actCode.length() != 16){
                showError = false;
            }
            if(actCode != null && actCode.length() > 0){
                // Might throw exception
                IdentityProvider.validateActivationCode(actCode);
                mValidActivationCode = true;
            }else{
                mValidActivationCode = false;
            }
        }catch(Exception e){
            if(showError) {
                if (mDialog != null)
                    mDialog.dismiss();
                mDialog = DialogUtils.error(AddIdentity.this, getString(R.string.invalidactcode), new DialogCleaner(new Util.ReturnFocusListener(mActivationCode4)));
            }
            LogDelegate.logError(LOG_COMPONENT, "Invalid activation code provided.");
            mValidActivationCode = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.identity_addnew, menu);
        return true;
    }

    /**
     * Update is shown when the address has text. Save is shown when the name has text and both the
     * serial and the activation code flags are set; mValidName is not required because save()
     * checks the name again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        boolean enable;

        enable = !mAddress.getText().toString().trim().isEmpty();
        menu.findItem(R.id.menu_update).setEnabled(enable).setVisible(enable);

        enable = !mName.getText().toString().trim().isEmpty() && mValidSerialNumber && mValidActivationCode;
        menu.findItem(R.id.menu_save).setEnabled(enable).setVisible(enable);

        // In landscape on API level 14 or higher, Save is shown in the action bar with an icon
        // when there is room.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && Build.VERSION.SDK_INT > 13) {
            // Show save as an action when there is room if landscape and Android ver is > Honeycomb
            menu.findItem(R.id.menu_save).setIcon(R.drawable.done_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = true;

        switch(item.getItemId()){
            case R.id.menu_info:
                // Opens help topic "1" using the HELP request code.
                Util.help(this, "1", RequestCode.HELP);
                break;
            case R.id.menu_save:
                confirmSave();
                break;
            case R.id.menu_update:
                // Forces a config reload even when the address has not changed.
                processAddress(mAddress, true);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Handles navigation drawer item clicks; the adapter returns the chosen item, and only the
     * QR-scan item is handled here.
     */
    @Override
    public void onClick(View view) {
        // close the navigation drawer
        mDrawerLayout.closeDrawer(Gravity.START);

        Object viewclicked = navDrawerAdapter.onClick(view,this,603979776,true,getString(R.string.menu_item_scan_qr_code));

        // When the QR-scan item is chosen while reactivating, the old identity is deleted first,
        // QR capture is started with request code 16, and this screen closes; for a new identity
        // the screen stays open.
        if(viewclicked != null && viewclicked.equals(getString(R.string.menu_item_scan_qr_code))){
            // If we are reactivating via scanning a QR code, the current identity has to be removed first (just like if they
            // were to manually enter the activation code)
            if(mId != null) {
                try {
                    Identities.getInstance().deleteIdentity(mId.getName());
                } catch (Exception e) {
                    LogDelegate.logError(LOG_COMPONENT, "Error removing identity " + mId.getName()
                            + " when attempting to reactivate via QR code.", e);
                }
            }
            startActivityForResult(new Intent(QrCaptureActivity.class.getName()), 16);
            if(mId != null) {
                finish();
            }
        }
    }

    /**
     * Sends the load result on to processConfig; the listener it passes returns focus to the
     * address field.
     */
    private class LoadConfigTask extends Util.LoadConfigTask{
        LoadConfigTask(){
            super(AddIdentity.this, new Util.ReturnFocusListener(mAddress));
        }

        protected void processConfig(URL url, IGConfig config){
            AddIdentity.this.processConfig(url, config);
        }
    }

    /**
     * Turns the registration status into the success flag completeRegister expects: true only for
     * REGSTATUS_OK.
     */
    private class RegisterIdTask extends Util.RegisterIdTask{
        RegisterIdTask(Context context, TokenIdentity tokenIdentity){ super(context, tokenIdentity); }

        @Override
        protected void completeRegister(TokenIdentity tokenIdentity){
            AddIdentity.this.completeRegister(tokenIdentity, tokenIdentity.getTransactionRegistrationStatus() == TokenIdentity.REGSTATUS_OK);
        }
    }

    /**
     * Base watcher for the fixed-length digit fields. When a field reaches its length, a field
     * with a next one validates without errors and moves focus on, while the last field validates
     * with errors; any other length clears the flag. Example: typing the 4th digit into activation
     * field 2 validates quietly and focuses field 3, and deleting a digit there clears
     * mValidActivationCode.
     */
    abstract private class FieldHandler implements TextWatcher{
        private final EditText mNext;
        private final int mLength;

        FieldHandler(EditText next, int length){
            mNext = next;
            mLength = length;
        }

        abstract void validate(boolean showError);
        abstract void invalidate();

        public void afterTextChanged(Editable editable){
            if(editable.length() == mLength){
                if(mNext != null){
                    validate(false);
                    mNext.requestFocus();
                }else{
                    validate(true);
                }
            }else{
                invalidate();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after){
        }

        public void onTextChanged(CharSequence s, int start, int before, int count){
        }
    }

    /**
     * Routes the handler hooks to the serial number flag and refreshes the menu each time.
     */
    class SerialNumberHandler extends FieldHandler{
        SerialNumberHandler(EditText next, int length){
            super(next, length);
        }

        void validate(boolean showError){
            validateSerialNumber(showError);
            invalidateOptionsMenu();
        }

        void invalidate(){
            mValidSerialNumber = false;
            invalidateOptionsMenu();
        }
    }

    /**
     * Routes the handler hooks to the activation code flag and refreshes the menu each time.
     */
    class ActivationCodeHandler extends FieldHandler{
        ActivationCodeHandler(EditText next, int length){
            super(next, length);
        }

        void validate(boolean showError){
            validateActivationCode(showError);
            invalidateOptionsMenu();
        }

        void invalidate(){
            mValidActivationCode = false;
            invalidateOptionsMenu();
        }
    }

    /**
     * Moves focus to the previous field when backspace is pressed in an empty field.
     */
    class DeleteHandler implements View.OnKeyListener{
        private EditText mPrevious;

        DeleteHandler(EditText previous){
            mPrevious = previous;
        }

        public boolean onKey(View view, int keyCode, KeyEvent event){
            // Only the first key-down of a backspace counts, so holding the key does not jump back
            // through several fields.
            if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)){
                EditText ed = (EditText)view;
                if(ed.getText().length() == 0){
                    mPrevious.requestFocus();
                    return true;
                }
            }
            // A field that still has text returns false, so the backspace deletes a character as
            // usual.
            return false;
        }
    }

}
