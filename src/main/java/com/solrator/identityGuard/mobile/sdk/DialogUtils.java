package com.solrator.identityGuard.mobile.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A utility class to handle basic dialog boxes.
 * 
 */
public class DialogUtils {
	// Specified YES text for the dialog box. -1 if unspecified.
	private static int yesTextResource = -1;
	// Specified NO text for the dialog box. -1 if unspecified.
	private static int noTextResource = -1;
	// Specified OK text for the dialog box. -1 if unspecified.
	private static int okTextResource = -1;
	// Specified ERROR title for the dialog box. -1 if unspecified.
	private static int errorTitleResource = -1;
	// Specified INFO title for the dialog box. -1 if unspecified.
	private static int infoTitleResource = -1;
	// Specified CONFIRM title for the dialog box. -1 if unspecified.
	private static int confirmTitleResource = -1;
	// Shared listener that does not finish the activity.
	public static final DialogInterface.OnClickListener ONCLICK_NO_FINISH = new NoFinishOnClickListener();

	/**
	 * Pops up a dialog box of the given type tied to an activity.
	 * 
	 * @param activity
	 *            The activity the dialog will be tied to.
	 * @param type
	 *            2 for an error dialog, any other value for an info dialog.
	 * @param title
	 *            A custom title for the window. May be null.
	 * @param message
	 *            A message to be displayed in the window.
	 * @param listener
	 *            The listener used to back the buttons.
	 * @return The instance of the alert dialog box, or null if the activity is missing or finishing.
	 */
	private static Dialog showDialog(Activity activity, int type, String title,
			String message, DialogInterface.OnClickListener listener) {
		// Type 2 selects the alert icon and error title; every other value, including the 1 used
		// by info(), falls to the info icon and title.
		int icon = android.R.drawable.ic_dialog_info;
		int titleResource = infoTitleResource;

		switch (type) {
		case 2: // error
			icon = android.R.drawable.ic_dialog_alert;
			titleResource = errorTitleResource;
			break;

		default:
			icon = android.R.drawable.ic_dialog_info;
			titleResource = infoTitleResource;
			break;
		}

		// An explicit title wins; the configured title resource is loaded only when title is null,
		// so that resource must have been set beforehand.
		String displayTitle = title;
		if (displayTitle == null && activity != null) {
			displayTitle = activity.getString(titleResource);
		}

		// A missing or finishing activity yields null instead of a dialog, so callers must accept
		// a null return.
		if (activity == null || activity.isFinishing()) {
			return null;
		} else {
			// Not cancelable, so the back key does not dismiss it; the single button, labelled
			// from okTextResource, is the only way to close it.
			return new AlertDialog.Builder(activity).setMessage(message)
					.setTitle(displayTitle).setIcon(icon)
					.setPositiveButton(okTextResource, listener)
					.setCancelable(false).show();
		}
	}

	/**
	 * Pops up a dialog box of the given type tied to a context.
	 * 
	 * @param context
	 *            The context the dialog will be tied to.
	 * @param type
	 *            2 for an error dialog, any other value for an info dialog.
	 * @param title
	 *            A custom title for the window. May be null.
	 * @param message
	 *            A message to be displayed in the window.
	 * @param listener
	 *            The listener used to back the buttons.
	 * @return The instance of the alert dialog box.
	 */
	private static Dialog showDialog(Context context, int type, String title,
			String message, DialogInterface.OnClickListener listener) {
		
		// Unlike the Activity overload, this one has no finishing check; it always builds and
		// shows the dialog.
		int icon = android.R.drawable.ic_dialog_info;
		int titleResource = infoTitleResource;

		switch (type) {
		case 2: // error
			icon = android.R.drawable.ic_dialog_alert;
			titleResource = errorTitleResource;
			break;

		default:
			icon = android.R.drawable.ic_dialog_info;
			titleResource = infoTitleResource;
			break;
		}

		String displayTitle = title;
		if (displayTitle == null && context != null) {
			displayTitle = context.getString(titleResource);
		}

		return new AlertDialog.Builder(context).setMessage(message).setTitle(displayTitle).setIcon(icon).setPositiveButton(okTextResource, listener).setCancelable(false).show();
	}

	/**
	 * Opens an error dialog box and on close, closes the activity.
	 * 
	 * @param activity
	 *            Activity to close after the dialog has been closed.
	 * @param message
	 *            The message to display.
	 * @return The error dialog box generated.
	 */
	public static Dialog error(Activity activity, String message) {
		// The finishing listener is created before showDialog runs, so a null activity throws
		// NullPointerException here rather than returning null.
		return showDialog(activity, 2, null, message, getOnClickWithFinish(activity));
	}

	/**
	 * Opens an error dialog box with a message, and the specified event
	 * listener, tied to the activity.
	 * 
	 * @param activity
	 *            The activity tied to the message
	 * @param message
	 *            The message to display
	 * @param event
	 *            The event listener to back the button.
	 * @return The generated dialog box.
	 */
	public static Dialog error(Activity activity, String message, DialogInterface.OnClickListener event) {
		// With a caller-supplied listener, a null or finishing activity returns null instead.
		return showDialog(activity, 2, null, message, event);
	}
	
