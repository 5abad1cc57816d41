/*
 * Walks the user through pending transactions one at a time. onResume reloads the adapter with
 * pending entries included and either finishes when the list is empty or opens TransactionProcess
 * for the first entry under request code 13. When that screen returns, onActivityResult either
 * leaves this screen open so the next onResume opens the next entry, or passes the result up and
 * closes. A static counter shared by all instances stops a second instance from staying open, and
 * a navigation drawer and an Info menu give other ways out.
 */
package com.solrator.identityGuard.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.IdleManager;

public class TransactionPending extends ActivityWithIdle
    implements View.OnClickListener,
               TransactionListAdapter.OnItemClickListener
{
    /**
     * Item id of the single Info entry added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_INFO = 1;

    /**
     * Count of live instances, shared across all of them: raised in onCreate and lowered in
     * onDestroy. Example: the first instance takes it to 1 and runs; a second takes it to 2 and
     * finishes at once, and its own onDestroy brings it back to 1, so the pair stays balanced.
     */
    private static int mProcessPending = 0;
    /**
     * Built in onCreate with this activity as its item click listener; its item order decides
     * which transaction onResume opens first.
     */
    private TransactionListAdapter mTransactionListAdapter = null;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavDrawerAdapter drawerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mProcessPending++;
        if (mProcessPending > 1)
        {
            // Don't let this activity run twice!
            finish();
            return;
        }
        // This is non-null only when the instance is rebuilt after a configuration change. Idle
        // tracking is started and the splash first-entry flag is cleared only when that is not the
        // case and the main screen is not running, that is, when the app was entered straight
        // here.
        Object o = getLastNonConfigurationInstance();
        if(EntrustIdentityGuardMobile.isRunning() == false && o == null)
        {
            IdleManager.init();
            Splash.setFirstEntry(false);
        }
        setContentView(R.layout.transactionpending);

        mTransactionListAdapter = new TransactionListAdapter(this, true, this);
        RecyclerView transactionListView = (RecyclerView) findViewById(R.id.transaction_list);
        transactionListView.setAdapter(mTransactionListAdapter);

        // improve performance if you know that changes in content do not change the layout size of the RecyclerView
        transactionListView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        transactionListView.setLayoutManager(mLayoutManager);
        
        // The drawer, its adapter and the toolbar toggle come from shared Helpers; onClick,
        // onPostCreate and onConfigurationChanged rely on these fields being set here.
        drawerLayout = Helpers.getDefaultDrawerLayout(this);
        drawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);
        drawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, R.string.pendingtransactions);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        drawerAdapter.refreshView();
        // display all pending transactions
        mTransactionListAdapter.setIncludePending(true);
        // The list is reloaded on every resume so that a transaction just handled drops out before
        // the first entry is chosen. Android runs onActivityResult before onResume, so a result
        // that keeps this screen open leads straight to the new first entry being opened below.
        mTransactionListAdapter.updateList(0);
        // this is the first transaction to process
        if (mTransactionListAdapter.getItemCount() == 0)
        {
            // must be no more pending transactions to confirm
            finish();
        }
        else
        {
            IGTransaction transaction = mTransactionListAdapter.getTransaction(0);
            Intent intent = new Intent().setClass(this, TransactionProcess.class)
                                        .putExtra("txnid", transaction.getTransactionId());
            // Request code 13 ties the reply to the matching case in onActivityResult.
            startActivityForResult(intent, 13);
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Balances the increment in onCreate, including for an instance that finished there at
        // once.
        mProcessPending--;
    }

    @Override
    public void onBackPressed()
    {
        // Reports RESULT_CANCELED to the caller without opening any transaction.
        setResult(RESULT_CANCELED, null);
        finish();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
        case MENU_INFO:
            Util.help(this, null, RequestCode.HELP);
            break;
        case android.R.id.home:
            Util.navigateUp(this);
            break;
        default:
            ret = false;
            break;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        // Code 5 is not started in this class. Any result except RESULT_CANCELED is passed up and
        // closes this screen.
        case 5:
            // Return directly to IG, unless Help was canceled
            if (resultCode != RESULT_CANCELED)
            {
                setResult(resultCode, null);
                finish();
            }
            break;
        case 12:
            // Return directly to IG
            setResult(resultCode, null);
            finish();
            break;
        // The count is the one read in the onResume that launched the transaction, so 1 means the
        // handled transaction was the only one listed. Example: with three listed and
        // RESULT_FIRST_USER returned, nothing happens here and onResume opens the next entry; with
        // one listed, or with any other code, this screen finishes with that code.
        case 13:
            // Display next transaction, if any.
            if (mTransactionListAdapter.getItemCount() == 1 ||
                resultCode != RESULT_FIRST_USER)
            {
                // Otherwise return directly to IG
                setResult(resultCode, null);
                finish();
                // If the main screen is not running, it is started with an implicit intent whose
                // action is that class's name. The intent carries the identity name that
                // TransactionProcess put under "id".
                if (!EntrustIdentityGuardMobile.isRunning()) 
                {
                    Intent intent = new Intent(EntrustIdentityGuardMobile.class.getName());
                    if (data != null)
                    {
                        final String id = data.getStringExtra("id");
                        if (id != null)
                            intent.putExtra("id", id);
                    }
                    startActivity(intent);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // The drawer is closed before the adapter navigates. CLEAR_TOP with SINGLE_TOP reuses a
        // target activity already in the stack instead of stacking a new one.
        drawerLayout.closeDrawer(GravityCompat.START);
        drawerAdapter.onClick(v, this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, false);
    }

    @Override
    public void onTransactionEntryClick(View v, int position) {
        // Opens the tapped entry instead of the first one; its result goes through the same
        // request-code-13 handling.
        IGTransaction transaction = mTransactionListAdapter.getTransaction(position);
        Intent intent = new Intent().setClass(this, TransactionProcess.class)
                                    .putExtra("txnid", transaction.getTransactionId());
        startActivityForResult(intent, 13);
    }
}
