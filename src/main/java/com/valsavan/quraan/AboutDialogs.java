package com.valsavan.quraan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Creates the About dialog.
 */
final class AboutDialogs {

    /**
     * Creates the About dialog.
     *
     * @param context An activity or application context
     * @return The About dialog
     */
    static AlertDialog createAboutDialog(Context context) {
        // The title comes from the plain context; only the inflated views and the dialog frame use
        // the AboutDialog style.
        final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The inflater and the builder both use this wrapper, so the layout and the dialog share
        // one theme.
        final Context dialogContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        final View aboutView = View.inflate(dialogContext, R.layout.about_dialog, null);

        // Populate data
        TextView tv = (TextView) aboutView.findViewById(R.id.app_version);
        // Every lookup is null-checked, so a layout that lacks any of these views still builds the
        // dialog.
        if (tv != null) {
            // Html.fromHtml lets the format string carry markup. The version is empty when the
            // package lookup fails.
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersionName(context))));
        }

        tv = (TextView) aboutView.findViewById(R.id.app_developer);
        if (tv != null) {
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView) aboutView.findViewById(R.id.build_version);
        if (tv != null) {
            // Set as plain text, unlike the version and developer lines, so markup here shows
            // literally.
            tv.setText(context.getString(R.string.about_dialog_build_version, "4.5.1/329"));
        }

        tv = (TextView) aboutView.findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }

        View sv = aboutView.findViewById(R.id.about_separator);
        if (sv != null) {
            sv.setVisibility(View.VISIBLE);
        }

        sv = aboutView.findViewById(R.id.about_andromo);
        if (sv != null) {
            sv.setVisibility(View.GONE);
        }

        sv = aboutView.findViewById(R.id.andromo_logo);
        if (sv != null) {
            sv.setVisibility(View.GONE);
        }

        sv = aboutView.findViewById(R.id.andromo_banner);
        if (sv != null) {
            sv.setVisibility(View.GONE);
        }

        tv = (TextView) aboutView.findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        AdsManager.loadAds();

        // Show the analytics notice only when it applies
        sv = aboutView.findViewById(R.id.analytics_notice);
        if (sv != null) {
            // Decided once at creation; updateAnalyticsNotice re-evaluates it for a dialog that
            // already exists.
            sv.setVisibility(Analytics.shouldShowNotice(context) ? View.VISIBLE : View.GONE);
        }

        // Log dialog display
        Analytics.logEvent("About Dialog", "Shown");

        // A null listener on the OK button still dismisses the dialog.
        return new AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setView(aboutView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Updates the visibility of the analytics notice inside the About dialog
     *
     * @param dialog The About dialog
     */
    static void updateAnalyticsNotice(Dialog dialog) {
        // While analytics is disabled, the notice keeps the visibility it was given at creation.
        if (Analytics.isEnabled()) {
            final View sv = dialog.findViewById(R.id.analytics_notice);
            if (sv != null) {
                sv.setVisibility(Analytics.shouldShowNotice(dialog.getContext()) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Gets the application version name from the PackageManager.
     *
     * @param ctx An activity or application context
     * @return The application version string, or an empty string if it can not be found
     */
    private static String getAppVersionName(Context ctx) {
        String appVersionName;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty version instead of an exception, so the About text
            // still formats.
            appVersionName = "";
        }
        return appVersionName;
    }

}
