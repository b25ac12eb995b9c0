/*
 * Exercises SlidingPanel's show and hide inside a real activity layout. The panel starts GONE, is
 * shown, hidden with its animation, then shown again. The main looper is idled after each slide
 * call so queued work and animation frames run before the checks.
 */
package com.valsavan.quraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** slide(true, ...) shows the panel; slide(false, true) hides it (GONE) once the hide animation ends. */
@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    @Test
    public void slideShowsAndHidesThePanel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        // Built from an empty attribute set, so the panel's defaults apply.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // A 100-pixel child gives the panel a height to slide over.
        panel.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        // Starting GONE makes the first slide prove that it shows the panel.
        panel.setVisibility(View.GONE);
        parent.addView(panel);
        // Attaching the panel to the activity's window lets its animations run.
        activity.setContentView(parent);

        panel.slide(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Robolectric runs the animation's frames to the end within one idle of the main looper.
        panel.slide(false, true);
        // Right after the call the hide animation is set and the panel is still VISIBLE, so GONE
        // must wait for the animation to end.
        assertNotNull(panel.getAnimation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        // Showing again after the animated hide checks that a panel left GONE by it can come back.
        panel.slide(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
