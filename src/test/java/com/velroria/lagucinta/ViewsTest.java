/*
 * Measures and lays out custom views under Robolectric to check their sizing, attribute reading
 * and divider placement. Each test builds attributes with Robolectric.buildAttributeSet, so the
 * views read them as they would from XML. It then drives measure, and layout where needed,
 * directly with exact MeasureSpecs. Private fields are read by reflection where the view offers no
 * getter.
 */
package com.velroria.lagucinta;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
  /**
   * JUnit builds a new instance for each test, so every test gets its own set-up activity for
   * resources, theme and a content root.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * An EXACTLY spec offers the view exactly size pixels.
   */
  private static int exactly(int size) {
    return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
  }

  @Test
  public void aspectRatioImageViewFitsDrawableAndAncestorCap() {
    AttributeSet fitWidth = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width").build();
    AspectRatioImageView view = new AspectRatioImageView(activity, fitWidth);
    // A 200x100 bitmap with width fitting: the height follows the width, 300 * 100 / 200 = 150,
    // even though 1000 was offered.
    view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    view.measure(exactly(300), exactly(1000));
    assertEquals(150, view.getMeasuredHeight());

    // The ancestor is 400x200 through its layout params. A height ratio of 0.5 caps the height at
    // 100, and a width ratio of 1.0 allows 400, so the square image is expected at 100x100 inside
    // a 400x400 offer.
    AttributeSet capped = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width|height")
        .addAttribute(R.attr.ancestorId, "@android:id/content").addAttribute(R.attr.heightRatio, "0.5")
        .addAttribute(R.attr.widthRatio, "1.0").build();
    FrameLayout ancestor = new FrameLayout(activity);
    // The id has to match ancestorId, or no cap applies.
    ancestor.setId(android.R.id.content);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 200));
    AspectRatioImageView inner = new AspectRatioImageView(activity, capped);
    inner.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    ancestor.addView(inner);
    inner.measure(exactly(400), exactly(400));
    assertEquals(100, inner.getMeasuredHeight());
    assertEquals(100, inner.getMeasuredWidth());

    // No ancestor has the list id, because setContentView places the view under content, so no cap
    // applies. The square image then fits the 400x300 offer by height, and its width is expected
    // to be 300.
    AttributeSet absent = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width|height")
        .addAttribute(R.attr.ancestorId, "@android:id/list").addAttribute(R.attr.heightRatio, "0.5").build();
    AspectRatioImageView uncapped = new AspectRatioImageView(activity, absent);
    uncapped.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    activity.setContentView(uncapped);
    uncapped.measure(exactly(400), exactly(300));
    assertEquals(300, uncapped.getMeasuredWidth());
  }

  @Test
  public void slidingPanelReadsItsDuration() throws Exception {
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build();
    SlidingPanel panel = new SlidingPanel(activity, attrs);
    java.lang.reflect.Field duration = SlidingPanel.class.getDeclaredField("duration");
    duration.setAccessible(true);
    assertEquals(120, duration.getInt(panel));
  }

  /**
   * Reports position 2 as having no divider. The expected offsets below rely on this, giving row 2
   * an empty Rect.
   */
  static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
    Holder(View v) {
      super(v);
    }

    @Override
    public boolean isDividerVisible() {
      return getAdapterPosition() != 2;
    }
  }

  @Test
  public void dividerOffsetsForFirstMiddleLastAndHiddenRows() throws Exception {
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(new RecyclerView.Adapter<Holder>() {
      @Override
      public Holder onCreateViewHolder(ViewGroup parent, int type) {
        View v = new View(activity);
        v.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
        return new Holder(v);
      }

      @Override
      public void onBindViewHolder(Holder holder, int position) {
      }

      @Override
      public int getItemCount() {
        return 4;
      }
    });
    // No AttributeSet is passed, so the decoration works from the theme's listDivider and the
    // material_padding dimension that the test reads back.
    SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
    list.addItemDecoration(decoration);
    // Measure and layout have to run so that the four 10 px rows become children; getChildAt below
    // needs all four laid out within the 1000 px height.
    list.measure(exactly(100), exactly(1000));
    list.layout(0, 0, 100, 1000);
    int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    int line = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
    // Row 0 gets nothing above it. Middle row 1 gets the line plus padding on both sides above it.
    // Hidden row 2 gets nothing. Last row 3 takes the line plus one pad above and one pad below.
    // With a pad of 16 and a line of 2, row 1's top would be 34.
    Rect[] expected = {new Rect(), new Rect(0, line + 2 * pad, 0, 0), new Rect(), new Rect(0, line + pad, 0, pad)};
    for (int i = 0; i < 4; i++) {
      Rect out = new Rect();
      decoration.getItemOffsets(out, list.getChildAt(i), list, null);
      assertEquals("row " + i, expected[i], out);
    }

    // A Canvas without a bitmap is enough, since only the bounds that onDraw leaves on the divider
    // are checked, and those are expected to belong to row 3, the last child.
    decoration.onDraw(new Canvas(), list, null);
    java.lang.reflect.Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
    divider.setAccessible(true);
    // The divider is expected at the start of row 3's top offset: top is the child's top minus
    // line + pad, and it spans line pixels over the full 100 px width.
    int top = list.getChildAt(3).getTop() - expected[3].top;
    assertEquals(new Rect(0, top, 100, top + line), ((Drawable) divider.get(decoration)).getBounds());
  }
}
