/*
 * Robolectric tests that measure AspectRatioImageView under different adjust flags and size
 * limits, and compare the result with sizes worked out by hand. Every view gets the same 200x100
 * drawable and the same padding, so each expected size is the content size plus 10 in width and 20
 * in height. A signed size chooses between an exact and an at-most measure spec, so one helper
 * covers both match_parent and wrap_content. The last test nests the view under a target layout
 * whose size and ratios cap the content.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView measures itself to its drawable's aspect ratio (a 200x100 drawable here). */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        // 5 px on the left and right and 10 px at the top and bottom: the expectations add 10 to
        // the width and 20 to the height.
        view.setPadding(5, 10, 5, 10);
        return view;
    }

    private static AttributeSetBuilder adjust(String flags) {
        // The flags are given in the attribute's string form, such as "width|height", as a layout
        // file would give them.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, flags);
    }

    /** Measures in a width and height (negative: match_parent, else wrap_content in that space). */
    private static void assertMeasures(int width, int height, AspectRatioImageView view, int specWidth, int specHeight) {
        view.measure(spec(specWidth), spec(specHeight));
        // Comparing one "WxH" string makes a failure message show both measured dimensions at
        // once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    private static int spec(int size) {
        // A spec of -300 gives EXACTLY 300, and 1000 gives AT_MOST 1000, a limit large enough to
        // leave the other dimension free.
        return size < 0 ? MeasureSpec.makeMeasureSpec(-size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        // Both: fits inside 300x300 less padding (290x280), 1.45 times the drawable.
        assertMeasures(290 + 10, 145 + 20, view(adjust("width|height")), 300, 300);
        // The README's layout: match_parent width, the height follows it (290 wide gives 145 high).
        assertMeasures(300, 145 + 20, view(adjust("width")), -300, 1000);
        // The width follows a given height (80 high gives 160 wide).
        assertMeasures(160 + 10, 100, view(adjust("height")), 1000, -100);
    }

    @Test
    public void targetViewLimitsTheSize() {
        // targetView names a layout by id, and the two ratios are fractions of its width and
        // height that bound the view, padding included.
        AspectRatioImageView view = view(adjust("width|height")
                .addAttribute(R.attr.targetView, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25"));
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(R.id.contentAdLayout);
        // The expected limits are worked out from these 400x400 layout params; the target itself
        // is never measured.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The extra layer puts the target two levels above the view, so the limit has to be found
        // beyond the view's direct parent.
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        target.addView(inner);
        inner.addView(view);
        // Limited to 400 * 0.5 - 10 = 190 wide and 400 * 0.25 - 20 = 80 high: 0.8 times the drawable.
        assertMeasures(160 + 10, 80 + 20, view, 300, 300);
    }
}
