package com.solrator.identityGuard.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

/**
 * Layout helpers used by activities.
 *
 */
public class Helpers {

    // The name of this component
    public static final String LOG_COMPONENT = Helpers.class.getName();

    /**
     * Get default navigation drawer
     *
     * @param activity the activity that the drawer will be attached to
     * @return the default navigation drawer layout
     */
    public static DrawerLayout getDefaultDrawerLayout(Activity activity) {
        // The activity's layout must contain R.id.drawer_layout; there is no null check before
        // use.
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // A transparent scrim leaves the content undimmed while the drawer is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        return drawerLayout;
    }

    /**
     * Close nav drawer
     *
     * @param activity the current activity
     */
    public static void navDrawerClose(Activity activity) {
        // Unlike getDefaultDrawerLayout, this tolerates layouts without a drawer.
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Creates and returns a default navigation drawer adapter for a given
     * activity and click listener.
     *
     * @param activity the activity that the drawer will be attached to
     * @param clickListener the listener that will invoked when nav drawer items are clicked
     * @return the default navigation drawer adapter
     */
    public static NavDrawerAdapter getDefaultNavDrawerAdapter(Activity activity, View.OnClickListener clickListener) {
        NavDrawerAdapter drawerAdapter = new NavDrawerAdapter(activity, clickListener);
        // The layout must contain R.id.left_drawer as a ListView.
        ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        drawerList.setAdapter(drawerAdapter);
        return drawerAdapter;
    }

    /**
     * Installs and returns a {@link ActionBarDrawerToggle} with default icons and toolbar based on a given activity. This
     * gives each activity a hamburger icon to invoke the navigation drawer, and an animation when opening
     * and closing it.
     *
     * @param activity the activity for the drawer and toolbar
     * @param drawerLayout drawer layout that contains nav drawer list
     * @param subTitleResId resource id for the subtitle string
     * @return the drawer toggle
     */
    public static ActionBarDrawerToggle getDefaultDrawerToggleAndConfigureToolbar(AppCompatActivity activity, DrawerLayout drawerLayout,
                                                                                  Integer subTitleResId) {
        // subTitleResId must not be null, because it is unboxed when passed to getString.
        return getDefaultDrawerToggleAndConfigureToolbar(activity, drawerLayout, activity.getString(subTitleResId), null);
    }

    /**
     * Installs and returns a {@link ActionBarDrawerToggle} with default icons and toolbar based on a given activity. This
     * gives each activity a hamburger icon to invoke the navigation drawer, and an animation when opening
     * and closing it.
     *
     * @param activity the activity for the drawer and toolbar
     * @param drawerLayout drawer layout that contains nav drawer list
     * @param subTitleResId resource id for the subtitle string
     * @param appColor app color to set the toolbar to
     * @return the drawer toggle
     */
    public static ActionBarDrawerToggle getDefaultDrawerToggleAndConfigureToolbar(AppCompatActivity activity, DrawerLayout drawerLayout,
                                                                                  Integer subTitleResId, String appColor) {
        return getDefaultDrawerToggleAndConfigureToolbar(activity, drawerLayout, activity.getString(subTitleResId), appColor);
    }

    /**
     * Get default navigation drawer toggle that is also linked to a given
     * activity's toolbar. This gives each activity a hamburger icon which
     * creates an animation once the navigation drawer is open and closed.
     *
     * @param activity the activity to display the drawer and toolbar on
     *
     * @param drawerLayout drawer layout that contains nav drawer list
     *
     * @param subTitle the subtitle string
     *
     * @return default navigation drawer toggle that is linked to the
     * given activity's toolbar
     */
    public static ActionBarDrawerToggle getDefaultDrawerToggleAndConfigureToolbar(AppCompatActivity activity,
                                                                                  DrawerLayout drawerLayout,
                                                                                  String subTitle) {
        return getDefaultDrawerToggleAndConfigureToolbar(activity, drawerLayout, subTitle, null);
    }

    /**
     * Get default navigation drawer toggle that is also linked to a given
     * activity's toolbar. This gives each activity a hamburger icon which
     * creates an animation once the navigation drawer is open and closed.
     *
     * @param activity the activity to display the drawer and toolbar on
     * @param drawerLayout drawer layout that contains nav drawer list
     * @param subTitle the subtitle string
     * @param appColor app color to set the toolbar to
     *
     * @return default navigation drawer toggle that is linked to the
     * given activity's toolbar
     */
    public static ActionBarDrawerToggle getDefaultDrawerToggleAndConfigureToolbar(final AppCompatActivity activity,
                                                                                  final DrawerLayout drawerLayout,
                                                                                  String subTitle, String appColor) {
        // Returns null when the layout has no R.id.toolbar_actionbar, so callers must check before
        // calling syncState or onConfigurationChanged.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        ActionBarDrawerToggle drawerToggle;
        if (toolbar == null) {
            // There is no toolbar
            LogDelegate.logInfo(LOG_COMPONENT, "There is no toolbar to configure for this activity: " + activity.getClass().getName());
            drawerToggle = null;
        } else {
            // Set up the toolbar to work with the navigation drawer
            toolbar.setTitle(R.string.app_name);

            // The title is always the app name. A null subtitle leaves any existing subtitle in
            // place.
            if (subTitle != null) {
                toolbar.setSubtitle(subTitle);
            }

            // Tapping the navigation icon opens a closed drawer and closes an open one.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                }
            });

            if(appColor != null) {
                // A null appColor keeps the toolbar's background from the layout.
                toolbar.setBackgroundDrawable(new ColorDrawable(Util.toAndroidColor(appColor)));
            }

            // The toolbar becomes the support action bar before the toggle is created, because the
            // toggle drives that toolbar's navigation icon.
            activity.setSupportActionBar(toolbar);

            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // The options menu is rebuilt on every open and close so it can reflect the
                    // drawer state.
                    activity.getDelegate().invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    activity.getDelegate().invalidateOptionsMenu();
                }
            };
            // Set the drawer toggle as the DrawerListener
            drawerLayout.addDrawerListener(drawerToggle);
        }
        return drawerToggle;
    }

    /**
     * Gets default action bar with given activity's toolbar
     *
     * @param activity the activity to display the action bar on
     * @param subTitleResId resource id for the subtitle string
     * @param isDisplayHomeAsUpEnabled true to enable the back arrow.
     * @return default action bar
     */
    public static ActionBar getDefaultActionBar(AppCompatActivity activity, int subTitleResId,
                                                boolean isDisplayHomeAsUpEnabled) {
        // Throws NullPointerException if the activity has no support action bar, for example
        // before getDefaultDrawerToggleAndConfigureToolbar installed the toolbar.
        ActionBar actionBar = activity.getSupportActionBar();
        // Set up the action bar
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(subTitleResId);
        actionBar.setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled);
        return actionBar;
    }
}
