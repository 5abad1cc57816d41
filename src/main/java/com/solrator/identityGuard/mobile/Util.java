package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGConfig;
import com.solrator.identityGuard.identity.IGHelp;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.StorageManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;
import com.solrator.identityGuard.mobile.sdk.Transaction;
import com.solrator.identityGuard.mobile.sdk.TransactionProvider;
import com.solrator.identityGuard.mobile.sdk.exception.ActivationCodeExpiredException;
import com.solrator.identityGuard.mobile.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobile.sdk.exception.ServerSSLException;
import com.solrator.identityGuard.mobile.sdk.exception.TrustedEnvironmentNotSupportedException;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * This class provides general utility functions.  All members on this class
 * are static.
 * 
 *
 */
public class Util {

	/** Command-line parameter - name on e-mail message link. */
	static final String PARAM_IDNAME = "idname";
	/** Command-line parameter - activation code on e-mail message link. */
	static final String PARAM_ACTIVATION_CODE = "ac";
	/** Command-line parameter - registration URL on e-mail message link. */
	static final String PARAM_REG_URL = "regurl";
	/** Command-line parameter - registration password on e-mail message link. */
	static final String PARAM_REG_PASSWORD = "regpwd";
	/** Command-line parameter - identifier for outstanding transaction notification. */
	static final String PARAM_ID = "id";
	/** Command-line parameter - serial number on notification. */
	static final String PARAM_SERIAL_NUMBER = "serialnum";
	/** Command-line parameter - txnid on notification. */
	static final String PARAM_TXNID = "txnid";
	/** Command-line parameter - identifier that the main menu should reactivate. */
	static final String PARAM_REACTIVATE = "reactivate";
	/** Name of the In-App help parameter for the context to use when returning help. */
	static final String PARAM_CONTEXT = "context";
	/** Name of the In-App help parameter for the unlockFlag to use when returning help. */
	static final String PARAM_UNLOCKFLAG = "unlockFlag";
	/** Name of the In-App help parameter for the mobile security authentication mode and context-sensitive help. */
	static final String PARAM_MOBILE_SECURITY_POLICY = "policy";
	/** The specific currently supported mobile security authentication mode and context-sensitive help. */
	static final String PARAM_MOBILE_SECURITY_POLICY_UNSECURED = "unsecured";
	/** Name of the command-line parameter and context-sensitive help for command execution. */
	static final String PARAM_CMD = "cmd";
	/** Value for the command-line parameter for the startup command. */
	static final String PARAM_CMD_STARTUP = "startup";
	/** Value for the command-line parameter for the transaction polling command. */
	static final String PARAM_CMD_POLL_TRANS = "poll";
	/** Name of the command-line parameter for the status. */
	static final String PARAM_STATUS = "status";

	static final int MAX_FACE_ATTEMPTS = 5;

	/** Maximum size of the name (in-memory and stored on the device). */
	static final int MAX_NAME_LENGTH = 20;

	/**
	 * Sets the display for the identity.
	 * 
	 * @param ui the UI area used to show the identity.
	 * @param id the identity to show.
	 * @param background true to set the background of the UI area to the identity background color.
	 * @param position the position for the identity.
	 */
	static void setListItem(ViewGroup ui, TokenIdentity id, boolean background, int position) {
		// Set the color
		if ( background && id.getColor() != null) {
			// Color.parseColor throws IllegalArgumentException for an unrecognised string. Only
			// null is guarded.
			ui.setBackgroundColor(Color.parseColor(id.getColor()));
		}
	
		// Lookup items
		TextView idname = (TextView)ui.findViewById(R.id.idname);
		ImageView idgraphic = (ImageView)ui.findViewById(R.id.idgraphic);
		
		// Choose graphic
		Drawable graphic;
		if (idgraphic == null) graphic = id.getSmallGraphic();
		else {
			// When the layout has an image view, the medium graphic is preferred and the small
			// graphic is the fallback.
			graphic = id.getMediumGraphic();
			if (graphic == null) graphic = id.getSmallGraphic();
		}
	
		// Display graphics, or name if no graphic found
		if (graphic != null && idgraphic != null) {
			idgraphic.setImageDrawable(graphic);
			idgraphic.setVisibility(ImageView.VISIBLE);
			// Exactly one of the two views carries the position label, for example
			// "identities_listitem_2" for position 2.
			idgraphic.setContentDescription("identities_listitem_" + position);
			idname.setVisibility(TextView.GONE);
		} else {
			idname.setText(id.getName());
			if (idgraphic != null) idgraphic.setVisibility(ImageView.GONE);
			idname.setVisibility(TextView.VISIBLE);
			idname.setContentDescription("identities_listitem_" + position);
		}
	}

	/**
	 * Sets the display for an identity in a transaction.
	 * 
	 * @param ui the UI area used to show the identity.
	 * @param id the identity to show.
	 * @param background true to set the background of the UI area to the identity background color.
	 */
	static void setTransactionHeader(ViewGroup ui, TokenIdentity id, boolean background, Context context) {
		// Set the color
		if ( background && id != null && id.getColor() != null) {
			ui.setBackgroundColor(Color.parseColor(id.getColor()));
		}
		
		// Lookup items
		TextView idName = (TextView)ui.findViewById(R.id.idname);
		ImageView idLogo = (ImageView)ui.findViewById(R.id.idlogo);

		// Choose graphic
		Drawable graphic = null;
		// Unlike setListItem, a null identity is accepted here and is shown with the "unknown"
		// label.
		if (id != null)
			graphic = id.getMediumGraphic();
		if (graphic == null && id != null)
			graphic = id.getSmallGraphic();

		// Display graphics, or name if no graphic found
		if (graphic != null) {
			idName.setVisibility(TextView.GONE);
			idLogo.setVisibility(ImageView.VISIBLE);
			idLogo.setImageDrawable(graphic);
		} else {
			String name;
			if (id == null)
				name = context.getString(R.string.unknown);
			else
				name = id.getName();
			
			idName.setText(name);
			idLogo.setVisibility(ImageView.GONE);
			idName.setVisibility(TextView.VISIBLE);
		}
	}


