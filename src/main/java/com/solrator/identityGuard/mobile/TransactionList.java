/*
 * Shows the transaction history as a list that can be ordered by date or by identity, with a
 * navigation drawer and menu items for fetching new transactions, navigating up and help. The sort
 * kept by TransactionManager decides which radio button starts checked. A click on a sort button
 * goes through showSortedList, which stores and saves a changed sort. onResume rebuilds the list
 * from the checked button every time, so the list is refreshed when returning from the details
 * screen. Tapping an entry opens TransactionDetails with request code 13. A fetch started from the
 * menu replaces any earlier one and is stopped when the activity is destroyed.
 */
package com.solrator.identityGuard.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.IdleManager;
import com.solrator.identityGuard.identity.TransactionManager;
import com.solrator.identityGuard.mobile.sdk.DialogUtils;

/**
 * Provide the user interface for the list of transactions.
 */
public class TransactionList extends ActivityWithIdle implements View.OnClickListener, TransactionListAdapter.OnItemClickListener{
    /**
     * Holds the one fetch started from this screen, or null when none was started or after
     * onDestroy has stopped it.
     */
    private FetchTransactions fetchTransactions = null;
    private DrawerLayout drawerLayout;
    private NavDrawerAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private TransactionListAdapter transactionListAdapter;
    private RadioButton sortByDate;
    private RadioButton sortByIdentity;
    /**
     * Set once a click on the already stored sort has rebuilt the list, so later clicks on that
     * same button do nothing.
     */
    private boolean listHasBeenShown = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactionlist);

        // Activity is recorded with the idle manager only when it reports needsPINEntry, but the
        // info dialog is shown whenever the extra is set.
        if (getIntent().getBooleanExtra("unsecured", false)) {
            if (IdleManager.getInstance(this).needsPINEntry())
                // record activity with the idle manager
                IdleManager.getInstance(getApplicationContext()).activity();
            DialogUtils.info(this, getString(R.string.unsecured_device_transaction_received),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    });
        }

        sortByDate = (RadioButton) findViewById(R.id.date);
        sortByIdentity = (RadioButton) findViewById(R.id.identity);
        // The sort chosen last time (TransactionManager keeps it) is the one shown.
        (TransactionManager.getInstance().getSort() == TransactionManager.SORT_BY_IDENTITY ? sortByIdentity : sortByDate).setChecked(true);

        // The first order follows the date button's checked state.
        transactionListAdapter = new TransactionListAdapter(this, sortByDate.isChecked(), TransactionList.this);
        RecyclerView transactionListView = (RecyclerView) findViewById(R.id.transaction_list);
        transactionListView.setAdapter(transactionListAdapter);
        transactionListView.setHasFixedSize(true);
        transactionListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));


        sortByDate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 0 is the date sort and 1 the identity sort, matching the adapter's updateList,
                // where only 0 selects date order.
                showSortedList(0);
            }
        });

        sortByIdentity.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showSortedList(1); }
        });

        drawerLayout = Helpers.getDefaultDrawerLayout(this);
        drawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);
        drawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, R.string.transactionhistory);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stopping here keeps a running fetch from outliving the activity.
        if(fetchTransactions !=null) {
            fetchTransactions.stop();
            fetchTransactions = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // This runs after onCreate too, so the list the adapter built in its constructor is
        // rebuilt at once. It is also rebuilt on each return to this screen. The checked date
        // button maps to 0 and anything else to 1.
        transactionListAdapter.updateList(sortByDate.isChecked()?0:1);

        drawerAdapter.refreshView();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    public void onBackPressed() {
        setResult(0, null);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transactionhistory_menu, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_new_transactions:
                // The earlier fetch is stopped before the field is replaced, so at most one fetch
                // is tracked by this screen.
                if (fetchTransactions !=null)
                    fetchTransactions.stop();
                fetchTransactions = new FetchTransactions(this);
                fetchTransactions.execute();
                break;
            case android.R.id.home:
                // navigate up
                Util.navigateUp(this);
                break;
            case R.id.menu_info:
                Util.help(this, null, RequestCode.HELP);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 5:
                finishIfNotOk(resultCode);
                break;
            case 13:
                // exit
                if(resultCode == 2) {
                    setResult(resultCode, null);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        drawerLayout.closeDrawer(Gravity.START);
        // The drawer is closed first, then the adapter handles the item with clear-top and
        // single-top flags and this screen's title.
        drawerAdapter.onClick(view, this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, true, getString(R.string.transactionhistory));
    }

    @Override
    public void onTransactionEntryClick(View view, int position) {
        // The position indexes the adapter's current entries, which each updateList replaces with
        // a freshly sorted list.
        IGTransaction transaction = transactionListAdapter.getTransaction(position);
        Intent intent = new Intent().setClass(this, TransactionDetails.class).putExtra("txnid", transaction.getTransactionId());
        startActivityForResult(intent, 13);
    }

    /**
     * When the stored sort already matches, the list is rebuilt only on the first click. Otherwise
     * the new sort is stored, shown and saved. If saving throws, the list still shows the new
     * order and the error is shown to the user.
     */
    private void showSortedList(int SORT) {
        // only update the sort if it's not already that
        if (TransactionManager.getInstance().getSort() == SORT) {
            // only worry about updating the list once.
            if (!listHasBeenShown) {
                // Example: the stored sort is 1 and the identity button is clicked. The first
                // click rebuilds the list in identity order and sets the flag, and a second click
                // on it changes nothing.
                transactionListAdapter.updateList(SORT);
                listHasBeenShown = true;
            }
        } else {
            try {
                // The sort is stored before the list is redrawn and saved afterwards. If setSort
                // throws, the list keeps its old order and the error dialog is shown.
                TransactionManager.getInstance().setSort(SORT);
                transactionListAdapter.updateList(SORT);
                TransactionManager.getInstance().save();
            } catch (Exception e) {
                DialogUtils.info(this, e.toString());
            }
        }
    }

}
