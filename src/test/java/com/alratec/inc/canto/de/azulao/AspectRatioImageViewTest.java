/*
 * Checks how AspectRatioImageView sizes itself to keep a 400x300 drawable's 4:3 ratio when
 * measured under AT_MOST specs. Each test builds a view from layout attributes with view(),
 * measures it with measure() and reads back the measured size. The aspect_flags value picks which
 * side follows the other, and a width ratio together with a parent view id brings an ancestor's
 * width into the result.
 */
package com.alratec.inc.canto.de.azulao;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /** A view showing a 400x300 drawable, built from its layout attributes. */
  private static AspectRatioImageView view(String flags, String widthRatio) {
    // The flags attribute is set on every view, while the ratio and ancestor id are added only
    // when a width ratio is given, so a null ratio leaves both unset.
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspect_flags, flags);
    if (widthRatio != null) {
      attrs.addAttribute(R.attr.aspect_width_ratio, widthRatio)
           .addAttribute(R.attr.aspect_parent_view_id, "@id/recycler");
    }
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    GradientDrawable drawable = new GradientDrawable();
    // setSize gives the drawable its 400x300 intrinsic size, the 4:3 ratio every expected number
    // below is traced from.
    drawable.setSize(400, 300);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(AspectRatioImageView view, int width, int height) {
    // Both specs are AT_MOST, so the sizes are upper limits that the view may measure below.
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                 MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
  }

  @Test
  public void heightFollowsWidth() {
    AspectRatioImageView view = view("1", null);
    measure(view, 200, 1000);
    // A width of 200 out of 400 is a scale of 0.5, and 300 * 0.5 gives the height 150.
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void widthFollowsHeight() {
    AspectRatioImageView view = view("2", null);
    // A height of 150 out of 300 is a scale of 0.5, and 400 * 0.5 gives the width 200.
    measure(view, 1000, 150);
    assertEquals(200, view.getMeasuredWidth());
  }

  @Test
  public void bothFitTheSmallerScale() {
    AspectRatioImageView view = view("3", null);
    // Width alone would allow 800 / 400 = 2, but height allows only 150 / 300 = 0.5; the smaller
    // scale wins, giving 200x150.
    measure(view, 800, 150);
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void namedAncestorLimitsTheWidth() {
    AspectRatioImageView view = view("1", "0.5");
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    parent.setId(R.id.recycler);
    parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
    parent.addView(view);
    // The ancestor with id recycler is 400 wide and the ratio is 0.5, so the width is held to 200
    // although the spec allows 1000, and 200 / 400 of 300 gives 150.
    measure(view, 1000, 1000);
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void walkStopsAtTheWindowWhenNoAncestorHasTheId() {
    AspectRatioImageView view = view("1", "0.5");
    Activity activity = Robolectric.setupActivity(Activity.class);
    activity.setContentView(view);
    // No ancestor carries the recycler id, so the lookup has to end at the window without failing;
    // the 200 width spec alone then gives the height 150.
    measure(view, 200, 1000);
    assertEquals(150, view.getMeasuredHeight());
  }
}
