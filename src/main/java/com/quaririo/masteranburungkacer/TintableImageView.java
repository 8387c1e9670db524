/*
 * An ImageView that tints its drawable with a color filter whose color comes from a ColorStateList
 * for the view's current drawable state. The list is read from the TintableImageView styleable
 * attributes at construction or passed to setTint, and drawableStateChanged applies it again
 * whenever a stateful list could yield a new color.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha but replaces its colors with the tint; only setTint
	 * changes this mode, the XML path never does.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}
	
	private void applyTint() {
		// A null list leaves any existing filter in place, and a state with no matching entry
		// falls back to color 0.
		if (tintList != null) {
			setColorFilter(
					tintList.getColorForState(getDrawableState(), 0),
					tintMode
			);
		}
	}
	
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		if (context == null) {
			return;
		}

        try {
			TintTypedArray array = TintTypedArray.obtainStyledAttributes(
					context, attrs, R.styleable.TintableImageView, defStyle, 0);

			// a tint resource takes precedence over an inline color value
            final int vectorTintResId = array.getResourceId(R.styleable.TintableImageView_tintList, 0);
            // A nonzero resource id is resolved through AppCompatResources so color state list
            // resources load; otherwise the attribute is read as an inline color.
            tintList = vectorTintResId != 0 ?
                    AppCompatResources.getColorStateList(context, vectorTintResId) : array.getColorStateList(R.styleable.TintableImageView_tintList);

			array.recycle();
		
			applyTint();
        } catch (Resources.NotFoundException e) {
			// just render without tinting
        }
	}
	
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		// Unlike applyTint, a null list here clears the current filter.
		if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

	@Override protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A non-stateful list gives one color for every state, so there is nothing to reapply.
		if (tintList != null && tintList.isStateful()) applyTint();
    }
	
}
