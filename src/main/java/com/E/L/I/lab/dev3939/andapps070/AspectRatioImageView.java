/*
 * Image view that sizes itself from its drawable's shape. Attributes choose which side is derived
 * and can cap the space by a fraction of a named ancestor's size. onMeasure first computes the
 * space inside padding, shrinks it by that ancestor limit when one is set, then passes exact sizes
 * built from the drawable's intrinsic width and height to ImageView's own measuring; with no
 * drawable or no usable intrinsic size it measures normally.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Measurement settings read once from XML attributes in the constructor and fixed afterwards.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The adjust attribute is a bit set: bit 1 sets adjustWidth and bit 2 sets adjustHeight,
        // so a value of 3 enables both and 0 disables both.
        this.adjustWidth  = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
        this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);
        // NO_ID when unset, which turns off the ancestor lookup in onMeasure.
        this.parentId     = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio   = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio  = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }
    
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize         = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize        = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding   = this.getPaddingTop() + this.getPaddingBottom();
        double availableWidth       = widthSize - horizontalPadding;
        double availableHeight      = heightSize - verticalPadding;
        // The ancestor limit is skipped when both ratios are 1.0, even if a parentId is set.
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available space to a fraction of the ancestor with the given id
            for (View view = (View)this.getParent(); view != null; view = view.getParent() instanceof View ? (View)view.getParent() : null) {
                // The nearest ancestor with the id wins; the break stops the search there even if
                // its layout params are null.
                if (view.getId() == this.parentId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double maxWidth;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, and they and 0 fall back to the measured
                        // width. For example, width 400 with ratio 0.5 and 20 px padding gives a
                        // 180 px limit.
                        if (layoutParams.width > 0) {
                            maxWidth = layoutParams.width * this.widthRatio - horizontalPadding;
                        } else {
                            maxWidth = view.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        }
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        } else {
                            maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        // A limit only shrinks the space, and a limit of zero or less, such as
                        // from a zero measured size, is ignored.
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                    }
                    break;
                }
            }
        }
        final Drawable drawable = this.getDrawable();
        // Without a drawable there is no shape to follow, so the incoming specs are used
        // unchanged.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (this.adjustWidth && this.adjustHeight) {
            final double intrinsicWidth = drawable.getIntrinsicWidth();
            final double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size, such as plain colors, report -1 and fall back
            // to normal measuring.
            if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                // The smaller scale keeps the image inside both bounds. For example, 300x200
                // available with a 100x100 drawable gives scale 2, so the result is 200x200 plus
                // padding.
                final double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to the
                // nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(intrinsicWidth * scale + 0.5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(verticalPadding + (int)(scale * intrinsicHeight + 0.5), MeasureSpec.EXACTLY));
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (this.adjustWidth) {
            // With only adjustWidth the width spec passes through and the height is derived from
            // the available width: 200 px wide and a 100x50 drawable give a height of 100 plus
            // vertical padding.
            final double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(verticalPadding + (int)((availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5), MeasureSpec.EXACTLY));
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (this.adjustHeight) {
            // With only adjustHeight the height spec passes through and the width is derived from
            // the available height: 120 px high and a drawable 30 wide and 60 high give a width of
            // 60 plus horizontal padding.
            final double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int)((drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight) + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
