/*
 * ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads the
 * layout attributes once: the lock bits, an optional ancestor id and the width and height ratios.
 * onMeasure takes the content size from the measure specs and may cap it at a fraction of that
 * ancestor's size. Depending on the lock bits, it then passes exact specs derived from the
 * drawable to ImageView's own measuring. Any case it cannot compute falls back to the incoming
 * specs.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from the bits of lockDimension: 3 sets both, 0 sets neither.
     */
    private final boolean lockWidth;
    private final boolean lockHeight;

    private final int referenceViewId;

    /**
     * Fractions of the reference ancestor's size, both defaulting to 1.0. When both are 1.0, the
     * ancestor search is skipped even if a reference id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get layout attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 locks the width, bit 2 locks the height
        lockWidth = (a.getInt(R.styleable.AspectRatioImageView_lockDimension, 0)
                & 1) == 1;
        lockHeight = (a.getInt(R.styleable.AspectRatioImageView_lockDimension, 0)
                & 2) == 2;

        // No reference view means no cap is applied.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycled once every value has been copied into the final fields; the TypedArray must not
        // be read after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // The size is taken whatever the spec mode, so an AT_MOST or UNSPECIFIED size is used as
        // if it were exact.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Get reference view size
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ancestor = this;
            // Walks up the parents until the first one whose id matches; the loop ends at the
            // first parent that is not a view, such as the window's root or none.
            while ((ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null) != null) {
                // Find reference view ancestor
                if (ancestor.getId() == referenceViewId) {
                    // Maximum size allowed is size of view taking into account the provided ratios
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();

                    // The ancestor's fixed layout size is used when positive, otherwise its last
                    // measured size. A non-positive limit leaves that dimension uncapped. Example:
                    // ancestor width 1000, widthRatio 0.5 and padding 20 give a maxWidth of 480.
                    if (params != null) {
                        // Determine allowed width
                        double maxWidth = (params.width > 0 ? params.width :
                                ancestor.getMeasuredWidth()) * widthRatio - paddingH;

                        // Determine allowed height
                        double maxHeight = (params.height > 0 ? params.height :
                                ancestor.getMeasuredHeight()) * heightRatio - paddingV;

                        // Modify our width and size if allowed size less than specified
                        if (maxWidth > 0 && width > maxWidth) {
                            width = maxWidth;
                        }

                        if (maxHeight > 0 && height > maxHeight) {
                            height = maxHeight;
                        }
                    }
                    // Only the nearest matching ancestor is considered.
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (lockWidth && lockHeight) {
                // Lock height and width
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the scale non-negative when the padding exceeds the spec
                    // size.
                    double ratioW = Math.abs(width / intrinsicWidth);
                    double ratioH = Math.abs(height / intrinsicHeight);

                    // The smaller scale keeps the whole image inside the box. Example: a 300x300
                    // box and a 200x100 drawable give ratioW 1.5 and ratioH 3, so the ratio is
                    // 1.5, and w=300, h=150 before padding is added.
                    double ratio = Math.min(ratioW, ratioH);

                    int w = (int) (intrinsicWidth * ratio + 0.5) + paddingH;
                    int h = (int) (intrinsicHeight * ratio + 0.5) + paddingV;

                    //noinspection WrongConstant
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    // Drawables without an intrinsic size, such as color drawables that report -1,
                    // fall back to normal measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (lockWidth) {
                // Lock width, set ideal height
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    // Width is kept from the incoming spec and height follows the drawable's
                    // proportion. Example: width 400 and a 200x150 drawable give 300, rounded by
                    // +0.5, then vertical padding is added.
                    double idealHeight = width * d.getIntrinsicHeight() / intrinsicWidth;

                    //noinspection WrongConstant
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (idealHeight +
                                    0.5) + paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (lockHeight) {
                // Lock height, set ideal width
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // Height is kept and width follows the drawable. Example: height 300 and a
                    // 200x150 drawable give a width of 400 before padding.
                    double idealWidth = height * d.getIntrinsicWidth() / intrinsicHeight;

                    //noinspection WrongConstant
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (idealWidth +
                                    0.5) + paddingH, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With no lock bits set, ImageView measures normally, and any cap computed above
                // has no effect here or when there is no drawable.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