	/**
	 * Opens an error dialog box that doesn't close an activity.
	 * 
	 * @param context
	 *            The context the dialog is tied to.
	 * @param message
	 *            The message to display.
	 * @return The error dialog box generated.
	 */
	public static Dialog error(Context context, String message) {
		// Uses the shared no-finish listener.
		return showDialog(context, 2, null, message, getOnClickNoFinish());
	}

	/**
	 * Opens an error dialog box with a message, and the specified event
	 * listener, tied to the context.
	 * 
	 * @param context
	 *            The context tied to the message
	 * @param message
	 *            The message to display
	 * @param event
	 *            The event listener to back the button.
	 * @return The generated dialog box.
	 */
	public static Dialog error(Context context, String message, DialogInterface.OnClickListener event) {
		return showDialog(context, 2, null, message, event);
	}

	/**
	 * Opens an error dialog box that doesn't close an activity, and has a custom title.
	 * 
	 * @param context
	 *            The context the dialog is tied to.
	 * @param title 
	 * 			  A custom title for the window. May be null.
	 * @param message
	 *            The message to display.
	 * @return The error dialog box generated.
	 */
	public static Dialog error(Context context, String title, String message) {
		return showDialog(context, 2, title, message, getOnClickNoFinish());
	}

	/**
	 * Opens an error dialog box with a message, and the specified event
	 * listener, tied to the context.
	 * 
	 * @param context
	 *            The context tied to the message
	 * @param title 
	 * 			  A custom title for the window. May be null.
	 * @param message
	 *            The message to display
	 * @param event
	 *            The event listener to back the button.
	 * @return The generated dialog box.
	 */
	public static Dialog error(Context context, String title, String message, DialogInterface.OnClickListener event) {
		return showDialog(context, 2, title, message, event);
	}

	/**
	 * Returns the shared event listener that does not finish the activity.
	 * 
	 * @return The event listener.
	 */
	public static DialogInterface.OnClickListener getOnClickNoFinish() {
		// Always the same instance, so callers may compare against it.
		return ONCLICK_NO_FINISH;
	}

	/**
	 * Creates a dialog listener tied to a specific activity, which closes it
	 * once invoked.
	 * 
	 * @param activity
	 *            The activity tied to the alert dialog box.
	 * @return The generated event listener.
	 */
	public static DialogInterface.OnClickListener getOnClickWithFinish(final Activity activity) {
		// A null activity fails here, when the listener is created, not when the button is
		// clicked.
		if (activity == null)
			throw new NullPointerException("activity");

		return new FinishActivityOnClickListener(activity);
	}

	/**
	 * Gets the specified resource id referring to the string "NO" in the dialog
	 * box, or -1 if unspecified.
	 */
	public static int getTextResourceNo() {
		return noTextResource;
	}

	/**
	 * Get the specified resource id referring to the string "OK" in the dialog
	 * box, or -1 if unspecified.
	 */
	public static int getTextResourceOk() {
		return okTextResource;
	}

	/**
	 * Get the specified resource id referring to the string "YES" in the dialog
	 * box, or -1 if unspecified.
	 */
	public static int getTextResourceYes() {
		return yesTextResource;
	}

	/**
	 * Gets the specified android resource id referring to the CONFIRM title in
	 * the dialog box, or -1 if unspecified.
	 */
	public static int getTitleResourceConfirm() {
		return confirmTitleResource;
	}

	/**
	 * Gets the specified android resource id referring to the ERROR title in
	 * the dialog box, or -1 if unspecified.
	 */
	public static int getTitleResourceError() {
		return errorTitleResource;
	}

	/**
	 * Gets the specified android resource id referring to the INFO title in the
	 * dialog box, or -1 if unspecified.
	 */
	public static int getTitleResourceInfo() {
		return infoTitleResource;
	}

	/**
	 * Creates an dialog box with an informative message, and OK button.
	 * 
	 * @param activity
	 *            The activity tied to the dialog box.
	 * @param message
	 *            The message to display within the dialog box.
	 * @return The generated dialog box.
	 */
	public static Dialog info(Activity activity, String message) {
		// Type 1 has no case of its own and reaches the info branch through default.
		return showDialog(activity, 1, null, message, getOnClickNoFinish());
	}

	/**
	 * Creates an dialog box to display a message, tied to an activity, and a
	 * clicked event on the button to make it do something.
	 * 
	 * @param activity
	 *            Activity the message is tied to.
	 * @param message
	 *            Message to display within the dialog box.
	 * @param event
	 *            Button action to be performed.
	 * @return The generated dialog box.
	 */
	public static Dialog info(Activity activity, String message, DialogInterface.OnClickListener event) {
		return showDialog(activity, 1, null, message, event);
	}

