/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. Layout attributes
 * choose whether the width, the height or both are derived. An optional ancestor id with width and
 * height ratios caps the space to a fraction of that ancestor's size. onMeasure finds the content
 * area inside the padding, may shrink it to that cap, then passes EXACTLY specs for the derived
 * sides to ImageView.onMeasure. It falls back to the normal measure when there is no drawable, no
 * adjust flag, or an intrinsic size that is not positive.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int ratioViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeset) {
        this(context, attributeset, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit field: bit 1 turns on width adjustment and bit 2 height adjustment. The
        // value 3 turns on both.
        adjustWidth = (typedarray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (typedarray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no ancestor cap. The cap also needs at least one ratio other than 1.0 before it
        // is applied.
        ratioViewId = typedarray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        // Both ratios default to 1.0, so an ancestor id given without any ratio has no effect.
        widthRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        typedarray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double maxHeight;
        ViewGroup.LayoutParams layoutparams;
        double maxWidth;
        Drawable drawable;
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the spec mode is, minus padding, to give the content area
        // that the drawable is fitted into.
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (ratioViewId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D)) {
            // Limit the available size to a fraction of the ancestor view with the given id
            for (ViewParent viewparent = getParent(); viewparent instanceof View; viewparent = viewparent.getParent()) {
                View view = (View) viewparent;
                // Only the nearest ancestor with the matching id is used. If no ancestor matches,
                // the loop ends when the parent is no longer a View and no cap is applied.
                if (view.getId() != ratioViewId) {
                    continue;
                }
                layoutparams = view.getLayoutParams();
                if (layoutparams != null) {
                    // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are not
                    // positive, so the ancestor's measured size is used instead, which may come
                    // from an earlier pass. Example: measured width 1000, widthRatio 0.5 and
                    // padding 20 give maxWidth 480.
                    if (layoutparams.width > 0) {
                        maxWidth = layoutparams.width;
                    } else {
                        maxWidth = view.getMeasuredWidth();
                    }
                    maxWidth = maxWidth * widthRatio - horizontalPadding;
                    if (layoutparams.height > 0) {
                        maxHeight = layoutparams.height;
                        maxHeight = maxHeight * heightRatio - verticalPadding;
                    } else {
                        maxHeight = view.getMeasuredHeight();
                        maxHeight = maxHeight * heightRatio - verticalPadding;
                    }
                    // The cap only ever shrinks the available size. A cap that is not positive,
                    // for example when padding exceeds the scaled size, is ignored.
                    if (maxWidth > 0D && availableWidth > maxWidth) {
                        availableWidth = maxWidth;
                    }
                    if (maxHeight > 0D && availableHeight > maxHeight) {
                        availableHeight = maxHeight;
                    }
                }
                // The loop stops at the first matching ancestor even when it has no layout params.
                break;
            }
        }
        drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // With both sides adjusted, the drawable is scaled uniformly to fit inside the box.
        // Example: intrinsic 200x100 in a 400x400 area gives scale min(2, 4) = 2, so the view
        // measures 400x200 plus padding.
        if (adjustWidth && adjustHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth <= 0D || intrinsicHeight <= 0D) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the cast rounds to the nearest pixel for non-negative sizes.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
            }
            return;
        }
        if (adjustWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0D) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // The width spec is passed on unchanged and the height follows the ratio. Example:
                // an available width of 300 and an intrinsic size of 150x100 give 300*100/150 =
                // 200, plus vertical padding.
                int height = (int) (((availableWidth * intrinsicHeight) / intrinsicWidth) + 0.5D);
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height + verticalPadding, View.MeasureSpec.EXACTLY));
            }
        } else
        if (adjustHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0D) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // This mirrors the width case: the height spec is kept and the width is derived
                // from the available height.
                int width = (int) (((availableHeight * intrinsicWidth) / intrinsicHeight) + 0.5D);
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(width + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        } else
        {
            // When no adjust bit is set, the view measures like a plain ImageView, even if the
            // ancestor cap changed the available size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
