/*
 * Launches the app's launcher activity with a ServiceRig behind it, prints its visible views,
 * clicks one list row and prints the activity that click starts. The two print methods lay the
 * decor view out at a fixed size, then walk the tree depth-first, printing buttons, seek bars and
 * non-empty text.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: launches the activity the manifest marks MAIN/LAUNCHER, prints
 * what it shows, opens the screen at row -Dscreen (1 = first) and prints that screen too. Run
 * with: mvn -B -q test -Dtest=StartApp [-Dscreen=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ServiceRig rig = new ServiceRig();
        // The launch intent comes from the manifest through the package manager, so whichever
        // activity is marked MAIN/LAUNCHER gets built.
        Intent launch = rig.app.getPackageManager().getLaunchIntentForPackage(rig.app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(launcher);
        // Assumes the launcher's content view is a ListView.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // For -Dscreen=3 the row is 2. That value is passed as both position and id, and with no
        // property the first row is used.
        int row = Integer.getInteger("screen", 1) - 1;
        list.performItemClick(null, row, row);
        // Robolectric records the started activity rather than launching it, so it is built by
        // hand from the recorded intent.
        Intent chosen = org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(chosen.getComponent().getClassName()).asSubclass(Activity.class), chosen).setup().get();
        // Pumps before printing so that service replies reach the screen.
        rig.pump();
        print(screen);
    }

    private static void print(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 480 x 1600 layout gives the same output on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, "");
    }

    /**
     * A hidden view is skipped along with its whole subtree. Image buttons print their content
     * description, seek bars print a tag, and text views print only when their text is non-empty.
     * Groups recurse and add indentation only when they have more than one child, so chains of
     * single-child wrappers stay flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageButton) {
            System.out.println(indent + "[" + view.getContentDescription() + (view.isEnabled() ? "]" : " (disabled)]"));
        } else if (view instanceof SeekBar) {
            System.out.println(indent + "[seek bar" + (view.isEnabled() ? "]" : " (disabled)]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), group.getChildCount() > 1 ? indent + "  " : indent);
            }
        }
    }
}
