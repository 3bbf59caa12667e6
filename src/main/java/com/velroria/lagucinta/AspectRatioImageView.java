/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, fitting the
 * available width, the available height, or both. The constructor reads the layout attributes once
 * into final fields. onMeasure then works out the space left after padding and may shrink it to a
 * fraction of an ancestor found by id. It hands ImageView.onMeasure EXACTLY specs derived from the
 * drawable's intrinsic size, falling back to the incoming specs when there is no drawable, no
 * usable intrinsic size or no fit mode.
 */
package com.velroria.lagucinta;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Id of the ancestor whose size caps this view; -1, the default, means no ancestor.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; both default to 1.0, and with both at 1.0 the
     * ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: bit 0x1 fits the width and bit 0x2 fits the height. With both
        // set, the image fits inside both limits.
        fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x0001) == 0x0001;
        fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x0002) == 0x0002;
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Space inside the padding; this is negative when the padding exceeds the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        View parent = null;
        ViewGroup.LayoutParams parentParams = null;
        double parentWidth = 0;
        double parentHeight = 0;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the size to a fraction of the ancestor with the given id
            // The walk ends at the root, whose parent is not a View.
            parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null && parent.getId() != parentId) {
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent != null) {
                parentWidth = 0;
                parentHeight = 0;
                parentParams = parent.getLayoutParams();
                if (parentParams != null) {
                    // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                    // WRAP_CONTENT are not positive, so those fall back to the ancestor's last
                    // measured width. Example: layout width 400, widthRatio 0.5 and padding 20
                    // give 400*0.5-20 = 180.
                    parentWidth = (parentParams.width > 0
                               ? parentParams.width : parent.getMeasuredWidth()) * widthRatio
                            - paddingWidth;
                    if (parentParams.height > 0) {
                        parentHeight = parentParams.height * heightRatio - paddingHeight;
                    } else {
                        parentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                    }
                    // The ancestor only narrows the space: with maxWidth 300 and parentWidth 180,
                    // maxWidth becomes 180, and a non-positive parentWidth is ignored.
                    if (parentWidth > 0 && maxWidth > parentWidth) {
                        maxWidth = parentWidth;
                    }
                    if (parentHeight > 0 && maxHeight > parentHeight) {
                        maxHeight = parentHeight;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (fitWidth && fitHeight) {
                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they get default measuring.
                if (iW > 0 && iH > 0) {
                    // Math.abs keeps the scale non-negative when padding made the space negative.
                    // Example: space 300x100 and intrinsic 200x100 give scaleW 1.5 and scaleH 1.0,
                    // so the scale is 1.0 and the content is 200x100 plus padding.
                    double scaleW = Math.abs(maxWidth / iW);
                    double scaleH = Math.abs(maxHeight / iH);
                    double scale = Math.min(scaleW, scaleH);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(iW * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int)(iH * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();
                if (iW > 0) {
                    // The width spec passes through unchanged and only the height is forced.
                    // Example: maxWidth 300 and intrinsic 200x100 give 300*100/200 = 150, and +0.5
                    // rounds to nearest before the int cast.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int)(maxWidth * iH / iW + 0.5) + paddingHeight,
                                        MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();
                if (iH > 0) {
                    // The mirror of the width case: the height spec is kept and the width becomes
                    // maxHeight scaled by iW/iH, plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(maxHeight * iW / iH + 0.5) + paddingWidth,
                                        MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
