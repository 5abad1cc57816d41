package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.IdentityProvider;

import java.net.URL;

/**
 * Activity for editing an existing identity.
 */
public class EditIdentity extends ActivityWithIdle
{
	private static final String LOG_COMPONENT = EditIdentity.class.getName();

	/**
	 * The identity being edited.
	 */
	private TokenIdentity mIdentity;


	/**
	 * User-entered web address of the identity configuration service.
	 */
	private EditText mAddress;

	/**
	 * Current value of {@link #mAddress}, used to detect changes.
	 */
	private URL mAddressValue;

	/**
	 * User-entered common name of the identity.
	 */
	private EditText mName;

	/**
	 * Most recently processed configuration from the identity configuration service.
	 */
	private IGConfig mConfig;

	/**
	 * Valid state of {@link #mName}.
	 */
	private boolean mIsNameValid = true;

	/**
	 * Modified state of {@link #mName}.
	 */
	private boolean mIsNameChanged = false;

	/**
	 * Valid state of {@link #mConfig}.
	 */
	private boolean mIsConfigValid = true;

	/**
	 * Modified state of {@link #mConfig}
	 */
	private boolean mConfigChanged = false;


	/**
	 * Task that loads identity configurations.
	 */
	private Util.LoadConfigTask mLoadConfigTask = null;


	/**
	 * Dialog that is currently showing.  Is dismissed when the activity is
	 * destroyed.
	 */
	private Dialog mDialog;


	/**
	 * {@inheritDoc}
	 */
	public void onCreate(final Bundle savedInstanceState)
	{
		// set the content view
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editid);

