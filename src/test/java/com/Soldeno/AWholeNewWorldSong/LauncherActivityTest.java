/*
 * Robolectric test of LauncherActivity. Its list, the first child of the content view, must show
 * three entries with "A Whole New World II" second, and clicking position 2 must start
 * Audio532552.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsTheScreensAndOpensTheChosenOne() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // populateItems turns the adapter's rows into child views so getChildAt can read their
        // text.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        assertEquals("A Whole New World II", ((TextView) list.getChildAt(1)).getText().toString());
        shadowOf(list).performItemClick(2);
        assertEquals(Audio532552.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
