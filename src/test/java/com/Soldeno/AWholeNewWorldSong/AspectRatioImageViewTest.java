/*
 * Robolectric checks of AspectRatioImageView measuring. Each test sets the view's custom
 * attributes through a built AttributeSet, gives it a drawable with a fixed intrinsic size,
 * measures it with chosen specs and checks the measured size. The cases are a plain ratio fit,
 * caps taken from a named ancestor's size, and an ancestor id that cannot be found.
 */
package com.Soldeno.AWholeNewWorldSong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Overrides the intrinsic size so the drawable has a known ratio for the view to follow.
     */
    private static Drawable drawable(final int width, final int height) {
        return new ColorDrawable(0xff336699) {
            @Override public int getIntrinsicWidth() { return width; }
            @Override public int getIntrinsicHeight() { return height; }
        };
    }

    /**
     * A 200x100 drawable has a 2:1 ratio, so an exact width of 300 gives a height of 150, which
     * fits under the 1000 AT_MOST bound.
     */
    @Test
    public void heightFollowsWidthByDrawableRatio() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(200, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsBothBounds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The ancestor's id matches the relativeTo value, which is how the view's attributes name
        // it.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.relativeTo, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Adding the view makes the FrameLayout its parent, so the ancestor named by relativeTo is
        // above it in the hierarchy.
        ancestor.addView(view);
        view.setImageDrawable(drawable(200, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // Capped to 200x200 by the ancestor, then fitted: 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void ancestorIdNotFoundLeavesTheSizeUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height")
                .addAttribute(R.attr.relativeTo, "@id/recycler")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(200, 100));
        // The activity's content view is this view itself, so nothing above it carries the
        // recycler id.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
