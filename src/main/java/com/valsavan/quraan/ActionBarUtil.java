package com.valsavan.quraan;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the screens' action bars and the menu items every screen shares.
 */
final class ActionBarUtil {

    private ActionBarUtil() {
    }

    /**
     * Gets the theme of a screen: its own from the manifest, else the application's.
     *
     * @param activity The screen
     * @return The theme's style resource id, or 0 when the screen is not in the manifest
     */
    static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Sets the background of an action bar.
     *
     * @param actionBar The action bar
     * @param homeAsUp Whether the home icon shows as an "up" button
     * @param background The background
     */
    static void setBackground(ActionBar actionBar, boolean homeAsUp, Drawable background) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setBackgroundDrawable(background);
    }

    /**
     * Shows the screen's label as the action bar's title.
     *
     * @param activity The screen
     * @param actionBar Its action bar
     * @param themeId The screen's theme, from getThemeId
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(getTitle(activity, themeId));
    }

    /**
     * Makes the action bar show its title again when the screen starts.
     *
     * @param actionBar The action bar
     * @param themeId The screen's theme, from getThemeId
     */
    static void updateActionBar(ActionBar actionBar, int themeId) {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Gets the screen's label: the activity's label from the manifest.
     *
     * @param activity The screen
     * @param themeId The screen's theme, from getThemeId
     * @return The label; the activity's current title when the screen is not in the manifest
     */
    static String getTitle(Activity activity, int themeId) {
        PackageManager pm = activity.getPackageManager();
        try {
            return pm.getActivityInfo(activity.getComponentName(), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getTitle().toString();
        }
    }

    /**
     * Adds the menu items every screen shares (About).
     *
     * @param inflater The screen's menu inflater
     * @param menu The options menu
     */
    static void addMenuItems(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.common_menu, menu);
    }

    /**
     * Handles the menu items added by addMenuItems. About shows dialog 0, the About dialog.
     *
     * @param activity The screen
     * @param item The selected item
     * @return true if the item was one of the shared items
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
