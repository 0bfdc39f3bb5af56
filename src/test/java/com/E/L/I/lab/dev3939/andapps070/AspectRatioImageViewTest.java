/*
 * Each test measures an AspectRatioImageView under exact measure specs. The adjust attribute names
 * which side is recomputed from the drawable's 2:1 aspect ratio, and the other side keeps its
 * given size.
 */
package com.E.L.I.lab.dev3939.andapps070;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView view(String adjust, boolean withDrawable) {
        return view(Robolectric.buildActivity(Activity.class).create().get(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build(), withDrawable);
    }

    private AspectRatioImageView view(Activity activity, AttributeSet attrs, boolean withDrawable) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        if (withDrawable) {
            // The intrinsic size is fixed at 200×100, so every expected result follows a 2:1
            // ratio.
            Drawable drawable = new ColorDrawable(0xff000000) {
                @Override public int getIntrinsicWidth() { return 200; }
                @Override public int getIntrinsicHeight() { return 100; }
            };
            view.setImageDrawable(drawable);
        }
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidth() {
        AspectRatioImageView view = view("width", true);
        // The width stays 400 and the height becomes 400 / 2 = 200, overriding the exact 50.
        view.measure(exactly(400), exactly(50));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        AspectRatioImageView view = view("height", true);
        // The height stays 300 and the width becomes 300 × 2 = 600, overriding the exact 50.
        view.measure(exactly(50), exactly(300));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void bothKeepTheImageInsideTheSpace() {
        AspectRatioImageView view = view("width|height", true);
        // With both sides adjustable, the 2:1 image is fitted inside the 300×300 space as 300×150.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorCarriesLimitsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.parentId, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = view(activity, attrs, true);
        activity.setContentView(view);
        view.measure(exactly(400), exactly(50));
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void withoutDrawableMeasuresNormally() {
        // With no drawable there is no ratio, so the exact specs 120×80 are kept as they are.
        AspectRatioImageView view = view("width|height", false);
        view.measure(exactly(120), exactly(80));
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }
}
