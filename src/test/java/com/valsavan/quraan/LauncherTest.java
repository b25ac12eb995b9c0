/*
 * Reads the manifest's launcher entries through AppHost, expects five, and starts each entry's
 * screen in turn. It checks the action bar title against the entry's label and the list rows
 * against the screen's track titles array, then finishes the screen before starting the next.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screens from the manifest's launcher entries, as the home screen does, and prints for
 * a person what each shows: its title and its rows. {@code -Dscreen=Audio43173} starts just that
 * one.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void eachLauncherEntryShowsItsLabelAndOneRowPerTrack() throws Exception {
        AppHost host = new AppHost();
        // An empty default means every screen is started.
        String only = System.getProperty("screen", "");
        List<ActivityInfo> entries = host.launcherEntries();
        assertEquals(5, entries.size());
        int started = 0;
        for (ActivityInfo entry : entries) {
            // Takes the simple class name after the last dot; it also prefixes that screen's
            // resource arrays.
            String screen = entry.name.substring(entry.name.lastIndexOf('.') + 1);
            if (!only.isEmpty() && !only.equals(screen)) {
                continue;
            }
            SherlockListActivity activity = (SherlockListActivity) host.start(screen);
            host.settle();
            String title = activity.getSupportActionBar().getTitle().toString();
            assertEquals(entry.loadLabel(host.app.getPackageManager()).toString(), title);

            // Looks the array up by name at run time, so each screen needs an array named after it
            // with the _track_titles suffix.
            String[] titles = host.app.getResources().getStringArray(host.app.getResources()
                    .getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()));
            ListView list = ((ListActivity) activity).getListView();
            assertEquals(titles.length, list.getAdapter().getCount());
            StringBuilder shown = new StringBuilder(screen + ": \"" + title + "\"\n");
            for (int i = 0; i < titles.length; i++) {
                // Each getView call gets no recycled view, so the title and the description come
                // from two fresh builds of the same row.
                TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.title_text);
                TextView description = list.getAdapter().getView(i, null, list).findViewById(R.id.description_text);
                assertEquals(titles[i], row.getText().toString());
                shown.append("  ").append(i + 1).append(". ").append(row.getText())
                        .append(" - ").append(description.getText()).append('\n');
            }
            System.out.print(shown);
            host.finish();
            started++;
        }
        // Fails when the screen property matched no launcher entry, so a mistyped name does not
        // pass silently.
        assertTrue("No screen started" + (only.isEmpty() ? "" : " named " + only), started > 0);
    }
}
