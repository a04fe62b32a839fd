/*
 * Checks that clicking the home screen's new-work button starts WorkEditorActivity with no extras,
 * which the editor treats as a new work.
 */
package com.miviria.threedotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void newWorkButtonOpensTheWorkEditorForANewWork() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.newWorkButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkEditorActivity.class.getName(), next.getComponent().getClassName());
        // No extras at all, so neither work_id nor edit_mode reaches the editor.
        assertNull(next.getExtras());
    }
}