	/**
	 * Pops up a dialog box that displays an informative message, and does not
	 * close the activity, and has a custom title.
	 * 
	 * @param activity
	 *            Activity that is tied to the dialog box.
	 * @param title
	 *            A custom title for the window. May be null.
	 * @param message
	 *            A message to be displayed in the window.
	 * @return The instance of the alert dialog box.
	 */
	public static Dialog info(Activity activity, String title, String message) {
		// Title comes before message here, the reverse of yesno(activity, message, title,
		// listener).
		return showDialog(activity, 1, title, message, getOnClickNoFinish());
	}

	/**
	 * Pops up a dialog box that displays an informative message, and has a
	 * custom title and OnClick behavior.
	 * 
	 * @param activity
	 *            Activity that is tied to the dialog box.
	 * @param message
	 *            A message to be displayed in the window.
	 * @param title
	 *            A custom title for the window. May be null.
	 * @param event
	 *            Action when the button is clicked.
	 * @return The instance of the alert dialog box.
	 */
	public static Dialog info(Activity activity, String title, String message,
			DialogInterface.OnClickListener event) {
		return showDialog(activity, 1, title, message, event);
	}

	/**
	 * Specify the android resource id referring to the string "NO" in the
	 * dialog box.
	 * 
	 * @param resource
	 *            The resource id.
	 */
	public static void setTextResourceNo(int resource) {
		// Labels the negative button of both yesno overloads.
		noTextResource = resource;
	}

	/**
	 * Specify the android resource id referring to the string "OK" in the
	 * dialog box.
	 * 
	 * @param resource
	 *            The resource id.
	 */
	public static void setTextResourceOk(int resource) {
		// Held statically, so the value applies to every dialog shown afterwards in the process;
		// showDialog uses it for its only button.
		okTextResource = resource;
	}

	/**
	 * Specify the android resource id referring to the string "YES" in the
	 * dialog box.
	 * 
	 * @param resource
	 *            The resource id.
	 */
	public static void setTextResourceYes(int resource) {
		// Labels the positive button of both yesno overloads.
		yesTextResource = resource;
	}

	/**
	 * Specify the android resource id referring to the CONFIRM title in the
	 * dialog box.
	 * 
	 * @param resource
	 *            The resource id.
	 */
	public static void setTitleResourceConfirm(int resource) {
		// Used as the title of yesno(activity, message, listener); the overload with an explicit
		// title ignores it.
		confirmTitleResource = resource;
	}

	/**
	 * Specify the android resource id referring to the ERROR title of the
	 * dialog box.
	 * 
	 * @param resource
	 *            The resource id.
	 */
	public static void setTitleResourceError(int resource) {
		// Read only when an error dialog is shown without an explicit title.
		errorTitleResource = resource;
	}

	/**
	 * Specify the android resource id referring to the INFO title of the
	 * dialog box.
	 * 
	 * @param resource
	 *            The resource id.
	 */
	public static void setTitleResourceInfo(int resource) {
		// Read only when an info dialog is shown without an explicit title.
		infoTitleResource = resource;
	}

	/**
	 * Pops up a dialog box asking the user a yes or no question, and executing
	 * the given operation based on the user's response.
	 * 
	 * @param activity
	 *            The activity the dialog is tied to.
	 * @param message
	 *            The message to display.
	 * @param listener
	 *            The event to perform.
	 * @return The instance of the dialog.
	 */
	public static Dialog yesno(Activity activity, String message,
			DialogInterface.OnClickListener listener) {
		// Both buttons share one listener; its which argument tells them apart
		// (DialogInterface.BUTTON_POSITIVE for yes, BUTTON_NEGATIVE for no). Title and button
		// labels come from the static resources, which must be set first. Returns null for a
		// missing or finishing activity.
		if (activity == null || activity.isFinishing()) {
			return null;
		} else {
			return new AlertDialog.Builder(activity)
					.setMessage(message)
					.setTitle(confirmTitleResource)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(yesTextResource, listener)
					.setNegativeButton(noTextResource, listener)
					.setCancelable(false).show();
		}
	}

	/**
	 * Pops up a dialog box asking the user a yes or no question, and executing
	 * the given operation based on the user's response.
	 * 
	 * @param activity
	 *            The activity the dialog is tied to.
	 * @param message
	 *            The message to display.
	 * @param title The title of the dialog.
	 * @param listener
	 *            The event to perform.
	 * @return The instance of the dialog.
	 */
	public static Dialog yesno(Activity activity, String message, String title,
			DialogInterface.OnClickListener listener) {
		// Message precedes title here, unlike info(). Otherwise behaves like the overload above,
		// with the given title in place of confirmTitleResource.
		if (activity == null || activity.isFinishing()) {
			return null;
		} else {
			return new AlertDialog.Builder(activity)
					.setMessage(message)
					.setTitle(title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(yesTextResource, listener)
					.setNegativeButton(noTextResource, listener)
					.setCancelable(false).show();
		}
	}
}