	/** Sets the identity header.*/
	static void setHeader(TextView text, ImageView image, boolean small, TokenIdentity id, boolean background) {
		// Set the color
		if ( background && text != null && id.getColor() != null) {
			// The background is coloured only when a text view is given. id is dereferenced
			// without a null check, so it must be non-null.
			text.setBackgroundColor(Color.parseColor(id.getColor()));
		}
		
		// Choose graphic
		Drawable graphic = id.getMediumGraphic();
		// small forces the small graphic even when a medium one exists.
		if (small || graphic == null) graphic = id.getSmallGraphic();

		// Display graphics, or name if no graphic found
		if (image != null && graphic != null) {
			image.setBackgroundResource(R.drawable.logopanel);
			image.setVisibility(ImageView.VISIBLE);
			image.setImageDrawable(graphic);
		} else if (image != null) {
			// INVISIBLE keeps the image's layout space, unlike GONE, and the transparent
			// background hides the logo panel.
			image.setBackgroundColor(0x00000000);
			image.setVisibility(ImageView.INVISIBLE);
		}
		if (text != null) {
			text.setText(id.getName());
		}
	}

	/** Name of the file to use for the debug log. */
	public static final String LOG_FILENAME = "igmobile.txt";
	/** The maximum size of the log file. */
	private static final long MAX_LOG_FILE_SIZE = 50 * 1024;
	/** The number of rolled over log files to keep. */
	private static final int MAX_BACKUP_SIZE = 1;
	/** Set to true when the application is running. */
	private static boolean m_pinRequired = true;

	/**
	 * Shows context-sensitive help.
	 * 
	 * @param act the activity showing help.
	 * @param context the context of the caller, or null if not in-context.
	 * @param returnCode the return code to use to allow the caller to detect
	 *                   when the help is dismissed.
	 */
	static void help(Activity act, String context, int returnCode) {
		// This uses the defaults of idle left enabled and no clearing of the stack.
		help(act, context, returnCode, false, false );
	}

