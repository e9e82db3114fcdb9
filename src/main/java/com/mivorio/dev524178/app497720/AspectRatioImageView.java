/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads XML
 * attributes: which dimension to match, an optional ancestor id, and width and height ratios.
 * onMeasure first may shrink the available width and height to a fraction of that ancestor's size.
 * It then derives the missing dimension from the drawable's intrinsic size and hands EXACTLY specs
 * to ImageView.onMeasure. It falls back to the default measurement when there is no drawable, no
 * intrinsic size or no match flag.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Holds -1 when no relativeTo attribute is set, and then no ancestor is looked up.
     */
    private final int relativeToId;
    /**
     * Multipliers applied to the ancestor's size, each defaulting to 1.0; when both stay 1.0 the
     * ancestor is ignored even if an id is given.
     */
    private final double widthRatio, heightRatio;
    private final boolean matchWidth, matchHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch holds bit flags: 1 matches width, 2 matches height, and 3 sets both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;

        // The -1 default marks the attribute as absent for the check in onMeasure.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray is recycled only after every attribute has been read, since its values
        // cannot be read after recycling.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padw = getPaddingLeft() + getPaddingRight();
        int padh = getPaddingTop() + getPaddingBottom();

        // The size is taken from the spec whatever its mode, minus the padding, so it is the space
        // the drawable itself may use.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - padw;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - padh;

        if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == relativeToId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size wins over the measured one. For example, with an
                        // ancestor width of 400, a widthRatio of 0.5 and 20 of horizontal padding,
                        // this gives 180.
                        double fixedWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
                        double newParentWidth = fixedWidth * widthRatio - padw;

                        double fixedHeight = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
                        double newParentHeight = fixedHeight * heightRatio - padh;

                        // The ancestor limit can only shrink the available space, never grow it,
                        // and a non-positive result is ignored. If 300 is available and the limit
                        // is 180, the width becomes 180.
                        if (newParentWidth > 0.0 && parentWidth > newParentWidth) {
                            parentWidth = newParentWidth;
                        }
                        if (newParentHeight > 0.0 && parentHeight > newParentHeight) {
                            parentHeight = newParentHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id; if none matches, the
                    // loop ends at null and the sizes stay unchanged.
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (matchWidth && matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report a non-positive value, which sends
                // them to default measuring.
                if (w > 0.0 && h > 0.0) {
                    double scaleh = Math.abs(parentWidth / w);
                    double scalev = Math.abs(parentHeight / h);
                    // The smaller scale makes the image fit inside both limits. For a 200x100
                    // drawable in 300x100 of space, scaleh is 1.5 and scalev is 1.0, so the result
                    // is 200x100 before padding.
                    double scale = Math.min(scaleh, scalev);

                    w *= scale;
                    h *= scale;
                    // Adding 0.5 before the int cast rounds the positive size to the nearest
                    // pixel; padding is added back because the spec covers the whole view.
                    int newWidth = (int) (w + 0.5) + padw;
                    int newHeight = (int) (h + 0.5) + padh;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // Height follows the available width. For 300 of width and a 200x100 drawable,
                    // this gives 150.
                    double newHeight = parentWidth * d.getIntrinsicHeight()
                            / intrinsicWidth;
                    // Only the height is forced; the caller's width spec passes through unchanged.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + padh,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // This mirrors the width case: width follows the available height and the
                    // height spec passes through unchanged.
                    double newWidth = parentHeight * d.getIntrinsicWidth() / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + padw,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
