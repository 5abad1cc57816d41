/*
 * Supplies a navigation drawer as a list with a single item. That item has shortcuts to the
 * identity and pending-transaction screens, shows their counts, and holds a column of options read
 * from resource arrays. Each option view carries its display text as its tag and shares the click
 * listener passed to the constructor. onClick maps such a tag to a screen by comparing it with
 * string resources, so the tags and the resource strings must match.
 */
package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TransactionManager;

public class NavDrawerAdapter extends BaseAdapter {

	private static final String LOG_COMPONENT = NavDrawerAdapter.class.getName();

	private final Activity callerActivity;
	private final View.OnClickListener onClickListener;
	static class MenuOption {
		int		imageResId;
		String	text;

		MenuOption(int imageResId, String text) {
			this.imageResId = imageResId;
			this.text = text;
		}
	}
	/**
	 * Rebuilt on every getMenuOptions call.
	 */
	private static MenuOption[] sMenuOptions = null;
	
	public NavDrawerAdapter(Activity activity, View.OnClickListener onClickListener) {
		this.callerActivity = activity;
		this.onClickListener = onClickListener;
	}
	
	@Override
	public int getCount() {
		// The whole drawer is one row, so getItem returns null and getItemId returns 0.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}

	// Shows count of Identities and Transactions
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Listeners and options are set up only on first inflation. Counts are set on every call,
		// so a reused convertView shows current counts.
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.navdrawer, parent, false);

            convertView.findViewById(R.id.identities_go).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToActivity(EntrustIdentityGuardMobile.class);	
				}
			});
            
            convertView.findViewById(R.id.transactions_go).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Navigates only when the count for transaction status 0 is above zero;
					// otherwise the tap does nothing.
					if (TransactionManager.getInstance().getTransactionCountByStatus(0) > 0) {
						jumpToActivity(TransactionPending.class);
					}		
				}
			});
            
            LinearLayout listView = (LinearLayout)convertView.findViewById(R.id.list);
            for (MenuOption menuOption : getMenuOptions(callerActivity)) {
            	View optionView = inflater.inflate(R.layout.navdrawer_option, parent, false);
            	((TextView)optionView.findViewById(R.id.text)).setText(menuOption.text);
            	((ImageView)optionView.findViewById(R.id.image)).setImageResource(menuOption.imageResId);
            	optionView.setOnClickListener(onClickListener);
            	// The tag is the displayed text, which onClick compares with string resources.
            	optionView.setTag(menuOption.text);
            	listView.addView(optionView);
            }

        }

        TextView tv = (TextView)convertView.findViewById(R.id.identity_count);
        tv.setText(String.valueOf(Identities.getInstance().size()));

        tv = (TextView)convertView.findViewById(R.id.transaction_count);
        tv.setText(String.valueOf(TransactionManager.getInstance().getTransactionCountByStatus(0)));

        return convertView;
    }


	/**
	 * Synchronized because it writes the shared static array; texts and images are paired by
	 * index.
	 */
	private static synchronized MenuOption[] getMenuOptions(Context context) {

		String[] optionTexts = context.getResources().getStringArray(R.array.nav_drawer_items);
		TypedArray optionImgs = context.getResources().obtainTypedArray(R.array.navdrawer_options_images);

		sMenuOptions = new MenuOption[optionTexts.length];

		for (int i = 0; i < optionTexts.length; i++) {
			// getResourceId returns -1 when the image array has no usable entry at that index.
			sMenuOptions[i] = new MenuOption(optionImgs.getResourceId(i, -1), optionTexts[i]); 
		}
		// The TypedArray is recycled once all resource ids have been copied out.
		optionImgs.recycle();

        return sMenuOptions;
	}
	
	/**
	 * Returns the tag when it is in tagsToIgnore, so the caller can tell it was skipped; every
	 * other path returns null. activityFlags are applied only when positive, and doFinish finishes
	 * the calling activity after launch.
	 */
	public Object onClick(View view, Activity activity, int activityFlags, boolean doFinish, Object... tagsToIgnore) {

		Object viewTag = view.getTag();
		if (viewTag != null) {

			for (Object tagToIgnore: tagsToIgnore) {
				if (viewTag.equals(tagToIgnore)) {
					LogDelegate.logDebug(LOG_COMPONENT, "Ignoring tag: " + viewTag);
					return viewTag;
				}
			}

			// -1 means the launch uses startActivity, which returns no result.
			int activityCode = -1;
			Class<?> activityClass = null;
			String activityClassName = null;

			if (viewTag.equals(activity.getString(R.string.info))) {

				// Help is shown in place, and the method returns before any launch or finish.
				Util.help(activity, null, RequestCode.HELP);
				return null;

			} else if (viewTag.equals(activity.getString(R.string.identities))) {
				// activityClass stays null, so the Intent is built from this name as its action
				// string.
				activityClassName = com.solrator.identityGuard.mobile.EntrustIdentityGuardMobile.class.getName();

			} else if (viewTag.equals(activity.getString(R.string.settings))) {
				// Always clear flags when doing Settings
				activityFlags = 0;
				if (Build.VERSION.SDK_INT > 10) {
					// Newer OS family versions and HC/ICS/JB devices
					activityClass = PreferencesFragmentActivity.class;
				} else {
					// Older OS families
					activityClass = PreferencesActivity.class;
				}
				// Settings is the only branch that sets both an explicit class and a request code.
				activityCode = 6;
				// Keep the calling activity on the stack.
				doFinish = false;   
			} else if (viewTag.equals(activity.getString(R.string.menu_item_scan_qr_code))) {
				activityClassName = QrCaptureActivity.class.getName();
				activityCode = 16;
			} else if (viewTag.equals(activity.getString(R.string.transactionhistory))) {
				activityClassName = com.solrator.identityGuard.mobile.TransactionList.class.getName();
				activityCode = 12;

			} else {
				// An unmatched tag is logged and the calling activity is finished.
				Log.e(LOG_COMPONENT, "onClick: view tag is not handled: " + viewTag);
				activity.finish();
				return null;
			}



			// Launch the target activity
			Intent intent;
			// Use correct parameter
			if (activityClass == null) {
				intent = new Intent(activityClassName);
			} else {
				intent = new Intent(activity, activityClass);
			}

			// Example: Settings forces flags to 0, so no flags are set for it.
			if (activityFlags > 0) {
				intent.setFlags(activityFlags);
			}

			// A non-negative code, such as 16 for scanning, launches for a result.
			if (activityCode >= 0) {
				activity.startActivityForResult(intent, activityCode);
			} else {
				activity.startActivity(intent);
			}
			if (doFinish) {
				activity.finish();
			}

			return null;
		} else {
			// A view without a tag also finishes the activity.
			Log.e(LOG_COMPONENT, "onClick: view tag is null");
			activity.finish();
			return null;
		}

	}

	private void jumpToActivity(Class<?> toActivity) {
		// The drawer is closed first; FLAG_ACTIVITY_SINGLE_TOP reuses the target if it is already
		// on top instead of stacking a copy.
		Helpers.navDrawerClose(callerActivity);		
		callerActivity.startActivity(new Intent(callerActivity, toActivity).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}
	
	
	public void refreshView() {
		// This triggers getView again, which rewrites both counts on the existing view.
		notifyDataSetChanged();
	}
	
}
