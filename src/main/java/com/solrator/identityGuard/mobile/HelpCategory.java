/*
 * Activity that lists the entries of one help category, chosen by the "id" intent extra, in a
 * vertical RecyclerView backed by HelpAdapter. Tapping an entry starts that entry's own intent for
 * result with request code 5, and that result is passed to finishIfNotOk. The navigation drawer
 * and toolbar are built through Helpers, and the subtitle depends on whether this category is the
 * top-level info category. The drawer toggle created in onCreate must exist before onPostCreate
 * and onConfigurationChanged use it.
 */
package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.solrator.identityGuard.identity.IGHelp;

public class HelpCategory extends ActivityWithIdle implements View.OnClickListener, HelpAdapter.OnItemClickListener {


    private static final String LOG_COMPONENT = HelpCategory.class.getName();

    private HelpAdapter mHelpAdapter;

    private RecyclerView mHelpCategories;

    // Used to configure the navigation drawer
    private DrawerLayout drawerLayout;
    private NavDrawerAdapter navDrawerAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private String[] options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpcategory);

        Intent intent = getIntent();
        // A missing extra falls back to -1. The cast on the next line needs the id to name a
        // category; a topic id would throw ClassCastException.
        Integer id = intent.getIntExtra("id", -1);
        IGHelp.IGHelpCategory category = (IGHelp.IGHelpCategory) IGHelp.getInstance().get(id);
        setDisableIdle(intent.getBooleanExtra("disableIdle", false));

        // This activity is passed as the click listener, so row taps arrive in onHelpCategoryClick
        // below.
        mHelpAdapter = new HelpAdapter(category.getList(), this);

        mHelpCategories = (RecyclerView) findViewById(R.id.help_list);
        mHelpCategories.setAdapter(mHelpAdapter);
        mHelpCategories.setHasFixedSize(true);
        mHelpCategories.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false));

        // Set up the navigation drawer
        String title = category.getName().equals(getString(R.string.info))
                ? getString(R.string.info)
                : getString(R.string.info_topic, category.getName());

        // The drawer, adapter and toggle are looked up from views in R.layout.helpcategory, so
        // setContentView has to run first.
        drawerLayout = Helpers.getDefaultDrawerLayout(this);

        navDrawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);

        drawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, title);
    }

    @Override
    public void onBackPressed() {
        // Returning RESULT_CANCELED lets the parent screen tell a plain back press apart from a
        // result passed up from deeper help screens.
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Help request
        case 5:
            // Code 5 is the request code used in onHelpCategoryClick, so only results from child
            // help entries reach this call.
            finishIfNotOk(resultCode);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;
        switch (id) {
            case android.R.id.home:
                // Only the home/up button is consumed; other items return false so they are not
                // marked as handled here.
                Util.navigateUp(this);
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Close the drawer
        drawerLayout.closeDrawer(Gravity.START);
        Object isSelected = navDrawerAdapter.onClick(view, this, 0,
                false, getString(R.string.info));
        // The adapter's return value is compared with the info label; only a match reopens help
        // through Util.help and closes this screen.
        if(isSelected != null && isSelected.equals(getString(R.string.info))) {
            Util.help(this, null, RequestCode.HELP, true, true);
            finish();
        }
    }

    @Override
    public void onHelpCategoryClick(View view, int position) {
        // The entry's intent is built with false as its second argument, and code 5 routes the
        // child's result back to onActivityResult.
        startActivityForResult(mHelpAdapter.getHelpItem(position).getIntent(this, false),
        5);
    }
}
