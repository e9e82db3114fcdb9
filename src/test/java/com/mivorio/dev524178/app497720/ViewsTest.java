/*
 * Checks three view pieces on their own, each without a running screen of the app. The grid test
 * lays out a RecyclerView in a plain activity, then attaches it a second time, and checks that
 * ColumnGridLayoutManager picks the same span count both times. The image test measures
 * AspectRatioImageView around a 200 by 100 drawable under two aspectMatch settings. The Glide test
 * finds the app's module through the manifest and reads the decode format it sets on a builder.
 */
package com.mivorio.dev524178.app497720;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void gridPicksTheColumnCountClosestToThePreferredWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The app theme is set before views are made so that they get the app's styled attributes.
        activity.setTheme(R.style.AppTheme);
        RecyclerView recycler = new RecyclerView(activity);
        // Starts with one span; the count checked later is the one chosen from the width after
        // layout.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        recycler.setLayoutManager(manager);
        // 360dp at mdpi is 360px: 1000px gives 1000, 500, 333 and 250 per column; 3 is closest.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1000, 500));
        // Idling the main looper runs the pending layout pass, which is where the span count is
        // chosen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        // Returning to the screen attaches the list again at the same width.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        parent.addView(recycler, new ViewGroup.LayoutParams(1000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void aspectRatioImageFollowsTheDrawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200 by 100 drawable gives a 2:1 width-to-height ratio for both views below.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        // With aspectMatch "width" the exact width 300 sets the height to 300 × 100 / 200 = 150,
        // even though up to 1000 was allowed.
        AspectRatioImageView byWidth = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build());
        byWidth.setImageDrawable(drawable);
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, byWidth.getMeasuredHeight());

        // With "width|height" and both at most 300: a width of 300 needs a height of 150, which
        // fits, while a height of 300 would need a width of 600, so 300 by 150 is chosen.
        AspectRatioImageView fit = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width|height").build());
        fit.setImageDrawable(drawable);
        fit.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void glideModuleIsRegisteredAndSetsTheDecodeFormat() throws Exception {
        // ManifestParser reads the GlideModule entries from the manifest's meta-data, so this
        // checks the registration as well as the class.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // decodeFormat is read through reflection, with access forced by setAccessible, to see
        // what applyOptions set on the builder.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
