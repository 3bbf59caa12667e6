/*
 * A LinearLayout panel that reads its animation duration from the SlidingPanel duration attribute,
 * falling back to 300, and loads the fade animation when inflated. hideAnimationListener sets the
 * panel to GONE only once an animation it is attached to ends, so the view stays laid out while
 * the animation plays. SavedState carries a single int through the view's saved state parcel.
 */
package com.velroria.lagucinta;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
  private int duration = 300;
  private boolean isHidden = false;
  private Animation fadeAnimation = null;

  Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
      setVisibility(GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
  };

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
    // Recycling releases the TypedArray, so every attribute must be read before this call.
    a.recycle();

    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  static class SavedState extends BaseSavedState {
    int savedValue;

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    /**
     * Reads fields in the order writeToParcel writes them: superclass state first, then
     * savedValue.
     */
    private SavedState(Parcel in) {
      super(in);
      savedValue = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(savedValue);
    }
  }
}
