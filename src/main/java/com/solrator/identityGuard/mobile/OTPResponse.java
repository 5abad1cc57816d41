/*
 * Shows the current one-time password for the identity named by the "idname" intent extra, next to
 * a row of 30 tick images that counts down its 30-second window. onCreate looks up the identity
 * and builds the OTPDisplay and TimerDisplay into static fields that the static handler reads.
 * When the identity is registered for online transactions and has a URL, onCreate also starts a
 * background check of the device time against the server. onResume may ask the user to confirm the
 * device time, then calls TimerDisplay.resume, which picks the window, starts a timer that posts a
 * tick message every 500 ms, and computes the OTP. onStop cancels the timer and saves the
 * identities if the stored last time changed; the menu fetches transactions, copies the OTP, or
 * edits or deletes the identity.
 */
package com.solrator.identityGuard.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Timer;

public class OTPResponse extends ActivityWithIdle implements View.OnClickListener
{
	public static final String LOG_COMPONENT = OTPResponse.class.getName();
	
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout drawerLayout;
	private NavDrawerAdapter navDrawerAdapter;

	/**
	 * Copy of the identity's last time, taken in onResume before the timer may replace it; onStop
	 * compares against it to decide whether the identities need saving.
	 */
	private long mLastSaveTime = 0;
	private Dialog mDialog;
	private FetchTransactions mFetchTransactions = null;

	private ImageButton mTimeSyncButton;

	private TokenIdentity mId;
	
	/**
	 * Allowed clock difference, in seconds, passed to the server time check.
	 */
	private static final long TIME_VALIDATION_WINDOW_SECONDS = 600;

