/*
 * Spaces and draws list dividers for a RecyclerView laid out in one direction, and lets each view
 * holder decide whether a divider comes before it. getItemOffsets reserves room before an item for
 * the divider plus padding, and onDraw paints the divider at the start of that room, so both must
 * agree on which items get one. shouldDrawDivider is the test they share: a holder implementing
 * DividerVisibility answers for itself, and any other holder falls back to drawByDefault. Position
 * 0 never gets a divider.
 */
package com.velroria.lagucinta;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
  /**
   * Implemented by a view holder to choose, item by item, whether a divider is drawn before it.
   */
  public interface DividerVisibility {
    boolean isDividerVisible();
  }

  private Drawable divider;
  private int orientation;
  private boolean drawByDefault;
  private boolean hasHeader;
  private int defaultPadding;
  private int padding;

  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
    // The divider drawable comes from the theme's listDivider attribute, so its intrinsic size
    // sets the divider's thickness.
    final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();

    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;

    // Treats position 0 as a header, so the start padding goes to position 1 instead.
    hasHeader = true;

    // padding is the extra space at the two ends of the list; defaultPadding is also added between
    // every divider and its item.
    defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    padding = defaultPadding;
  }

  private boolean shouldDrawDivider(View view, RecyclerView parent) {
    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
    if (viewHolder instanceof DividerVisibility) {
      return ((DividerVisibility) viewHolder).isDividerVisible();
    }

    return drawByDefault;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // Example: with hasHeader set, material_padding at 16 px, a 2 px divider and five vertical
    // items that all show dividers, position 1 gets a top of 2 + 16 + 16 = 34, positions 2 and 3
    // get 18, position 4 gets 18 on top and 16 below, and position 0 gets nothing.
    final int itemPosition = parent.getChildLayoutPosition(view);
    final int itemCount = parent.getAdapter().getItemCount();

    int flatDrawablePadding;
    int endPadding;
    // The first-item test runs before the last-item test, so a list whose only real item is both
    // gets start padding only.
    if (itemPosition == (hasHeader ? 1 : 0)) {
      // First item, only padded before it
      flatDrawablePadding = padding;
      endPadding = 0;
    }
    else if (itemPosition == (parent.getAdapter().getItemCount() - 1)) {
      // Last item, only padded after it
      endPadding = padding;
      flatDrawablePadding = 0;
    }
    else {
      flatDrawablePadding = 0;
      endPadding = 0;
    }

    // Second and above
    if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
      flatDrawablePadding += defaultPadding;

      if (orientation == LinearLayoutManager.VERTICAL) {
        // Drawable size
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

        // Drawable size, default padding and extra padding as set
        outRect.set(0, divider.getIntrinsicHeight() + flatDrawablePadding, 0, endPadding);
      }
      else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(divider.getIntrinsicWidth() + flatDrawablePadding, 0, endPadding, 0);
      }
      // Returns early so the plain padding offsets below do not overwrite the divider offsets.
      return;
    }

    if (orientation == LinearLayoutManager.VERTICAL) {
      outRect.set(0, flatDrawablePadding, 0, endPadding);
    }
    else {
      outRect.set(flatDrawablePadding, 0, endPadding, 0);
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int left;
    int right;
    int top;
    int bottom;

    int childCount;
    View child;
    RecyclerView.LayoutParams params;
    int size;

    if (orientation == LinearLayoutManager.VERTICAL) {
      left = parent.getPaddingLeft();
      right = parent.getWidth() - parent.getPaddingRight();
      childCount = parent.getChildCount();
      size = divider.getIntrinsicHeight();

      // Skip position 0, as getItemOffsets does, since we don't want to apply a divider to it
      for (int i = 0; i < childCount; i++) {
        child = parent.getChildAt(i);

        if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
          params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // Adding the translation, rounded to the nearest pixel, keeps the divider moving with
          // its item while item animations run.
          top = (int) (child.getTranslationY() + 0.5F);
          // Starting above the top margin and the offset reserved in getItemOffsets puts the
          // divider at the start of that offset, with the padding between it and the item.
          top += child.getTop() - params.topMargin - parent.getLayoutManager().getTopDecorationHeight(child);
          bottom = top + size;

          divider.setBounds(left, top, right, bottom);

          divider.draw(c);
        }
      }
    }

    else {
      top = parent.getPaddingTop();
      bottom = parent.getHeight() - parent.getPaddingBottom();
      childCount = parent.getChildCount();
      size = divider.getIntrinsicWidth();

      // Skip position 0, as getItemOffsets does, since we don't want to apply a divider to it
      for (int i = 0; i < childCount; i++) {
        child = parent.getChildAt(i);

        if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
          params = (RecyclerView.LayoutParams) child.getLayoutParams();
          left = (int) (child.getTranslationX() + 0.5F);
          left += child.getLeft() - params.leftMargin - parent.getLayoutManager().getLeftDecorationWidth(child);
          right = left + size;

          // Size is the drawable's width since drawing to left/right here
          divider.setBounds(left, top, right, bottom);

          divider.draw(c);
        }
      }
    }
  }
}