		// set the title
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.editidentity);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// get the name of the identity that we're editing
		final String name = getIntent().getStringExtra("idname");
		// The intent must carry "idname" naming an existing identity; anything else fails fast.
		if (name == null)
		{
			throw new IllegalArgumentException(LOG_COMPONENT + " expected an identity name but got none");
		}

		// get the identity that we're editing
		mIdentity = Identities.getInstance().getByName(name);
		if (mIdentity == null)
		{
			throw new IllegalArgumentException(LOG_COMPONENT + " could not find an identity named: " + name);
		}

		// set the background color
		if (mIdentity.getColor() != null)
		{
			actionBar.setBackgroundDrawable(new ColorDrawable(Util.toAndroidColor(mIdentity.getColor())));
		}

		// make sure that the user has authenticated with the identity
		if (!mIdentity.getIsActivated())
		{
			// An identity that is not activated is handed to AddIdentity; the rest of setup still
			// runs.
			finishWithActivity(new Intent(AddIdentity.class.getName()).putExtra("idname", name));
		}


		// display the current web address
		mAddress = (EditText) findViewById(R.id.address);
		// The configuration is fetched when the field loses focus, not on each keystroke.
		mAddress.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean focus)
			{
				if (!focus)
				{
					processAddress(mAddress, false);
				}
			}
		});


		// display the current name
		mName = (EditText) findViewById(R.id.name);
		mName.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(final Editable editable)
			{
				validateName(editable, false);
				// Save visibility depends on the name state just computed, so the menu is rebuilt
				// on each edit.
				invalidateOptionsMenu();
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
				// do nothing
			}

			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				// do nothing
			}
		});


		// display the formatted identity serial number
		final TextView serialNumber = (TextView)findViewById(R.id.serialnumber);
		serialNumber.setText(IdentityProvider.formatCode(mIdentity.getBaseIdentity().getSerialNumber(), 5, '-'));

		// display whether or not the user sets a Device password
		Util.setYesOrNo(findViewById(R.id.pinrequired), mIdentity.getBaseIdentity().isPINRequired());

		final View transactionRow = findViewById(R.id.transactionrow);
		final View onlineTransactionRow = findViewById(R.id.onlinetransactionrow);

		// Add Transaction Server action where appropriate
		if (mIdentity.getTransactionURL() == null)
		{
			transactionRow.setVisibility(View.GONE);
			onlineTransactionRow.setVisibility(View.GONE);
		}
		else
		{
			// display whether or not the identity is registered
			final TextView transactions = (TextView)findViewById(R.id.transactions);
			if (mIdentity.getBaseIdentity().isRegisteredForTransactions())
			{
				transactions.setText(R.string.identity_details_registered);
			}
			else
			{
				transactions.setText(R.string.no);

				// Add the ability to launch a dialog displaying details about any attempted registration
				transactionRow.setClickable(true);
				transactionRow.setFocusable(true);
				transactionRow.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						dismiss(mDialog);
						mDialog = DialogUtils.error(EditIdentity.this, mIdentity.getRegistrationError(EditIdentity.this), new DialogCleaner(null));
					}
				});
			}

			Util.setYesOrNo(findViewById(R.id.onlinetransactions), mIdentity.getBaseIdentity().isRegisteredForOnlineTransactions());
		}


		// restore the activity if it was destroyed and is now being re-created
		final EditIdentity prev = (EditIdentity) getLastNonConfigurationInstance();
		if (prev != null)
		{
			mAddress.setText(prev.mAddress.getText());
			mAddressValue = prev.mAddressValue;
			mConfig = prev.mConfig;
			mIsConfigValid = prev.mIsConfigValid;
			mConfigChanged = prev.mConfigChanged;

			mName.setText(prev.mName.getText());
			mIsNameValid = prev.mIsNameValid;
			mIsNameChanged = prev.mIsNameChanged;
		}
		else
		{
			// display the current web address when started from scratch
			if (mIdentity.getConfigURL() != null)
			{
				// strip out the "https://" because we won't accept anything else anyway
				mAddress.setText(mIdentity.getConfigURL().replace("https://", ""));

				// also save the actual URL value
				try
				{
					// A stored URL that does not parse leaves mAddressValue null, so the first
					// focus loss triggers a load.
					mAddressValue = new URL(mIdentity.getConfigURL());
				}
				catch (final Exception e)
				{
					// ignored
				}
			}
			else
			{
				mAddress.setText("");
			}

			// display the current name
			mName.setText(mIdentity.getName());
		}

		// Hide Secure Storage options if no token manager is installed
		if(mIdentity.getBaseIdentity().getTokenManagerClassName() == null)
		{
			TableRow secureStorageRow = (TableRow)findViewById(R.id.secure_storage_row);
			if(secureStorageRow != null)
			{
				secureStorageRow.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void onDestroy()
	{
		super.onDestroy();

		// Background tasks are stopped and released along with the activity.
		if(mLoadConfigTask != null)
		{
			mLoadConfigTask.stop();
			mLoadConfigTask = null;
		}

		if(mRegisterIdTask != null)
		{
			mRegisterIdTask.stop();
			mRegisterIdTask = null;
		}

		// remove the dialog if it is showing
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}


	/**
	 * Handles a press of the back button.
	 */
	@Override
	public void onBackPressed()
	{
		close();
	}


	/**
	 * Closes this activity.
	 */
	private void close()
	{
		// prompt to confirm if we are about to lose changes
		if (mConfigChanged || mIsNameChanged)
		{
			dismiss(mDialog);
			mDialog = DialogUtils.yesno(this, getString(R.string.confirmnosave), new DialogCleaner(new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						finishWithOk();
					}
				}
			}));
		}
		else
		{
			finishWithOk();
		}
	}


	/**
	 * Confirms if the user wants to save the address anyway.
	 */
	private void confirmSave()
	{
		// Asks only when the address changed to an accepted URL but no configuration is held for
		// it, which happens after a failed load.
		if (mConfigChanged && mAddressValue != null && mConfig == null)
		{
			dismiss(mDialog);
			mDialog = DialogUtils.yesno(this, getString(R.string.confirminvalidaddresssave), new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						save();
					}
					mDialog = null;
				}
			});
		}
		else
		{
			save();
		}
	}


	/**
	 * Saves the updated identity.
	 */
	private void save()
	{
		validateName(mName.getText(), true);
		if (!mIsNameValid)
		{
			return;
		}

		boolean registerAfterSave = false;
		try
		{
			// save the name change
			if (mIsNameChanged)
			{
				final String name = mName.getText().toString().trim();
				// A change only in letter case of the current name skips the duplicate check.
				if (!mIdentity.getName().equalsIgnoreCase(name) && Identities.getInstance().getByName(name) != null)
				{
					dismiss(mDialog);
					mDialog = DialogUtils.error(this, getString(R.string.nameexists), new DialogCleaner(new Util.ReturnFocusListener(mName)));
					return;
				}
				ComponentName aw = new ComponentName(getApplicationContext(), OtpWidgetProvider.class);
				AppWidgetManager wm = AppWidgetManager.getInstance(getApplicationContext());
				// Widgets keep the name of the identity they show under the key "idName" plus the
				// widget id in the default shared preferences; the key is rewritten to the new
				// name so the widget follows the rename.
				int[] wids = wm.getAppWidgetIds(aw);
				for(int id : wids) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String idName = prefs.getString("idName" + id, "");
					if(idName.equals(mIdentity.getName()))
					{
						// We have found a match! Modify shared prefs for the widget.
						prefs.edit().putString("idName" + id, name).apply();
					}
				}

				// The default identity is kept by name, so the preference follows the rename.
				if (mIdentity.getName().equals(PreferencesManager.getInstance(this).getDefaultIdentityPreference()))
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("pref_key_default_identity", name).apply();

				final Identities identities = Identities.getInstance();
				// Removal looks up the old name, so it must come before setName.
				identities.remove(mIdentity.getName());
				mIdentity.setName(name);
				identities.add(mIdentity);
			}

			// save the configuration change
			if (mConfigChanged)
			{

				// For an identity with a transaction URL, an address change is accepted only with
				// a loaded configuration that also has a transaction URL.
				if(mIdentity.getTransactionURL() != null)
				{
					// We require a configuration in order to allow any change to the server address
					if(mConfig == null || mConfig.getTransactionURL() == null)
					{
						dismiss(mDialog);
						mDialog = DialogUtils.error(this, getString(R.string.addresschangenotallowed), new DialogCleaner(new Util.ReturnFocusListener(mAddress)));
						return;
					}
				}

				// save the configuration
				mIdentity.setConfig(mConfig);

				// Or, if we have not yet successfully registered, but we can re-attempt registration
				if(mIdentity.getTransactionURL() != null && !mIdentity.getBaseIdentity().isRegisteredForTransactions())
				{
					registerAfterSave = true;
				}

				// keep the entered address when no configuration was loaded
				if (mConfig == null && mAddressValue != null)
				{
					mIdentity.setConfigURL(mAddressValue.toString());
				}
			}


			// On the registration path nothing is saved here; completeRegister saves and finishes
			// only when registration succeeds, otherwise the activity stays open.
			if(registerAfterSave)
			{

				// Stop any previously kicked off registration tasks
				if(mRegisterIdTask != null)
				{
					// Only one registration task runs at a time; the previous one is stopped
					// before the new one replaces it.
					mRegisterIdTask.stop();
				}

				// kick off the re-registration task
				mRegisterIdTask = new MyRegisterIdTask(EditIdentity.this, mIdentity);
				mRegisterIdTask.execute();
			}
			else
			{
				// save the updated list of identities
				Identities.getInstance().save();
				finishWithOk();
			}
		}
		catch (final Exception e)
		{
			LogDelegate.logError(EditIdentity.class.getName(), "Unable to save updated identity.", e);

			dismiss(mDialog);
			mDialog = DialogUtils.error(this, getString(R.string.edit_identity_save_error), new DialogCleaner(null));
			return;
		}

	}


	/**
	 * Prompts the user to confirm if they really want to reactivate the
	 * identity.
	 */
	private void reactivate()
	{
		mDialog = DialogUtils.yesno(this, getString(R.string.confirmreactivate), new DialogCleaner(new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					try
					{
						// The activation flag is cleared and saved before handing over to
						// AddIdentity.
						mIdentity.setIsActivated(false);
						Identities.getInstance().save();
						finishWithActivity(new Intent(AddIdentity.class.getName()).putExtra("idname", mIdentity.getName()));
					}
					catch (final Exception e)
					{
						// ignored
					}
				}
			}
		}));
	}


	private boolean isValidAddress(final EditText editText)
	{
		try
		{
			String address = editText.getText().toString().trim();
			if (!address.contains("://"))
			{
				address = "https://" + address;
			}
			final URL url = new URL(address);
			return url.getProtocol().equals("https");
		}
		catch (final Exception e)
		{
			return false;
		}
	}


	/**
	 * Attempts to load the configuration referred to by the address in the specified text field.
	 * @param editText text field containing the identity configuration server address
	 * @param force true to reload the configuration even it if is the same
	 */
	private void processAddress(final EditText editText, final boolean force)
	{
		String address = editText.getText().toString().trim();
		if (!address.isEmpty())
		{
			if (!address.contains("://"))
			{
				address = "https://" + address;
			}

			try
			{
				final URL url = new URL(address);
				if (!url.getProtocol().equals("https"))
				{
					throw new Exception();
				}

				// Reloads only when forced or when the parsed URL differs from the last one
				// processed; a focus change with an unchanged address does nothing.
				if (force || !url.equals(mAddressValue))
				{
					if (mLoadConfigTask != null)
					{
						mLoadConfigTask.stop();
					}

					mLoadConfigTask = new MyLoadConfigTask();
					mLoadConfigTask.execute(url);
				}
			}
			catch (final Exception e)
			{
				dismiss(mDialog);
				mDialog = DialogUtils.error(this, getString(R.string.invalidaddress), new DialogCleaner(new Util.ReturnFocusListener(mAddress)));
			}
		}
		else if (mAddressValue != null)
		{
			mConfig = null;
			mAddressValue = null;
			mConfigChanged = true;
			mIsConfigValid = true;
		}
	}


	/**
	 * Processes an identity configuration downloaded from an identity configuration service.
	 * @param url web address of the identity configuration service
     * @param config the configuration downloaded
	 */
	void processConfig(final URL url, final IGConfig config)
	{
		// Recorded even when the download gave no configuration, so leaving the field again with
		// the same address does not retry; only the update menu item forces a reload.
		mAddressValue = url;

		if (config != null)
		{
			// update the name using the value from the configuration
			String name = config.getName();
			if (name != null)
			{
				name = name.trim();
			}

			if (name != null && name.length() > 0)
			{
				mName.setText(name);
				// Puts the cursor at the end of the name taken from the configuration.
				mName.setSelection(name.length());
				// Shows length and duplicate errors for a name supplied by the configuration.
				validateName(mName.getText(), true);
			}

			mConfig = config;
			mIsConfigValid = true;
			mConfigChanged = true;
		}
		else
		{
			mConfig = null;
			mIsConfigValid = true;
			mConfigChanged = true;
		}
	}


	private void validateName(final Editable editable, final boolean displayError)
	{
		final String newName = editable.toString().trim();
		final String identityName = mIdentity.getName();
		final TokenIdentity existingIdentity = Identities.getInstance().getByName(newName);

		Integer error = null;
		// Compared after trimming and with case, so added surrounding spaces are not a change; an
		// unchanged name is always valid.
		mIsNameChanged = !newName.equals(identityName);
		if (!mIsNameChanged)
		{
			mIsNameValid = true;
		}
		else if (newName.isEmpty())
		{
			mIsNameValid = false;
		}
		else if (newName.length() > 20)
		{
			mIsNameValid = false;
			error = R.string.nametoolong;
		}
		else if (existingIdentity != null && existingIdentity != mIdentity)
		{
			mIsNameValid = false;
			error = R.string.nameexists;
		}
		else
		{
			mIsNameValid = true;
		}

		if (error != null && displayError)
		{
			dismiss(mDialog);
			mDialog = DialogUtils.error(this, getString(error), new DialogCleaner(new Util.ReturnFocusListener(mName)));
		}
	}


	/** {@inheritDoc} */
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.identity_edit, menu);
		return true;
	}


	/** {@inheritDoc} */
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Save appears when the name or the configuration changed.
		final boolean saveEnable = mIsConfigValid && mIsNameValid && (mIsNameChanged || mConfigChanged);
		menu.findItem(R.id.menu_save).setEnabled(saveEnable).setVisible(saveEnable);

		// Same scheme rules as processAddress, checked on every menu preparation.
		final boolean updateEnable = isValidAddress(mAddress);
		menu.findItem(R.id.menu_update).setEnabled(updateEnable).setVisible(updateEnable);

		return true;
	}


	/** {@inheritDoc} */
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			// "back" button
			case android.R.id.home:
				Util.navigateUp(this);
				return true;

			case R.id.menu_save:
			{
				confirmSave();
				return true;
			}

			case R.id.menu_update:
			{
				processAddress(mAddress, true);
				return true;
			}

			case R.id.menu_reactivate:
			{
				reactivate();
				return true;
			}

			case R.id.menu_info:
			{
				Util.help(this, "4", RequestCode.HELP);
				return true;
			}
		}

		return false;
	}



	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 5 is the value passed to Util.help for the info menu item; any result but
		// cancel closes this screen.
		if(requestCode == 5)
		{
			if(resultCode != Activity.RESULT_CANCELED)
			{
				finishWithOk();
			}
		}
	}


	/**
	 * Nullifies the dialog when it is dismissed.
	 */
	private class DialogCleaner implements DialogInterface.OnClickListener
	{
		/**
		 * Optional supplementary handler for clicking on the dialog.
		 */
		private final DialogInterface.OnClickListener mListener;

		/**
		 * Creates an instance that optionally proxies for an underlying {@link android.content.DialogInterface.OnClickListener OnClickListener}.
		 * @param listener {@code null}, or a second listener that is invoked before
		 * the dialog reference is cleared
		 */
		DialogCleaner(final DialogInterface.OnClickListener listener)
		{
			mListener = listener;
		}

		public void onClick(final DialogInterface dialog, final int which)
		{
			if (mListener != null)
			{
				mListener.onClick(dialog, which);
			}
			// The wrapped listener runs first, then the dialog reference is cleared.
			mDialog = null;
		}
	}


	/**
	 * Loads an identity configuration in a background thread.
	 */
	private class MyLoadConfigTask extends Util.LoadConfigTask
	{
		/**
		 * Creates a new instance.
		 */
		MyLoadConfigTask()
		{
			super(EditIdentity.this, new Util.ReturnFocusListener(mAddress));
		}

		/**
		 * Processes an identity configuration downloaded from an identity configuration service.
		 * @param url web address of the identity configuration service
		 * @param config the configuration downloaded
		 */
		@Override
		protected void processConfig(final URL url, final IGConfig config)
		{
			EditIdentity.this.processConfig(url, config);
		}
	}

	/**
	 * The task that makes a best-effort to register an identity with a transaction service
	 */
	private class MyRegisterIdTask extends Util.RegisterIdTask
	{
		/**
		 *
		 * @param parent Parent context
		 * @param identityToRegister The identity to be registered
		 */
		MyRegisterIdTask(final Context parent, final TokenIdentity identityToRegister)
		{
			super(parent, identityToRegister);
		}

		/**
		 *
		 * @param identityToRegister  identity that we have just processed
		 */
		@Override
		protected void completeRegister(final TokenIdentity identityToRegister)
		{
			// A registration status of 0 counts as success.
			boolean success = identityToRegister.getTransactionRegistrationStatus() == TokenIdentity.REGSTATUS_OK;

			EditIdentity.this.completeRegister(identityToRegister, success);
		}
	}

	/**
	 * Shared by save, which starts it, and onDestroy, which stops it.
	 */
	private Util.RegisterIdTask mRegisterIdTask = null;

	private void completeRegister(final TokenIdentity identityToRegister, boolean success)
	{
		LogDelegate.logDebug(LOG_COMPONENT, "registered identity " + identityToRegister.getName() + "? " + success);

		if(success)
		{
			// Save the identity with updated registration information
			try {
				Identities.getInstance().save();
			} catch (Exception e)
			{
				// ignored
			}

			// Finish this activity
			finishWithOk();
		}
		// nothing more is done upon a registration failure
	}
}