	/**
	 * Static so the static handler can reach them; each onCreate replaces both, so they always
	 * refer to the latest instance.
	 */
	private static OTPDisplay mOTPResponse;
	private static TimerDisplay mTimerDisplay;
	private static final int OTP_DISPLAY_UPDATE = 1;
	private static final int OTP_TIMER_UPDATE = 2;
	private static final int NUM_TICKS = 30;
	/**
	 * 30 ticks of one second each gives a 30000 ms OTP window.
	 */
	private static final int OTP_LIFETIME = NUM_TICKS * 1000;
	/**
	 * Messages from the timer thread carry their kind in arg1, so the display updates run on the
	 * handler's looper thread instead of the timer thread.
	 */
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.arg1 == OTP_DISPLAY_UPDATE)
				mOTPResponse.updateDisplay();
			else if (msg.arg1 == OTP_TIMER_UPDATE)
				mTimerDisplay.updateDisplay();
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.otpresponse);
		
		Util.setAppRunningAndPinRequired(false);

		String idname = getIntent().getStringExtra("idname");
		// A missing extra falls through to the else branch at the bottom, which logs and finishes.
		if (idname != null)
		{
			mId = Identities.getInstance().getByName(idname);

			if (mId == null)
			{
				LogDelegate.logError(this.getClass().getName(),
				                     "Unknown id: " + idname + ".");
				finish();
			}
			else if (mId.getBaseIdentity().isActivationOrUsageAllowed() == false)
	        {
	            LogDelegate.logError(this.getClass().getName(),
	                                 "Generating an OTP response for identity " + mId.getName() + " is not allowed on an unsecured device");
	            finish();
	    		return;
	        }
			else
			{
				// Finishes and opens the Add Identity screen, but the setup below still runs, so
				// the fields used by onResume and onStop are set.
				if (!mId.getIsActivated())
				{
					// not activated, go to Add Identity page
					Intent addid = new Intent(AddIdentity.class.getName());
					addid.putExtra("idname", idname);
					finish();
					startActivity(addid);
				}

				View editButton = findViewById(R.id.edit_fab);
				// The round floating edit button needs outline support from API 21; on older
				// versions it is hidden and onPrepareOptionsMenu shows the edit menu item instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					EntrustViewOutlineProvider outlineProvider = new EntrustViewOutlineProvider();
					editButton.setOutlineProvider(outlineProvider);
					editButton.setClipToOutline(true);
					editButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent editIntent = new Intent();
							editIntent.setClass(OTPResponse.this, EditIdentity.class);
							editIntent.putExtra("idname", mId.getName());
							OTPResponse.this.startActivityForResult(editIntent, RequestCode.EDIT);
						}
					});
				}
				else
				{
					editButton.setVisibility(View.GONE);
				}

				// The display is sized to the identity's OTP length and tagged with
				// OTP_DISPLAY_UPDATE, the arg1 the handler routes to updateDisplay.
				mOTPResponse = new OTPDisplay((TableLayout)findViewById(R.id.responsecode),
						mId.getBaseIdentity().getOTPLength(), 
						OTP_DISPLAY_UPDATE);
				mTimerDisplay = new TimerDisplay((LinearLayout)findViewById(R.id.timer), handler);
				
				// Only identities that can reach a transaction server check the device time;
				// otherwise the time sync button keeps its layout visibility.
				if(mId.getBaseIdentity().isRegisteredForOnlineTransactions() && mId.getTransactionURL() != null)
				{
					ValidateDeviceTimeTask validateTime = new ValidateDeviceTimeTask(this);
					validateTime.execute();
				}
				mTimeSyncButton = (ImageButton)findViewById(R.id.time_sync);
				
				drawerLayout = Helpers.getDefaultDrawerLayout(this);
				navDrawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);
				mDrawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, mId.getName(), mId.getColor());
				
			}
		}
		else
		{
			LogDelegate.logError(this.getClass().getName(), "Identity Name is null or empty");
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Going back reports a cancelled result to the caller.
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The timer is stopped before saving so no further ticks arrive while the activity is
		// stopped.
		mTimerDisplay.stop();

		// update the saved identities file if necessary
		if (mLastSaveTime != mId.getLastTime())
		{
			try
			{
				// Save failures are ignored; the identity keeps its in-memory last time.
				Identities.getInstance().save();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Stops any running transaction fetch and dismisses any open dialog, so neither outlives
		// the activity.
		if (mFetchTransactions != null)
		{
			mFetchTransactions.stop();
			mFetchTransactions = null;
		}
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(mId.getName());

		// Activation is checked again on every resume; an identity that is not activated closes
		// the screen with a cancelled result.
		if (!mId.getIsActivated())
		{
			// not activated, nothing to do
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			boolean small = false;

			ImageView idgraphic = (ImageView)findViewById(R.id.idgraphic);
			// A layout without the identity graphic gets the small header.
			if (idgraphic == null)
			{
				small = true;
			}

			// set up the display
			Util.setHeader(null, idgraphic, small, mId, true);

			// ask the user to confirm the device time if it hasn't been checked yet
			if (!mId.getTimeChecked() &&
				System.currentTimeMillis() < mId.getMaxTime())
			{
				if (mDialog != null)
				{
					mDialog.dismiss();
				}
				// Yes marks the device time as checked so the prompt does not come back. No
				// cancels and closes the screen. Either way mDialog is cleared so later dialogs do
				// not dismiss a dialog that is already closed.
				mDialog = DialogUtils.yesno(this,
					getString(R.string.confirmtimesync), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								mId.setTimeChecked(true);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								setResult(RESULT_CANCELED, null);
								finish();
								break;
						}
						mDialog = null;
					}
				});
			}
			{
				// get the new otp response
				// update the timer display
				mLastSaveTime = mId.getLastTime();
				mTimerDisplay.resume(false);
			}
			
			// Redraws the navigation drawer entries each time the screen returns.
			navDrawerAdapter.refreshView();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
	    super.onPostCreate(savedInstanceState);
	    // Syncing after onPostCreate makes the drawer toggle icon match the drawer state that was
	    // restored.
	    mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) 
	{
		// A drawer entry closes the drawer, then navigates with CLEAR_TOP and SINGLE_TOP, so an
		// existing copy of the target activity is reused.
		drawerLayout.closeDrawer(Gravity.START);
		navDrawerAdapter.onClick(view, this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.otp_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem newtrans = menu.findItem(R.id.menu_new_transactions);
		if (newtrans != null)
		{
			// New transactions is offered only once Identities reports a registration.
			if (Identities.getInstance().getHasRegistered())
				newtrans.setVisible(true);
			else
				newtrans.setVisible(false);
		}
		MenuItem edit = menu.findItem(R.id.menu_edit);
		// The edit menu item appears only below API 21, where the floating edit button is hidden.
		edit.setVisible(Build.VERSION.SDK_INT < 21);
		edit.setEnabled(Build.VERSION.SDK_INT < 21 ? true : false);
		
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				Util.navigateUp(this);
				finish();
				return true;
			case R.id.menu_new_transactions:
			{
				// Stops any fetch already running before replacing it, so at most one
				// FetchTransactions is tracked.
				if (mFetchTransactions != null)
				{
					mFetchTransactions.stop();
				}
				mFetchTransactions = new FetchTransactions(this);
				mFetchTransactions.execute();
				return true;
			}
			case R.id.menu_copy:
			{
				// Below API 11 the legacy text clipboard is used; otherwise a plain-text ClipData
				// with an empty label is set. The toast is shown even when no clipboard service is
				// returned.
				if (Build.VERSION.SDK_INT < 11)
				{
					ClipboardManager cbm = ((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE));
					if (cbm != null)
						cbm.setText(mOTPResponse.getOTP());
				}
				else
				{
					android.content.ClipboardManager cbm = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
					if (cbm != null)
					{
						ClipData clip = ClipData.newPlainText("", mOTPResponse.getOTP());
						cbm.setPrimaryClip(clip);
					}
				}
				Toast.makeText(this, R.string.otp_copied, Toast.LENGTH_SHORT).show();
				return true;
			}
			case R.id.menu_edit:
			{
				Intent editIntent = new Intent();
				editIntent.setClass(this, EditIdentity.class);
				editIntent.putExtra("idname", mId.getName());
				this.startActivityForResult(editIntent, RequestCode.EDIT);
				// Edit and delete break out of the switch and return false like unhandled items.
				break;
			}
			case R.id.menu_delete:
			{
				confirmRemove(mId);
				break;
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case RequestCode.HELP:
			case RequestCode.EDIT:
				// Results from the help and edit screens go to finishIfNotOk with their result
				// code; other request codes are ignored.
				finishIfNotOk(resultCode);
				break;
		}
	}

	/**
	 * Replaces any open dialog with a yes/no prompt naming the identity. Yes deletes the identity
	 * and finishes to the main activity; any other button only clears mDialog.
	 */
	private void confirmRemove(final TokenIdentity id)
	{
		// display remove display for this identity
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
		mDialog = DialogUtils.yesno(this, getString(R.string.confirmremove, id.getName()),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							removeItem(id);
							finishWithActivity(new Intent(
									EntrustIdentityGuardMobile.class.getName()));
							break;
						default:
							break;
						}
						mDialog = null;
					}
				});
	}

	private void removeItem(TokenIdentity id)
	{
        // Deletes by name, then saves. Errors are logged and not rethrown, so the caller still
        // navigates away after a failure.
        try
        {
        	// remove the identity from the list
    		Identities.getInstance().deleteIdentity(id.getName());

    		// save the identities
        	Identities.getInstance().save();
        }
        catch (Exception e)
        {
            PlatformDelegate.logError(LOG_COMPONENT, "Error removing itme", e);
        }
	}

	public TokenIdentity getIdentity()
	{
		return mId;
	}

	/**
	 * The Boolean result has three states: true means the time is within the window, false means
	 * it is out of range, and null means the server call threw.
	 */
	class ValidateDeviceTimeTask extends AsyncTask<Void, Void, Boolean>
	{
		private Activity mActivity;
		
		public ValidateDeviceTimeTask(Activity activity)
		{
			mActivity = activity;
		}
		
		protected Boolean doInBackground(Void... params)
		{
            Boolean result = false;
        	try
        	{                		
        		TransactionProvider tp = new TransactionProvider(mId.getTransactionURL());
        		result = tp.validateDeviceTimeAgainstServerWithWindow(PlatformDelegate.getCommCallback(), TIME_VALIDATION_WINDOW_SECONDS);                		
        	}                                     
            catch (IdentityGuardMobileException e) 
            {
                LogDelegate.logError(LOG_COMPONENT, "Error validating device time against the server.", e);
                // null marks a failed check, so onPostExecute hides the sync button instead of
                // warning.
                result = null;
            }
        	        	 
        	return result;
		}	      
		
		protected void onPostExecute(Boolean result)
		{
			// Only an explicit false shows the sync button, which opens an info dialog about the
			// time mismatch; true or null hides it.
			if(result != null && result == false)
			{      				
    			PlatformDelegate.logWarning(LOG_COMPONENT, "The time difference between this device and the server is outside of the " +
						"acceptable range. Authentication attempts may fail while the device time is out of sync.");
    			PlatformDelegate.logWarning(LOG_COMPONENT, TransactionProvider.getTimeSyncErrorMessage());
				mTimeSyncButton.setVisibility(View.VISIBLE);
				mTimeSyncButton.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v) 
					{
						DialogUtils.info(mActivity, 
										 OTPResponse.this.getString(R.string.time_mismatch_error), 
										 new DialogInterface.OnClickListener()
						{							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								dialog.cancel();
							}
						});
					}
				});
			}
			else
				mTimeSyncButton.setVisibility(View.GONE);	

		}
	}
	
	@SuppressWarnings("unused")
	@TargetApi(21)
	private class EntrustViewOutlineProvider extends ViewOutlineProvider
	{
		@Override
		public void getOutline(View view, Outline outline)
		{
			// Clips the button to a circle whose diameter comes from a dimension resource,
			// starting at the view's top-left corner.
			int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
			outline.setOval(0, 0, diameter, diameter);
		}
	}

	/**
	 * Counts down NUM_TICKS image views. mCurrentEnd is the number of ticks still lit, mRed
	 * records that the red phase has been applied, and mEndTime is the end of the current window
	 * in ms.
	 */
	class TimerDisplay
	{
		private int mCurrentEnd;
		private boolean mRed;
		private Timer mUpdateTimer;
		private LinearLayout mLayout;
		private Handler mHandler;
		private long mEndTime;

		TimerDisplay(LinearLayout layout, Handler handler)
		{
			mLayout = layout;
			mHandler = handler;

			// create the layouts for the leds
			for (int i = 0; i < NUM_TICKS; i++)
			{
				// The 30 views are created once here; resume and updateDisplay address them by
				// index.
				ImageView im = new ImageView(layout.getContext());
				mLayout.addView(im);
			}
		}

		void resume(boolean force)
		{
			mCurrentEnd = NUM_TICKS;
			mRed = false;

			// if we have a lastTime, use that to generate the otp response.
			// but if we have exceeded the time limit for this otp, create a
			// new time window
			long now = System.currentTimeMillis();
			long diff = now - mId.getLastTime();
			// savedEnd rounds the last time down to a 30000 ms boundary and adds one window. For
			// example, a last time of 65000 gives 90000, so at 80000 the old window is reused; at
			// 95000 a new window ends at 120000 and the last time becomes 95000.
			long savedEnd = ((mId.getLastTime() / OTP_LIFETIME) * OTP_LIFETIME) + OTP_LIFETIME;
			// Before the end of the saved time's window, and with the clock not set back, the saved
			// window is reused so the same OTP comes back. force always starts a new window.
			if (now < savedEnd && diff >= 0 && !force)
				mEndTime = savedEnd;
			else
			{
				// calculate the end of the window
				mEndTime = ((now / OTP_LIFETIME) * OTP_LIFETIME) + OTP_LIFETIME;

				// save that time so if we come back before the end time we get
				// the same response
				mId.setLastTime(now);
			}

			// reset all the leds to gray
			for (int i = 0; i < mCurrentEnd; i++)
			{
				((ImageView)mLayout.getChildAt(i)).setImageResource(R.drawable.led_gray);
			}

			// if there isn't already a timer running, start a new one
			if (mUpdateTimer == null)
			{
				// Only one Timer runs at a time. It fires immediately and then every 500 ms, so
				// each one-second tick changes within half a second.
				mUpdateTimer = new Timer();
				mUpdateTimer.scheduleAtFixedRate(
						new OTPTimer(mHandler, OTP_TIMER_UPDATE), 0, 500);
			}
			
			try
			{
				// The OTP is derived from the stored last time, so a reused window shows the same
				// code.
				String otpValue = mId.getBaseIdentity().getOTP(mId.getLastTime());
				mOTPResponse.setOTP(mHandler, otpValue);
			}
			catch(IdentityGuardMobileException e)
			{
				e.printStackTrace();
				LogDelegate.logError(TimerDisplay.class.getName(), "Could not generate OTP value");
			}
		}

		void updateDisplay()
		{
			// determine how many lights should be lit
			int spot = (int)(mEndTime - System.currentTimeMillis()) / 1000;

			// if we have run off the end of the array, get the new otp
			// response, otherwise update the display
			if (spot <= 0)
			{
				// When the window has run out, a new one is started with force, even if the saved
				// window would still match.
				resume(true);
			}
			else
			{
				// if we are in the middle, set all the ones we haven't passed
				// yet to be cleared
				if (spot < mCurrentEnd)
				{
					// Clears ticks from the old end down to spot. For example, going from 30 to 15
					// clears indices 29 through 15.
					for (int i = mCurrentEnd - 1; i >= spot; i--)
					{
						((ImageView)mLayout.getChildAt(i))
						.setImageResource(R.drawable.led_clear);
					}
					mCurrentEnd = spot;
				}

				// time to change to red
				if (!mRed && (mCurrentEnd <= (NUM_TICKS / 3)))
				{
					// Once 10 or fewer ticks remain (NUM_TICKS / 3), the lit ticks turn red once;
					// mRed stops this from repeating until resume resets it.
					for (int i = mCurrentEnd - 1; i >= 0; i--)
					{
						((ImageView)mLayout.getChildAt(i))
						.setImageResource(R.drawable.led_red);
					}
					mRed = true;
				}
			}
		}

		void stop()
		{
			// shutdown our thread on exit
			mOTPResponse.stop();
			
			if (mUpdateTimer != null)
			{
				mUpdateTimer.cancel();
				mUpdateTimer = null;
			}
		}
	}
}
