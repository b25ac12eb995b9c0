/*
 * Checks that the About dialog's analytics notice shows only when the stored analytics setting is
 * on, both when an open dialog is updated and when a new dialog is built.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The About dialog's analytics notice follows the stored analytics setting. */
@RunWith(RobolectricTestRunner.class)
public class AboutDialogsTest {

    @Test
    public void analyticsNoticeShowsOnlyWithTheSettingOn() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup so that it is in place when the activity is created.
        controller.get().setTheme(com.actionbarsherlock.R.style.Theme_Sherlock);
        Activity activity = controller.setup().get();
        Analytics.init(activity);

        AlertDialog dialog = AboutDialogs.createAboutDialog(activity);
        dialog.show();
        View notice = dialog.findViewById(R.id.analytics_notice);
        // With no analytics setting stored, the notice starts hidden.
        assertEquals(View.GONE, notice.getVisibility());

        setAnalytics(activity, true);
        // Refreshes the notice of the dialog already on screen from the setting just stored.
        AboutDialogs.updateAnalyticsNotice(dialog);
        assertEquals(View.VISIBLE, notice.getVisibility());

        dialog.dismiss();
        // A new dialog takes the stored setting itself, with no update call.
        dialog = AboutDialogs.createAboutDialog(activity);
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.analytics_notice).getVisibility());
    }

    private static void setAnalytics(Activity activity, boolean on) {
        // commit writes synchronously, so the next read of the preferences sees the value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(Analytics.KEY_ENABLED, on).commit();
    }
}
