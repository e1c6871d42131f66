/*
 * Checks the size AspectRatioImageView measures for a 100x50 drawable under each adjust setting
 * and under a limit taken from an ancestor. The view helper builds the view from an attribute set
 * with 0.5 ratios and the recycler id. The measure helper applies two EXACTLY specs and returns
 * the result as "WxH". The expected sizes show that the ancestor's limit is half its size less the
 * view's padding.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 2: the measuring rules of AspectRatioImageView, with a 100x50 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * An intrinsicWidth of -1 leaves the drawable with no intrinsic width, which is the case
     * checked for the plain measure. The height is 50 in every call, so a width of 100 gives a 2:1
     * ratio.
     */
    private static AspectRatioImageView view(String adjust, int intrinsicWidth) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.ratioViewId, "@id/recycler").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(intrinsicWidth);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so any result that differs from width x height comes from the view's
     * own measuring.
     */
    private static String measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresByTheAdjustFlagsAndTheAncestorLimit() {
        // Both: the largest size that fits inside both limits; one flag keeps that side.
        assertEquals("300x150", measure(view("width|height", 100), 300, 200));
        assertEquals("300x150", measure(view("width", 100), 300, 900));
        // With only the height kept, 200 high at 2:1 gives 400 wide, which is inside the 900 spec.
        assertEquals("400x200", measure(view("height", 100), 900, 200));
        // No intrinsic size: the plain ImageView measure.
        assertEquals("300x200", measure(view("width|height", -1), 300, 200));
        // Half the ancestor with the id, less the padding: a fixed layout size, else its measured size.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(middle);
        AspectRatioImageView view = view("width|height", 100);
        view.setPadding(10, 10, 10, 10);
        middle.addView(view);
        // The ancestor's fixed 400x300 halves to 200x150, and 10 of padding on each side leaves
        // 180x130. At 2:1 that fits as 180x90, and adding the padding back gives 200x110.
        assertEquals("200x110", measure(view, 1000, 1000));
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // With MATCH_PARENT params the ancestor must be measured first so that its measured
        // 600x400 can be used: half is 300x200, less padding 280x180, content 280x140, and 300x160
        // with padding.
        measure(ancestor, 600, 400);
        assertEquals("300x160", measure(view, 1000, 1000));
    }
}
