/*
 * Activity that shows one help topic, chosen by the "id" intent extra, as HTML in a WebView under
 * the standard drawer and toolbar, using the topic name as subtitle. For Arabic-style locales the
 * HTML is wrapped in a right-to-left root element. A back press returns RESULT_CANCELED. A child
 * opened with request code 5 that returns any other result is passed up and closes this screen as
 * well, so a choice made deep in help goes back up the whole stack.
 */
package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.solrator.identityGuard.identity.IGHelp;

import java.util.Locale;

public class HelpTopic extends ActivityWithIdle implements View.OnClickListener {

    // Used to configure the navigation drawer
    private DrawerLayout drawerLayout;
    private NavDrawerAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private ListView mDrawerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.helptopic);

        // Get arguments and retrieve Help Topic details
        Intent intent = getIntent();
        // Defaults to -1 when absent; the cast below requires the id to name a topic, not a
        // category.
        Integer id = intent.getIntExtra("id", -1);
        IGHelp.IGHelpTopic topic = (IGHelp.IGHelpTopic) IGHelp.getInstance().get(id);
        setDisableIdle(intent.getBooleanExtra("disableIdle", false));

        drawerLayout = Helpers.getDefaultDrawerLayout(this);

        drawerAdapter = Helpers.getDefaultNavDrawerAdapter(this, this);

        // The drawer views come from R.layout.helptopic, so this setup depends on the
        // setContentView call above.
        drawerToggle = Helpers.getDefaultDrawerToggleAndConfigureToolbar(this, drawerLayout, topic.getName());

        // Fix RTL issue with locales which are read right to left
        String value = topic.getValue();
        // Only default languages whose code contains "ar" get the RTL wrapper; all others load the
        // topic value unchanged.
        if (Locale.getDefault().getLanguage().contains("ar")) {
            value = "<html dir=\"RTL\">" + topic.getValue() + "</html>";
        }
        WebView wv = (WebView) findViewById(R.id.contents);
        // A null base URL and the text/html type with UTF-8 make the WebView render the string as
        // a self-contained page.
        wv.loadDataWithBaseURL(null, value, "text/html", "UTF-8", null);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Help request
        case 5:
            // A cancelled child leaves this topic open; any other result is copied to this
            // activity's result before it finishes.
            if (resultCode != Activity.RESULT_CANCELED) {
                setResult(resultCode, null);
                finish();
            }
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            case android.R.id.home:
                // Only the home/up button is handled; other items return false so they are not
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
        // Unlike HelpCategory, this passes CLEAR_TOP with SINGLE_TOP and true to the drawer
        // adapter and ignores its return value.
        drawerAdapter.onClick(view, this, Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP, true, getString(R.string.info));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Needs drawerToggle from onCreate; it aligns the toolbar icon with the drawer state after
        // any restore.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
