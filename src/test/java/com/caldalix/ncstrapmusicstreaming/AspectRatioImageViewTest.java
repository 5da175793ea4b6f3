/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each case builds the view from an
 * attribute-set builder, gives it a 200x100 bitmap and reads the measured size back as "width x
 * height". The first test checks that the adjust attribute picks which side follows the image's
 * 2:1 ratio within the measure specs. The second checks that an ancestor named by parentId, scaled
 * by widthRatio and heightRatio, caps the size.
 */
package com.caldalix.ncstrapmusicstreaming;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A view showing a 200x100 image, measured against the specs; returns "width x height".
     */
    private String measure(Robolectric.AttributeSetBuilder attributes, FrameLayout parent, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The drawable's bounds are set to the bitmap's own size, so the 2:1 ratio the assertions
        // rely on shows in the bounds as well.
        view.getDrawable().setBounds(0, 0, 200, 100);
        // With a parent, the view is attached to a tree that a parentId lookup can climb; a null
        // parent measures the view detached.
        if (parent != null)
            parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void heightFollowsTheWidthAndBothFitTheBounds() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        // The width is exactly 300 and the height is free, so the height follows the width at 2:1:
        // 300 / 2 = 150.
        assertEquals("300x150", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height"),
                null, exactly300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        // Both sides may grow to 300, so the width takes 300 and the height follows at 150.
        assertEquals("300x150", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height|width"),
                null, atMost300, atMost300));
        // The height is fixed at 50, so the width follows at 50 * 2 = 100, even though the width
        // spec is EXACTLY 300.
        assertEquals("100x50", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width"),
                null, exactly300, MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY)));
    }

    @Test
    public void aNamedParentScaledByTheRatiosBoundsTheView() {
        FrameLayout outer = new FrameLayout(context);
        // This is the id that parentId names. The outer frame's 400x400 layout params are the
        // bounds the ratios scale.
        outer.setId(R.id.track_list);
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(context);
        outer.addView(inner);
        // The 1000 bound is loose, so only the named parent limits the size: 400 * 0.5 = 200 each
        // way, and a 2:1 image in a 200x200 box is 200x100.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        assertEquals("200x100", measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.parentId, "@id/track_list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5"), inner, spec, spec));
    }
}
