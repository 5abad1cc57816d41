/*
 * Lists the stored token identities and routes a tap to the OTP screen, a long press to a context
 * menu, and the add button or menu item to identity creation. On the first entry it starts the
 * startup service and initializes idle tracking. It then opens either identity creation, when
 * there are no identities, or the default identity's OTP screen. Remove, reorder and default
 * changes are written to the Identities singleton or to preferences, and then the adapter is told
 * to refresh. Static fields count live instances and record whether the blocked-identities notice
 * has been shown.
 */
package com.solrator.identityGuard.mobile;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ListView;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EntrustIdentityGuardMobile extends ActivityWithIdle implements View.OnClickListener, IdentityListAdapter.OnItemClickListener {

	private static final String LOG_COMPONENT = EntrustIdentityGuardMobile.class.getName();

	/**
	 * Sorts by ascending getOrder() through subtraction; for example, orders 2 and 5 give -3, so
	 * the identity with order 2 comes first.
	 */
	private static final Comparator<TokenIdentity> sIDComparator = new Comparator<TokenIdentity>() {
		public int compare(TokenIdentity id1, TokenIdentity id2) {
			return id1.getOrder() - id2.getOrder();
		}
	};
	/**
	 * Incremented in onCreate and decremented in onDestroy, so it counts created instances not yet
	 * destroyed; isRunning reads it.
	 */
	private static int mEntryCount = 0;

	/**
	 * Static, so it survives re-creation of the activity; once set, the blocked-identities notice
	 * is not shown again until init() resets it.
	 */
	private static boolean mUnavailableIdentitiesChecked = false;

	// drawer menu clickable
	private DrawerLayout drawerLayout;
	private NavDrawerAdapter navDrawerAdapter;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Adapter position of the last long-pressed row; onCreateContextMenu and onContextItemSelected
	 * both read it.
	 */
	private int mLongClickPosition;
	/**
	 * Dialog currently open from confirmRemove; it is dismissed before a new one opens and in
	 * onDestroy.
	 */
	Dialog mDialog;

	private String[] options;
	private RecyclerView mIdentityList;
	private IdentityListAdapter mIdentityAdapter;
	/**
	 * Running poll task; it is stopped before a new poll starts and in onDestroy.
	 */
	FetchTransactions mFetchTransactions = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// An empty registration id means the device has no GCM registration yet, so registration
		// is requested.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.isEmpty()) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}

		mEntryCount++;

		Intent intent = getIntent();
		// Only Up navigation (Util.navigateUp) sets "up"; a start after a reinit carries none and
		// takes the first-entry branch.
		boolean up = intent != null && intent.getBooleanExtra("up", false);

		// The first-entry branch clears the identities' time-checked state, starts the service
		// with "startup", initializes the idle manager and opens the initial page. It then clears
		// the flag so that a re-created activity skips this branch.
		if (Splash.isFirstEntry() && !up) {
			Identities.getInstance().clearTimeChecked();
			startService(new Intent(this, StartupService.class).putExtra("cmd", "startup"));
			IdleManager.init();
			initialPage();
			Splash.setFirstEntry(false);
		} else if (intent != null && intent.hasExtra("id")) {
			TokenIdentity identity = Identities.getInstance().getByName(intent.getStringExtra("id"));
			if (identity != null && identity.getBaseIdentity().isActivationOrUsageAllowed()) {
				startActivityForResult(otpIntent(identity), 3);
				setIntent(null);
			}
		}


		View button = findViewById(R.id.add_fab);
		// From Lollipop on, the button is clipped to a circle and opens identity creation; below
		// that it is hidden, and onPrepareOptionsMenu shows menu_add instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			EntrustViewOutlineProvider outlineProvider = new EntrustViewOutlineProvider();
			button.setOutlineProvider(outlineProvider);

			button.setClipToOutline(true);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Identity creation on a rooted device is refused with an error dialog.
					if (SecurityPolicyUtil.getInstance().isDeviceRooted()) {
						DialogUtils.error(EntrustIdentityGuardMobile.this, getString(R.string.unsecured_device_activation_manual), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dialog.cancel();
							}
						});
					} else
						startActivityForResult(new Intent(com.solrator.identityGuard.mobile.AddIdentity.class.getName()), 4);
				}
			});
		} else button.setVisibility(View.GONE);


		// The activity passes itself as the click listener, so row taps and long presses come back
		// to onIdentityListItemClick and onIdentityListItemLongClick.
		mIdentityAdapter = new IdentityListAdapter(getApplicationContext(),this);
		mIdentityList = (RecyclerView)findViewById(R.id.identities);
		mIdentityList.setAdapter(mIdentityAdapter);
		mIdentityList.setHasFixedSize(true);
		mIdentityList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		// Initialize the drawer for navigation menu
		drawerLayout = Helpers.getDefaultDrawerLayout(this);
		navDrawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);
		drawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, R.string.identities);

		// Runs last, after the layout is set, so the info dialog has a window to attach to.
		checkBlockedIdentities();
	}

	/**
	 * Shows the policy notice once. An empty disallowed list shows no dialog, a single name uses
	 * the singular message with that name, and two or more use the generic message. The flag is
	 * set even when nothing is shown.
	 */
	private void checkBlockedIdentities() {
		if (!mUnavailableIdentitiesChecked) {//only show if just started, not on config change
			String message=null;
			List<String> disAllowed = SecurityPolicyUtil.getInstance().getIdentitiesNotAllowed();
			switch (disAllowed.size()) {
				case 0:
					message = null;
					break;
				case 1:
					message = getString(R.string.unsecured_device_startup_message, disAllowed.get(0));
					break;
				default:
					message = getString(R.string.unsecured_device_startup_message_multiple);
					break;
			}
			if (message != null)
				DialogUtils.info(this, message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
					}
				});
			mUnavailableIdentitiesChecked = true;
		}
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		if (mFetchTransactions != null) {
			mFetchTransactions.stop();
			mFetchTransactions = null;
		}
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		// Balances the increment in onCreate.
		mEntryCount--;
	}

	/**
	 * With no identities it opens AddIdentity with request 4, unless the device is rooted.
	 * Otherwise it opens the OTP screen for the default identity when one exists and its use is
	 * allowed. It runs on first entry and when request 2 comes back cancelled.
	 */
	private void initialPage(){
		// If there are no identities then create one then register
		if(Identities.getInstance().size() == 0){
			// Identity creation only allowed if not rooted
			if (!SecurityPolicyUtil.getInstance().isDeviceRooted())
				startActivityForResult(new Intent(com.solrator.identityGuard.mobile.AddIdentity.class.getName()), 4);
		}else{
			TokenIdentity defId = Identities.getInstance().getDefaultIdentity(getApplicationContext());
			if (defId != null) {
				if (defId.getBaseIdentity().isActivationOrUsageAllowed()) {
					startActivityForResult(otpIntent(defId), 3);
				}
			}
		}
	}

	@Override
    public void onResume() {
		super.onResume();

		// Reloads the drawer and the list on every resume, so changes made while another activity
		// was in front become visible.
		navDrawerAdapter.refreshView();
		mIdentityAdapter.updateList();

		// Registration here is paired with unregistration in onPause, so the list offers a context
		// menu only while in the foreground.
		registerForContextMenu(mIdentityList);
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterForContextMenu(mIdentityList);
	}

	/*
	 * drawer menu clickable
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after state is restored, so it matches whether the drawer is
		// open.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {
		// Closes the drawer before the navigation adapter handles the clicked item.
		drawerLayout.closeDrawer(GravityCompat.START);
		navDrawerAdapter.onClick(view, this,0,false,getString(R.string.identities));
	}

	/**
	 * Makes the IdentityList, sorted by identity order.
	 */
	protected List<TokenIdentity> getData() {
		// Copies every identity into a new list sorted by order; an empty store gives an empty
		// list.
		List<TokenIdentity> myData = new ArrayList<TokenIdentity>();
		if (Identities.getInstance().size() != 0) {
			Iterator<TokenIdentity> it = Identities.getInstance().iterator();
			while (it.hasNext()) {
				TokenIdentity id = it.next();
				myData.add(id);
			}
			Collections.sort(myData, sIDComparator);
		}
		return myData;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.identities_menu, menu);
        return true;
    }

	/*
	(non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem newtrans = menu.findItem(R.id.menu_new_transactions);
		// The transaction fetch item is shown only after registration.
		newtrans.setVisible(Identities.getInstance().getHasRegistered());

		MenuItem add = menu.findItem(R.id.menu_add);
		// menu_add stands in for the floating button, which is hidden below Lollipop.
		add.setVisible(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
		add.setEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);

		return true;
	}

	/*
    (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items return false. So does menu_add on a rooted device, even though the error
		// dialog is shown.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.menu_info:
			Util.help(this, null, RequestCode.HELP);
			handled = true;
			break;

		case R.id.menu_add:
			// Identity creation only allowed if not rooted
			if (SecurityPolicyUtil.getInstance().isDeviceRooted())
				DialogUtils.error(EntrustIdentityGuardMobile.this, getString(R.string.unsecured_device_activation_manual), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialog.cancel();
					}
				});
			else {
				startActivityForResult(new Intent(com.solrator.identityGuard.mobile.AddIdentity.class.getName()), 4);
				handled = true;
			}
			break;

		case R.id.menu_new_transactions:
			// Any earlier poll is stopped before a new task starts, so only one is tracked.
			if (mFetchTransactions != null) mFetchTransactions.stop();
			mFetchTransactions = new FetchTransactions(this);
			mFetchTransactions.execute();
			handled = true;
			break;

		default:
		}

		return handled;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Identities whose use is not allowed can only be removed; every other choice shows an
        // error and counts as handled. A null row falls through to super.
        TokenIdentity id = mIdentityAdapter.getItem(mLongClickPosition);
        if (id != null) {
            if (id.getBaseIdentity().isActivationOrUsageAllowed()
					||item.getItemId() == R.id.context_menu_remove) {
                handled = true;
                switch (item.getItemId()) {
                    case R.id.context_menu_remove:
                        confirmRemove(id, mLongClickPosition);
                        break;
                    case R.id.context_menu_edit: {
                        Intent intent = new Intent();
                        intent.setClass(this, com.solrator.identityGuard.mobile.EditIdentity.class);
                        intent.putExtra("idname", id.getName());
                        startActivityForResult(intent, 10);
                        break;
                    }
                    case R.id.context_menu_clear_default: {
                        clearDefault(id);
                        break;
                    }
                    case R.id.context_menu_set_default: {
                        setDefault(id);
                        break;
                    }
                    case R.id.context_menu_up: {
                        // onCreateContextMenu hides "up" at position 0 and "down" on the last row,
                        // so the neighbour exists. For example, a long press on row 2 followed by
                        // "up" swaps it with row 1.
                        TokenIdentity altid = mIdentityAdapter.getItem(mLongClickPosition - 1);
                        swapOrder(id, altid);
                        break;
                    }
                    case R.id.context_menu_down: {
                        TokenIdentity altid = mIdentityAdapter.getItem(mLongClickPosition + 1);
                        swapOrder(id, altid);
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
            } else {
					DialogUtils.error(this, getString(R.string.unsecured_device_use_not_allowed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dialog.cancel();
						}
					});
					handled = true;
			}
		}
		if (!handled){
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	void confirmRemove(final TokenIdentity id, final int position) {
		LogDelegate.logDebug(this.getClass().getName(), "confirmRemove: enter");

		if (mDialog != null) mDialog.dismiss();

		// Only the positive button removes the identity; either button clears mDialog.
		mDialog = DialogUtils.yesno(this, getString(R.string.confirmremove, id.getName()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					removeItem(id, position);
					break;

				default:
				}
				mDialog = null;
			}
		});
	}

	void removeItem(TokenIdentity id, int position) {
		try {
			// Deletes from the store, persists, and only then updates the adapter. If saving
			// fails, the list is reloaded from the store and the error is shown.
			Identities.getInstance().deleteIdentity(id.getName());

			LogDelegate.logDebug(this.getClass().getName(), "Preparing to remove items ...");
			Identities.getInstance().save();

			LogDelegate.logDebug(this.getClass().getName(), "Preparing to update UI iterator ...");
			mIdentityAdapter.removeItem(position);

			LogDelegate.logDebug(this.getClass().getName(), "UI iterator updated ...");

		} catch (Exception e) {
			mIdentityAdapter.updateList();
			DialogUtils.error(this, e.toString(), DialogUtils.getOnClickNoFinish());
		}
	}

	/**
	 * Stores the "none" string as the preference value instead of removing the key, then clears
	 * the flag on the identity and refreshes the adapter.
	 */
	private void clearDefault(TokenIdentity id) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		prefs.putString("pref_key_default_identity", getString(R.string.none));
		prefs.commit();
		id.setDefaultIdentity(false);
		mIdentityAdapter.defaultChanged();
	}

	/**
	 * Swaps the two order values and saves. If the save throws, the second swap restores the
	 * in-memory values. For example, orders 1 and 2 become 2 and 1, and a failed save puts them
	 * back to 1 and 2.
	 */
	private void swapOrder(TokenIdentity id1, TokenIdentity id2) {
		try {
			int o = id1.getOrder();
			id1.setOrder(id2.getOrder());
			id2.setOrder(o);
			Identities.getInstance().save();

			// Runs only after a successful save, so the list reflects the stored order.
			mIdentityAdapter.changeOrder();

		} catch (Exception e) {
			int o = id1.getOrder();
			id1.setOrder(id2.getOrder());
			id2.setOrder(o);
			DialogUtils.error(this, e.toString(), DialogUtils.getOnClickNoFinish());
		}
	}

	/**
	 * Records the name in preferences with a synchronous commit, then moves the default flag to
	 * this identity and refreshes the adapter.
	 */
	private void setDefault(TokenIdentity id) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		prefs.putString("pref_key_default_identity", id.getName());
		prefs.commit();
		// Only one identity carries the default flag: clearing this default later leaves none.
		TokenIdentity previous = Identities.getInstance().getDefaultIdentity();
		if (previous != null) previous.setDefaultIdentity(false);
		id.setDefaultIdentity(true);
		mIdentityAdapter.defaultChanged();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

        TokenIdentity id = mIdentityAdapter.getItem(mLongClickPosition);

        if (id != null) {
            menu.setHeaderTitle(getString(R.string.identity) + ": " + id.getName());
            getMenuInflater().inflate(R.menu.identities_context_menu, menu);

            // Only one of "set default" and "clear default" is shown, chosen by comparing the name
            // with the stored preference.
            if (!isDefaultIdentity(id)) {
                MenuItem clearDefault = menu.findItem(R.id.context_menu_clear_default);
                clearDefault.setVisible(false);
            } else { // this item is default
                MenuItem setDefault = menu.findItem(R.id.context_menu_set_default);
                setDefault.setVisible(false);
            }

            // hide "swap up" context menu for topmost identity
            if (mLongClickPosition == 0) {
                MenuItem up = menu.findItem(R.id.context_menu_up);
                up.setVisible(false);
            }

            // hide "swap down" context menu for bottommost identity
            if (mLongClickPosition == mIdentityAdapter.getItemCount() - 1) {
                MenuItem down = menu.findItem(R.id.context_menu_down);
                down.setVisible(false);
            }
        }
	}

	/**
	 * True only when the identity's name equals the stored default-identity preference.
	 */
	private boolean isDefaultIdentity (TokenIdentity id) {
		String name = PreferencesManager.getInstance(getApplicationContext()).getDefaultIdentityPreference();
		return (id.getName().equals(name));
	}

	/**
	 * Explicit intent for the OTP screen that passes the identity name as "idname".
	 */
	protected Intent otpIntent (TokenIdentity id) {
		Intent result = new Intent();
		result.setClass(this, com.solrator.identityGuard.mobile.OTPResponse.class);
		result.putExtra("idname", id.getName());
		return result;
	}

    @Override
    public void onIdentityListItemClick(View view, int position) {
		// An identity whose use is not allowed shows an error; any other tap opens the OTP screen
		// with request 3.
		TokenIdentity id = mIdentityAdapter.getItem(position);
		if (id != null && !id.getBaseIdentity().isActivationOrUsageAllowed()) {
			DialogUtils.error(this, getString(R.string.unsecured_device_use_not_allowed), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dialog.cancel();
				}
			});
		} else {
			startActivityForResult(otpIntent(id), 3);
		}
    }

    @Override
    public boolean onIdentityListItemLongClick(View view, int position) {
        // The position is stored before the menu opens, because onCreateContextMenu reads
        // mLongClickPosition.
        mLongClickPosition = position;
        return view.showContextMenu();
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For requests 3, 4, 5, 6, 10 and 12, a non-cancelled result is passed up as this
		// activity's result and the activity finishes; a cancel keeps the list open. For request
		// 2, a cancel reruns initialPage and any other result finishes. Other codes are ignored.
		switch (requestCode) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 10:
		case 12:
			if (resultCode != RESULT_CANCELED){
				setResult(resultCode, null);
				finish();
			}
			break;

		case 2:
		if(resultCode == RESULT_CANCELED){
			initialPage();
			break;
		}
		else{
			setResult(resultCode,null);
			finish();
			break;
		}
		default:
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; otherwise it finishes the activity.
		if (drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
			finish();
	}

	public static boolean isRunning() {
	    // True when any instance is alive, or when Util.isAppRunningAndPinRequired() returns
	    // false.
	    return (mEntryCount != 0 || !Util.isAppRunningAndPinRequired());
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class EntrustViewOutlineProvider extends ViewOutlineProvider {
		@Override
		public void getOutline(View view, Outline outline) {

			// The outline is a circle at the view's origin, with the diameter taken from the
			// round-button dimension.
			int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
			outline.setOval(0, 0, diameter, diameter);
		}
	}

	protected static void init (){
		// Lets the next onCreate show the blocked-identities notice again.
		mUnavailableIdentitiesChecked = false;
	}

}
