package com.solrator.identityGuard.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.TransactionDetail;

/** 
 * Provide the user interface for displaying the details of a transaction.
 */
public class TransactionDetails extends ActivityWithIdle implements View.OnClickListener{
	/** Menu ID for info. */
	private static final int MENU_INFO = 1;

	/** Transaction we're working with. */
	private IGTransaction mTransaction;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private NavDrawerAdapter drawerAdapter;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transdetails);

		// get the transaction
		String txnid = getIntent().getStringExtra("txnid");
		// An unknown or missing "txnid" throws, so callers must pass an id held by the
		// TransactionManager.
		mTransaction = TransactionManager.getInstance().get(txnid);
		if (mTransaction == null)
			throw new IllegalArgumentException("Unknown transaction.");

		// setup the summary section
		TokenIdentity id = Identities.getInstance().getByIdOrDeletedId(
				mTransaction.getIdentityId());
		ViewGroup idlayout = (ViewGroup) findViewById(R.id.id);
		Util.setTransactionHeader(idlayout, id, false, this);

		// fill in the details
		TextView summary = (TextView) findViewById(R.id.summary);
		// A null, empty or whitespace-only summary hides both the text and its separator line.
		if (mTransaction.getSummary() == null
				|| mTransaction.getSummary().trim().equals("")) { // hide if empty
			summary.setVisibility(View.GONE);
			View summarySeparator = findViewById(R.id.summary_separator);
			summarySeparator.setVisibility(View.GONE);
		} else
			summary.setText(mTransaction.getSummary());
		TableLayout table = (TableLayout) findViewById(R.id.details);
		// add the status and sent date as the transaction status
		addRow(table, getString(R.string.date),
				Util.formatDate(mTransaction.getDate()));
		// Date and status always form the first two rows, ahead of the transaction's own detail
		// rows.
		addRow(table, getString(R.string.action),
				IGTransaction.getStatusString(mTransaction.getStatus()));
		// add the rest of the details
		TransactionDetail[] details = mTransaction.getDetails();
		// With no detail array the table holds only the two fixed rows.
		if (details != null)
			for (int i = 0; i < details.length; i++)
				addRow(table, details[i].getDetail(), details[i].getValue());

		// setup the action bar
		drawerLayout = Helpers.getDefaultDrawerLayout(this);
		drawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);
		mDrawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, R.string.transdetails);
	}

	/**
	 * Add a row detail to the table.
	 * 
	 * @param table
	 *            The table.
	 * @param name
	 *            The detail.
	 * @param value
	 *            The value for the detail column.
	 */
	private void addRow(TableLayout table, String name, String value) {
		// Every row is preceded by a separator, including the first one. Views are inflated
		// against the table for its layout params but attached only by addView.
		LayoutInflater inflater = getLayoutInflater();
		// add the separator
		table.addView(inflater.inflate(R.layout.separator, table, false));
		// create a row and fill in the data
		TableRow row = (TableRow) inflater.inflate(R.layout.transdetailrow,
				table, false);
		TextView nameView = (TextView) row.findViewById(R.id.detail);
		nameView.setText(name);
		TextView valueView = (TextView) row.findViewById(R.id.value);
		valueView.setText(value);
		table.addView(row);
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Back returns 0. TransactionList closes only on 2, so it stays open after this.
		setResult(0, null);
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add help
		menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.info);

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			// Request 5 is matched in onActivityResult, where a non-zero help result closes this
			// screen with 0.
			Util.help(this, null, RequestCode.HELP);
			break;

		case android.R.id.home:
			// navigate up
			Util.navigateUp(this);
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 5:
			// finish on a non-zero help result
			if (resultCode != 0) {
				setResult(0, null);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View view) {
		drawerLayout.closeDrawer(Gravity.START);
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target from the back stack
		// instead of stacking another copy.
		drawerAdapter.onClick(view, this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, false);
	}
}