	/**
	 * Shows context-sensitive help.
	 *
	 * @param activity
	 * 				   The activity showing help.
	 * @param context
	 * 				   The context of the caller, or null if not in-context.
	 * @param returnCode
	 * 				   The return code to use to allow the caller to detect when the help is dismissed.
	 * @param disableIdle
	 * 				   True to disable idle.
	 * @param clearTop
	 * 				   True to bring to top of the android stack.
	 */
	static void help(final Activity activity, String context, int returnCode, boolean disableIdle, boolean clearTop) {
		IGHelp.IGHelpEntry entry = null;

		// Both lookups share one try. If the context lookup throws, the default lookup is skipped
		// and the error dialog is shown.
		try {
			// Try and get the help entry for the context
			if (context != null) {
				entry = IGHelp.getInstance().getByContext(context);
			}
			// If none, get the default help
			if (entry == null) {
				entry = IGHelp.getInstance().get();
			}
		} catch (Exception e) {
			LogDelegate.logError(activity.getClass().getName(), activity.getString(R.string.nohelp), e);
		}

		// Show the help or error
		if (entry == null) {
			DialogUtils.error(activity, activity.getString(R.string.nohelp));
		} else {
			Intent intent = entry.getIntent(activity, disableIdle);
			// Tell the caller what context was used
			if (context != null) {
				// The extra is the boolean true, not the context string. It only signals that a
				// context was supplied.
				intent.putExtra(PARAM_CONTEXT, true);
			}
			if(clearTop){
				// setFlags replaces any flags that entry.getIntent set. CLEAR_TOP with SINGLE_TOP
				// reuses a help activity already on the stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			// The result code lets the caller detect the dismissal of help in onActivityResult.
			activity.startActivityForResult(intent, returnCode);
		}
	}

	/**
	 * Shows the reinit dialog.
	 *
	 * @param activity the activity causing the reinit
	 */
	static Dialog reinit(final Activity activity, final DialogInterface.OnClickListener callerListener) {

		// The reinit runs only for the positive button. The caller's listener is invoked for every
		// button, and after a positive click it runs before the confirmation dialog is dismissed.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case Dialog.BUTTON_POSITIVE:
					// Perform the reinit operation
					StorageManager.reinit();
					// Face data is kept in default shared preferences, so it is removed separately
					// from the storage reinit.
					removeFaceData(activity.getApplicationContext());
					// Show confirmation -- go to splash screen when it is dismissed
					DialogUtils.info(activity, activity.getString(R.string.completereinit), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The flag is set before starting, so the splash screen treats the
							// restart as a first entry.
							Splash.setFirstEntry(true);
							// CLEAR_TASK takes effect only together with NEW_TASK. Together they
							// discard the old task, so Back cannot return to screens from before
							// the reinit.
							activity.startActivity(new Intent(EntrustIdentityGuardMobile.class.getName()).setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TOP | 
									Intent.FLAG_ACTIVITY_CLEAR_TASK));
							activity.finish();
						}});
					break;
				}
				if (callerListener != null) callerListener.onClick(dialog, which);
			}
		};
		return DialogUtils.yesno(activity, activity.getString(R.string.confirmreinit), listener);
	}

	/** Format a date for display */
	static String formatDate(Date date) {
		// A new formatter is created on each call because SimpleDateFormat instances are not
		// thread-safe. The commas are quoted literals, h is the 12-hour hour and a is the locale's
		// AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd',' yyyy',' h:mm a", (Locale. getDefault()));
		return sdf.format(date);
	}

	/**
	 * Use the Android Navigation Support Library to navigate up from the
	 * supplied {@code activity}.
	 *
	 * @param activity the activity from which we want to navigate up
	 */
	static void navigateUp(Activity activity) {
		Intent upIntent = new Intent(activity, EntrustIdentityGuardMobile.class);
		// The "up" extra tells the main activity it was reached through Up navigation.
		upIntent.putExtra("up", true);
		// An activity that is the task root has nothing beneath it to navigate up to, so a fresh
		// back stack is built in that case too.
		if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
			Util.navigateUpNewStack(activity, upIntent);
		} else if (activity.isTaskRoot()) {
			Util.navigateUpNewStack(activity, upIntent);
		} else {
			NavUtils.navigateUpTo(activity, upIntent);
		}
	}

	/**
	 * Use the Android Navigation Support Library to navigate up to the supplied
	 * {@code intent} as a new back stack.
	 *
	 * @param activity the activity from which we want to navigate up
	 * @param upIntent the intent we want to use to navigate up
	 */
	private static void navigateUpNewStack(Activity activity, Intent upIntent){
		TaskStackBuilder builder = TaskStackBuilder.create(activity);
		builder.addNextIntent(upIntent);
		builder.startActivities();
	}

	/** Returns true if the application is running, false otherwise. */
	public static boolean isAppRunningAndPinRequired() {
		// The value starts as true until setAppRunningAndPinRequired changes it.
		return m_pinRequired;
	}

	/** Sets the application running state. */
	public static void setAppRunningAndPinRequired(boolean pin) {
		m_pinRequired = pin;
	}

	/**
	 * Enables the debugging logger for this application.
	 *
	 * @param useFileAppender true if the file appender should be enabled.
	 */
	public static void configureLogger(Context appContext, boolean useFileAppender) {
		final LogConfigurator logConfigurator = new LogConfigurator();
		// The log file goes in the app's external cache directory.
		logConfigurator.setFileName(appContext.getExternalCacheDir() + File.separator + LOG_FILENAME);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.DEBUG);
		// 50 * 1024 is 51,200 bytes. With one backup, the log takes at most about 100 KB on disk.
		logConfigurator.setMaxFileSize(MAX_LOG_FILE_SIZE);
		logConfigurator.setMaxBackupSize(MAX_BACKUP_SIZE);
		logConfigurator.setUseFileAppender(useFileAppender);
		try {
			// A configure failure is ignored, and the app continues without the configured
			// appenders.
			logConfigurator.configure();
		}
		catch (Exception e) { /* Nothing can be done */ }

		// The platform log level is set even when configure failed.
		PlatformDelegate.setLogLevel(PlatformDelegate.LOG_LEVEL_DEBUG);

	}

	/**
	 * Get the navigation drawer options for this application.
	 *
	 * @param context the application required
	 * @return an array of options for the menu
	 */
	public static String[] getNavDrawerOptions(Context context) {

		String[] temp = context.getResources().getStringArray(R.array.nav_drawer_items);
		String[] options;

		// Transaction history is hidden only when no identity has registered and there are no
		// transactions. If either holds, the full array is returned as is.
		if(!Identities.getInstance().getHasRegistered() && !TransactionManager.getInstance().hasTransactions()) {
			int count = 0;
			// The new array has room for all but one entry, so R.array.nav_drawer_items must
			// contain the transaction history label exactly once. With five entries, the result
			// holds the other four in their original order.
			options = new String[temp.length - 1];
			for (int i = 0; i < temp.length; i++) {
				// Entries are matched by their displayed text, so the array item and
				// R.string.transactionhistory must read the same in every locale.
				if(!temp[i].equals(context.getString(R.string.transactionhistory))){
					options[count] = temp[i];
					count++;
				}
			}
		}else{
			options = temp;
		}

		return options;
	}

	/**
	 * Parse an android color string such as #FFFFFF
	 * @param colorString the color string to parse, may be null.
	 * @return the parsed color, or 0 if the string is null.
	 */
	public static int toAndroidColor(String colorString) {
		// Null gives 0, which is a fully transparent color. A non-null string that cannot be
		// parsed still throws from Color.parseColor.
		int result=0;
		if(colorString!=null)
			result=Color.parseColor(colorString);
		else
			PlatformDelegate.logError("ParseColor", "Color is null");

		return result;
	}

	/**
	 * Get the relevent string display string for the flag yes or no.
	 *
	 * @param yes true if Yes, false if No.
	 * @return the relevant resource ID for the string
	 */
	public static int getYesOrNo(boolean yes){
		return yes ? R.string.yes : R.string.no;
	}

	/**
	 * Set the relevant string display string for the flag yes or no.
	 *
	 * @param view the view to set the text on.
	 * @param yes true if Yes, false if No.
	 */
	public static void setYesOrNo(View view, boolean yes){
		// Null is rejected before the type check, so callers see a NullPointerException naming
		// "view".
		if(view==null){
			throw new NullPointerException("view");
		}
		if(!(view instanceof TextView)){
			throw new IllegalArgumentException("view is not a " + TextView.class.getName());
		}

		((TextView)view).setText(yes ? R.string.yes : R.string.no);
	}

	/**
	 * Sets a relevant icon for a view, if this is in the arabic language the icon is placed on the left,
	 * otherwise on the right.
	 *
	 * @param view the view to set the text on.
	 * @param iconRes the resource ID for the icon
	 */
	public static void setCompoundDrawablesWithIntrinsicBoundsByLang(View view, int iconRes){
		if(view==null){
			throw new NullPointerException("view");
		}
		if(!(view instanceof TextView)){
			throw new IllegalArgumentException("view is not a " + TextView.class.getName());
		}

		TextView textView = ((TextView)view);

		// Only the language code "ar" places the icon on the left. All other languages, whatever
		// their direction, get it on the right. A 0 leaves a slot without a drawable.
		if(Locale.getDefault().getLanguage().equals("ar")){
			textView.setCompoundDrawablesWithIntrinsicBounds(iconRes,0,0,0);
		}else{
			textView.setCompoundDrawablesWithIntrinsicBounds(0,0,iconRes,0);
		}
	}

	/**
	 * Get whether the device has network access.
	 * @param context the activity necessary for required information
	 * @return true if there is network access, false otherwise.
	 */
	public static boolean hasNetworkAccess(Context context){
		boolean hasAccess = true;
		ConnectivityManager cmgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only mobile, Wi-Fi and WiMAX networks count, so a device connected only through another
		// type reports no access. Null entries are skipped.
		NetworkInfo[] nis = cmgr.getAllNetworkInfo();
		// examine all networks to see if any of the known ones have access
		for(int i = 0; i < nis.length; i++) {
			if(nis[i] != null && (nis[i].getType() == ConnectivityManager.TYPE_MOBILE || nis[i].getType() == ConnectivityManager.TYPE_WIFI || nis[i].getType() == ConnectivityManager.TYPE_WIMAX) ) {
				// A network counts only when it is both available and connected.
				if(nis[i].isAvailable() && nis[i].isConnected()) {
					return true;
				}
			}
		}
		hasAccess = false;
		return hasAccess;
	}

	/**
	 * Hide the soft keyboard if visible on the supplied activity.
	 *
	 * @param activity the activity to hide the keyboard.
	 */
	public static void hideKeyboard(Activity activity){
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();

		// With nothing focused, a new unattached View is used. Its window token is null.
		if(view == null)
			view = new View(activity);

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Returns the encoded user facial structure from preference.
	 *
	 * @return the encoded user facial structure as a base
	 *          64 encoded string.
	 */
	public static String getUserFacialStructure(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no structure has been stored or after it was removed.
		return prefs.getString("pref_user_facial_structure", null);
	}

	/**
	 * Sets the encoded user facial structure to preferences.
	 *
	 * @param userStructure
	 * 				the encoded user facial structure.
	 */
	public static void setUserFacialStructure(byte[] userStructure, Context context) {
		// A null structure stores null, which SharedPreferences treats as removing the key.
		String byteData = null;
		if (userStructure != null) {
			// Base64.DEFAULT wraps lines and adds a trailing newline, so the reader must decode
			// with compatible flags.
			byteData = Base64.encodeToString(userStructure, Base64.DEFAULT);
		}
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putString("pref_user_facial_structure", byteData);
		// apply writes to disk asynchronously. Reads in this process see the new value at once.
		prefs.apply();
	}

	/**
	 * Returns the number of times the face authentication has failed.
	 *
	 * @param context
	 * 				  Android application context.
	 * @return
	 * 				  The number of times the face authentication has failed.
	 */
	public static int getFaceAttemptCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent key reads as 0, so clearing the count resets it to zero.
		return prefs.getInt("pref_face_attempts", 0);
	}

	/**
	 * Sets the number of times the face authentication has failed.
	 *
	 * @param attempt
	 * 				  The number of times the face authentication has failed.
	 * @param context
	 * 				  Android application context.
	 */
	public static void setFaceAttemptCount(int attempt, Context context) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putInt("pref_face_attempts", attempt);
		prefs.apply();
	}

	/**
	 * Removes the stored count of failed face authentication attempts.
	 *
	 * @param context
	 * 					Android application context.
	 */
	public static void clearFaceAttempts(Context context) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.remove("pref_face_attempts");
		prefs.apply();
	}

	/**
	 * Removes all user created face preferences.
	 *
	 * @param context
	 * 					Android application context.
	 */
	public static void removeFaceData(Context context) {
		// The count and the structure are removed in two separate edits, so the two removals are
		// not atomic.
		clearFaceAttempts(context);
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.remove("pref_user_facial_structure");
		prefs.apply();
	}

	/**
	 * An asynchronous task that sends the transaction response to the server
	 *
	 */
	static class OnlineTransactionResponse extends StoppableAsyncTask<Void, Void, Boolean> {
		private static final String LOG_COMPONENT = OnlineTransactionResponse.class.getName();

		private Context mContext;
		private TokenIdentity mIdentity;
		private Transaction mTransaction;
		private String mResponse;

		/**
		 * Creates the task.
		 *
		 * @param context
		 *        the context used for the progress dialog and the connection.
		 *
		 * @param identity
		 *        the identity which generated the response.
		 *
		 * @param transaction
		 *        the transaction to authenticate.
		 *
		 * @param response
		 *        the response to the transaction.
		 */
		OnlineTransactionResponse(Context context, TokenIdentity identity, Transaction transaction, String response) {
			mContext = context;
			mIdentity = identity;
			mTransaction = transaction;
			mResponse = response;
			// The transaction is dereferenced here, so it must be non-null.
			LogDelegate.logInfo(LOG_COMPONENT, "Response: <redacted>");
			LogDelegate.logInfo(LOG_COMPONENT, "Transaction summary: " + transaction.getSummary());
			LogDelegate.logInfo(LOG_COMPONENT, "Transaction response: " + TransactionManager.getRedactedTransactionIdForLogging(transaction.getTransactionId()));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// authenticate the transaction
			try {
				// Every failure, network or server, collapses to false. completeOnlineTransaction
				// cannot tell a rejected response from a connection error.
				TransactionProvider tp = new TransactionProvider(mIdentity.getTransactionURL());
				tp.setContext(mContext);
				return tp.authenticateTransaction(PlatformDelegate.getCommCallback(),
						mIdentity.getBaseIdentity(), mTransaction, mResponse);
			} catch (Exception e) {
				LogDelegate.logError(LOG_COMPONENT, "Error authenticating transaction.", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Nothing runs after cancellation. The progress dialog is stopped before the callback,
			// so the callback may show its own dialog.
			if (!isCancelled()) {
				stopDialog();
				completeOnlineTransaction(result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled()) {
				createDialog(mContext, mContext.getString(R.string.responding));
			}
		}

		/**
		 * Called when the response has been transmitted to the server.
		 *
		 * @param success
		 *        whether or not the response was correct.
		 */
		protected void completeOnlineTransaction(Boolean success) {
		}
	}

	/**
	 * Registers a new identity with a registration password. It yields the identity, or null
	 * together with an error code.
	 */
	static class CreateRegisterId extends StoppableAsyncTask<Void, Void, Identity> {
		private static final String LOG_COMPONENT = CreateRegisterId.class.getName();
		private int mErrorCode=0;

		private Context mContext;
		private String mRegPassword;
		private String mSerialNumber;
		private IGConfig mConfig;
		private String mDeviceId;

		/**
		 * Creates the task.
		 *
		 * @param context the context used for the progress dialog and the connection.
		 * @param regPwd the registration password for the back-end registration authentication.
		 * @param serialNum the serial number for the identity used for UI display only.
		 * @param config the configuration for this registration containing the transaction URL.
		 * @param deviceId the device identifier, or null to use "0".
		 */
		CreateRegisterId(Context context, String regPwd, String serialNum, IGConfig config, String deviceId) {
			mContext = context;
			mRegPassword = regPwd;
			mSerialNumber = serialNum;
			mConfig = config;
			mDeviceId = deviceId;
		}

		@Override
		protected Identity doInBackground(Void... params) {
			try {
				boolean supportsNotification = PreferencesManager.getInstance(mContext).getNotificationsPreference();
				// A missing device identifier is sent to the server as "0".
				if (mDeviceId == null) {
					mDeviceId = "0";
				}
				TransactionProvider tp = new TransactionProvider(mConfig.getTransactionURL());
				tp.setContext(mContext);
				Identity identity = tp.createIdentityUsingRegPassword(PlatformDelegate.getCommCallback(),
						mRegPassword, mSerialNumber, mDeviceId, supportsNotification, true, true, true);

				// The license is polled only while the face recognition preference is on. A poll
				// failure falls into the catches below and fails the registration.
				if (PreferencesManager.getInstance(mContext).getFaceRecognitionPreference()) {
					setIdentityZaldedorLicenseFlag(tp.pollIdentitiesForZaldedorLicense(
							PlatformDelegate.getCommCallback(), identity.getSerialNumber()),
							identity, "RegisterIdTask: ");
				}
				return identity;
			}
			catch ( NoNetworkAvailableException e ) {
				LogDelegate.logError(LOG_COMPONENT, "RegisterIdTask: ", e);
				mErrorCode = 1;
			}
			catch ( ActivationCodeExpiredException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Could not register identity", e);
				mErrorCode = 8;
			}
			catch ( ServerSSLException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Could not register identity", e);
				mErrorCode = 2;
			}
			catch ( ConnectionFailedException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Could not register identity", e);
				mErrorCode = 3;
			}
			catch ( TrustedEnvironmentNotSupportedException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Could not register identity", e);

				//Print the reason in the logs:
				LogDelegate.logError(LOG_COMPONENT, "Could not register identity. Reason: " + e.getReason());

				// Map the reason code to the error code
				switch(e.getReasonCode()) {
					case 1:
						mErrorCode = 12;
						break;
					case 2:
						mErrorCode= 13;
						break;
					case 3:
						mErrorCode=14;
						break;
					case 4:
						mErrorCode=15;
						break;
					case 5:
						mErrorCode=16;
						break;
					case 6:
						mErrorCode=10;
						break;
					default:
						mErrorCode=11;
						break;
				}
			}
			catch ( IdentityGuardMobileException e ) {
				String message = e.getMessage();
				LogDelegate.logError(LOG_COMPONENT, "Error registering the identity: [message=" + message + "]");
				// Messages are compared without regard to case. "UNAUTHORIZED" gives 4,
				// "UnsecuredDevice" gives 9, and anything else gives 6.
				if ( message.equalsIgnoreCase("UNAUTHORIZED") ) {
					mErrorCode = 4;
				}
				else if(message.equalsIgnoreCase("UnsecuredDevice")){
					mErrorCode = 9;
				}
				else {
					mErrorCode = 6;
				}
			}
			catch(Exception e) {
				LogDelegate.logError(LOG_COMPONENT, "Could not register identity: " + e.getMessage(), e);
				mErrorCode = 6;
			}
			// A null return means failure, and mErrorCode then names the cause. It stays 0 on
			// success.
			return null;
		}

		@Override
		protected void onPostExecute(Identity result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				stopDialog();
				completeOnlineRegister(result,mErrorCode);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled()) {
				createDialog(mContext, mContext.getString(R.string.registering));
			}
		}

		/**
		 * Called when the registration is complete.
		 *
		 * @param id the identity that was created or null if not successful.
		 * @param errorCode the error code if not successful.
		 */
		protected void completeOnlineRegister(Identity id, int errorCode) {
		}
	}

	/**
	 * An asynchronous task that performs a registration which provides feedback to the
	 * user through modal dialogs. The registration status is stored on the identity.
	 *
	 */
	static class RegisterIdTask extends StoppableAsyncTask<Void, Void, Void> {
		private static final String LOG_COMPONENT = RegisterIdTask.class.getName();

		private Context mContext;
		protected TokenIdentity mId;

		/**
		 * Creates the task.
		 *
		 * @param context
		 *        the context used for the progress dialog.
		 *
		 * @param id
		 *        the ID to register.
		 */
		RegisterIdTask(Context context, TokenIdentity id) {
			mContext = context;
			mId = id;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				boolean supportsNotification = PreferencesManager.getInstance(mContext).getNotificationsPreference();
				TransactionProvider tp = new TransactionProvider(mId.getTransactionURL());
				boolean success = tp.register(PlatformDelegate.getCommCallback(),
						mId.getBaseIdentity().getDeviceId(), supportsNotification, true, true, true,
						mId.getBaseIdentity());
				if (success) {
					mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_OK);
					if (PreferencesManager.getInstance(mContext).getFaceRecognitionPreference()) {
						setIdentityZaldedorLicenseFlag(tp.pollIdentitiesForZaldedorLicense(
								PlatformDelegate.getCommCallback(), mId.getBaseIdentity().getSerialNumber()),
								mId.getBaseIdentity(), LOG_COMPONENT);
					}
					// If this save throws, the generic catch below overwrites the status with 6,
					// even though the server accepted the registration.
					Identities.getInstance().save();
				}
				else {
					// A false result from register is recorded with status 4, the same value used
					// for an unauthorized message.
					mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_UNAUTHORIZED);
					Identities.getInstance().save();
				}		
			}
			catch ( NoNetworkAvailableException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error registering id", e);
				mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_NO_NETWORK);
				// Save failures in the error paths are ignored, so the status may then exist only
				// in memory.
				try { Identities.getInstance().save(); } catch(Exception ex) {}
			}
			catch ( ActivationCodeExpiredException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error registering id", e);
				mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_ACTIVATION_CODE_EXPIRED);
				try { Identities.getInstance().save(); } catch(Exception ex) {}
			}
			catch ( ServerSSLException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error registering id", e);
				mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_SSL_FAILURE);
				try { Identities.getInstance().save(); } catch(Exception ex) {}
			}
			catch ( ConnectionFailedException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error registering id", e);
				mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_CONNECT_FAILURE);
				try { Identities.getInstance().save(); } catch(Exception ex) {}
			}			
			catch ( IdentityGuardMobileException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error registering id", e);
				// These message checks are exact and case-sensitive, and they match different
				// texts than CreateRegisterId does, although they map to the same codes 4, 9 and
				// 6.
				if ( e.getMessage().equals("Unauthorized.") ) {
					mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_UNAUTHORIZED);
				}
				else if(e.getMessage().equals("Unsecured")){
					mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_UNSECURED_DEVICE);
				}
				else {
					mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_ERROR);	
				}
				try { Identities.getInstance().save(); } catch(Exception ex) {}
			}			
			catch(Exception e) {
				LogDelegate.logError(LOG_COMPONENT, "Error registering id", e);
				mId.setTransactionRegistrationStatus(TokenIdentity.REGSTATUS_ERROR);
				try { Identities.getInstance().save(); } catch(Exception ex) {}
			}
			LogDelegate.logInfo(LOG_COMPONENT, "Reg status is:" + mId.getTransactionRegistrationStatus());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				stopDialog();
				completeRegister(mId);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled()) {
				createDialog(mContext, mContext.getString(R.string.registering));
			}
		}

		/**
		 * Called when the registration is complete.
		 *
		 * @param id the ID used to make the request.
		 */
		protected void completeRegister(TokenIdentity id) {
		}
	}


	/**
	 * An asynchronous task that polls all activated identities for a ZaldeDor license.
	 *
	 */
	static class PollZaldedorLicenseTask extends StoppableAsyncTask<Void, Void, Boolean> {
		private static final String LOG_COMPONENT = PollZaldedorLicenseTask.class.getName();

		private Context mContext;

		/**
		 * Creates the task.
		 *
		 * @param context the context used for the progress dialog and the connection.
		 */
		PollZaldedorLicenseTask(Context context) {
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				LogDelegate.logDebug(LOG_COMPONENT, "Polling all identities for ZaldeDor license.");
				boolean zaldedorLicenseAvailable = false;

				// Group the serial numbers by transaction URL
				Map<String, List<String>> urlIdentityMap = new HashMap<String, List<String>>();
				// Serial numbers are grouped by transaction URL so each server gets one request.
				// For example, three identities where two share URL A give two requests, and A's
				// request carries "S1,S2".
				for (TokenIdentity id : Identities.getInstance().values()) {
					// Consider only those that are activated, allowed for use, and whose transaction URL is not null
					if (id.getTransactionURL() != null && id.getIsActivated() &&
							id.getBaseIdentity().isActivationOrUsageAllowed()) {
						addToMap(urlIdentityMap, id.getTransactionURL(), id.getBaseIdentity().getSerialNumber());
					}
				}

				for (Map.Entry<String, List<String>> entry : urlIdentityMap.entrySet()) {
					TransactionProvider tp = new TransactionProvider(entry.getKey());
					try {
						tp.setContext(mContext);
						Map<String, Boolean> result =
								tp.pollIdentitiesForZaldedorLicense(PlatformDelegate.getCommCallback(),
										convertListToCommaDelimitedString(entry.getValue()));
						// Any single true in any server's response makes the task report success.
						// A null or empty map leaves the flag unchanged.
						if (result != null && !result.isEmpty() && result.containsValue(true)) {
							zaldedorLicenseAvailable = true;
						}
						processZaldeDorLicenseResponses(result);
					} catch (Exception e) {
						LogDelegate.logError(LOG_COMPONENT, "Failed to set context" + e.getMessage());
						// The first server that throws ends the whole poll with false, even if an
						// earlier server reported a license. Flags from servers already processed
						// stay saved.
						return false;
					}
				}
				return zaldedorLicenseAvailable;
			}
			catch(Exception e) {
				LogDelegate.logError(LOG_COMPONENT, "Error authenticating transaction.", e);
				return false;
			}
		}


		private void addToMap(Map<String, List<String>> map, String key, String value) {
			if (!map.containsKey(key)) {
				map.put(key, new ArrayList<String>());
			}

			List<String> list = map.get(key);
			list.add(value);
		}

		private String convertListToCommaDelimitedString(List<String> list) {
			// The list is never empty, because a key is added only together with its first value.
			// ["S1","S2"] becomes "S1,S2", and a single element is sent as is.
			if (list.size() > 1) {
				return TextUtils.join(",", list);
			}
			else {
				return list.get(0);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				stopDialog();
				completeZaldedorLicenseCheck(result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled()) {
				createDialog(mContext, mContext.getString(R.string.zaldedor_licese_progress));
			}
		}

		/**
		 * Called when the license check is complete.
		 *
		 * @param success true if a ZaldeDor license is available for any identity.
		 */
		protected void completeZaldedorLicenseCheck(Boolean success) {
		}
	}

	/**
	 * Sets the ZaldeDor license flag on each identity found in the response map
	 * and saves the identities.
	 * @param processZaldeDorLicenseResponses
	 *        the serial number to license flag map.
	 */
	private static void processZaldeDorLicenseResponses(Map<String, Boolean> processZaldeDorLicenseResponses) {
		if (processZaldeDorLicenseResponses != null && !processZaldeDorLicenseResponses.isEmpty()) {
			for (Map.Entry<String, Boolean> result : processZaldeDorLicenseResponses.entrySet()) {
				// Every serial number in the response must match a stored identity, because the
				// lookup result is dereferenced directly.
				TokenIdentity identity = Identities.getInstance().getBySerialNumber(result.getKey());
				identity.getBaseIdentity().setFaceLicenseAvailable(result.getValue());
			}
			// Identities are saved once, after all flags are set, and only when the map had
			// entries.
			Identities.getInstance().saveNoThrow("PollZaldedorLicenseTask");
		}
	}

	/**
	 * Sets the ZaldeDor license flag from the response map on the specified identity instance.
	 * @param processZaldeDorLicenseResponses
	 *        the serial number to license flag map.
	 */
	private static void setIdentityZaldedorLicenseFlag(Map<String, Boolean> processZaldeDorLicenseResponses,
													  Identity identity, String from) {
		// A response is applied only when it holds exactly one entry. Its serial number key is not
		// compared with the identity, only its value is used.
		if (processZaldeDorLicenseResponses != null && !processZaldeDorLicenseResponses.isEmpty()
				&& processZaldeDorLicenseResponses.size() == 1) {
			for (Map.Entry<String, Boolean> result : processZaldeDorLicenseResponses.entrySet()) {
				identity.setFaceLicenseAvailable(result.getValue());
			}
			Identities.getInstance().saveNoThrow(from);
		}
	}


	/**
	 * An asynchronous task that loads the configuration data from the network.
	 * This downloads the configuration to the application. This class handles
	 * all failure conditions.
	 * 
	 */
	abstract static class LoadConfigTask extends StoppableAsyncTask<URL, Void, Integer> {
		private static final String LOG_COMPONENT = LoadConfigTask.class.getName();

		/** Status of OK (successful completion). */
		private static final int STATUS_OK = 0;
		/** Status of no network failure. */
		private static final int STATUS_NO_NETWORK_FAILURE = 1;
		/** Status of connection failure. */
		private static final int STATUS_CONNECT_FAILURE = 2;
		/** Status of SSL failure. */
		private static final int STATUS_SSL_FAILURE = 3;
		/** Status of HTTP failure. */
		private static final int STATUS_HTTP_FAILURE = 4;
		/** Status of content failure. */
		private static final int STATUS_CONTENT_FAILURE = 5;
		/** Status of Image load failure */
		private static final int STATUS_IMAGE_LOAD_FAILURE = 6;

		private IGConfig mConfig;

		private Activity mActivity;
		private URL mURL;
		private Dialog mDialog;
		private ReturnFocusListener mReturnFocus;
		private DialogInterface.OnClickListener mDialogListener;

		/**
		 * Constructs a new instance of a loading task.
		 *
		 * @param activity the activity that the config is being loaded in
		 * @param rfl return focus to the view when the dialog's ok button is clicked
		 */
		LoadConfigTask(Activity activity, ReturnFocusListener rfl) {
			mActivity = activity;
			mReturnFocus = rfl;
			// Pressing the button clears mDialog, so stop() and later errors do not dismiss a
			// dialog that is already gone.
			mDialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mReturnFocus != null) mReturnFocus.onClick(dialog, which);
					mDialog = null;
				}
			};
		}

		@Override
		protected Integer doInBackground(URL... params) {
			// Only the first URL is used, so execute must be given at least one.
			mURL = params[0];
			Integer returnval;
			// Try and load the configuration data.
			try {
				mConfig = IGConfig.load(mActivity, mURL);
				returnval = STATUS_OK;
			}
			catch ( IGConfig.NoNetworkException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error loading config data.", e);
				returnval = STATUS_NO_NETWORK_FAILURE;
			}
			catch ( IGConfig.CannotLoadGraphicsException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error loading config data.", e);
				returnval = STATUS_IMAGE_LOAD_FAILURE;
			}
			catch ( IGConfig.ConnectException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error loading config data.", e);
				returnval = STATUS_CONNECT_FAILURE;
			}
			catch ( IGConfig.SSLConfigException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error loading config data.", e);
				returnval = STATUS_SSL_FAILURE;
			}
			catch ( IGConfig.HTTPException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error loading config data.", e);
				returnval = STATUS_HTTP_FAILURE;
			}
			catch ( IGConfig.ContentException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error loading config data.", e);
				returnval = STATUS_CONTENT_FAILURE;
			}
			catch ( IGConfig.IGConfigException e ) {
				LogDelegate.logError(LOG_COMPONENT, "Error loading config data.", e);
				returnval = STATUS_CONTENT_FAILURE;
			}
			return returnval;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// If allowed to complete (e.g. activity still active)
			if (!isCancelled()) {
				// Hide the dialog, process the config data, and show the results
				// for any error
				stopDialog();
				if (result == STATUS_OK) {
					processConfig(mURL, mConfig);
				}
				else {
					// On every failure the subclass is told with a null config before any error
					// dialog appears.
					processConfig(mURL, null);
					Integer errorCode;
					if (result == STATUS_NO_NETWORK_FAILURE) {
						// If in offline activation mode, don't show this error
						if (mActivity instanceof OfflineActivation) errorCode = null;
						else errorCode = R.string.configload_no_network_error;
					}
					else if (result == STATUS_CONNECT_FAILURE) {
						errorCode = R.string.configload_connect_error;
					}
					else if (result == STATUS_HTTP_FAILURE) {
						errorCode = R.string.configload_http_error;
					}
					else if (result == STATUS_CONTENT_FAILURE) {
						errorCode = R.string.configload_content_error;
					}
					else if (result == STATUS_IMAGE_LOAD_FAILURE) {
						errorCode = R.string.config_error_no_Image;
					}
					else if (result == STATUS_SSL_FAILURE) {
						errorCode = R.string.provider_address_ssl_error;
					}
					else {
						errorCode = R.string.provider_address_generic_error;
					}
					// Any earlier error dialog is dismissed first, so at most one is shown.
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					if (errorCode != null) {
						mDialog = DialogUtils.error(mActivity, mActivity.getString(errorCode), mDialogListener);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Show the progress window
			if (!isCancelled()) {
				createDialog(mActivity, mActivity.getString(R.string.loading));
			}
		}

		@Override
		void stop() {
			super.stop();
			// stop also dismisses a visible error dialog. A failure while dismissing it, for
			// example when its window is gone, is ignored.
			if (mDialog != null && mDialog.isShowing()) {
				try { mDialog.dismiss(); } catch(Exception e) {}
				mDialog = null;
			}
		}

		/**
		 * Called to let the subclass set up its internal data structures for
		 * new state.
		 * 
		 * @param url the URL used to set the new config.
		 * 
		 * @param requestConfig if non-null, this is the new config object
		 * 					    being used.  If null, the user requested a
		 * 					    new config but this process failed in some
		 * 					    way.
		 */
		protected abstract void processConfig(URL url, IGConfig requestConfig);
	}

	/**
	 * A listener which focuses on an arbitrary view when invoked
	 * 
	 */
	static class ReturnFocusListener implements DialogInterface.OnClickListener {

		private View mTarget = null;

		/**
		 * Creates a new instance of the listener.
		 * 
		 * @param target the view to focus when the listener is invoked.
		 */
		public ReturnFocusListener(View target) {
			mTarget = target;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The target passed to the constructor must be non-null, because it is dereferenced
			// here.
			mTarget.requestFocus();
		}

	}
}
