/*
 * Sizes an ImageView from its drawable's aspect ratio. The constructor reads the fitTo bits, the
 * two ratios and an ancestor id once, into final fields. onMeasure first subtracts padding from
 * the spec sizes. If an ancestor id is set and either ratio differs from 1.0, it then caps those
 * sizes at a fraction of that ancestor. From the drawable's intrinsic size it derives one or both
 * dimensions and hands them to ImageView.onMeasure as EXACTLY specs. With no drawable, no fit bit,
 * or a non-positive intrinsic size, it measures like a plain ImageView.
 */
package com.selririx.ringtonesmobilelegends;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitHeight;
	private final boolean fitWidth;

	/**
	 * Multipliers on the ancestor's size. Both default to 1.0, and when both are 1.0 the ancestor
	 * search is skipped even if an id is set.
	 */
	private final double heightRatio;
	private final double widthRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		// A defStyle of 0 means no default style attribute is applied.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitTo is a bit set. Bit 1 sets fitHeight and bit 2 sets fitWidth. With both bits
		// set, the image is scaled to fit inside both dimensions.
		fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 1) == 1;
		fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 2) == 2;
		// NO_ID means no ancestor is configured, which skips the cap below.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray goes back to the pool here, so every attribute must already be read into
		// the final fields.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// getSize ignores the spec mode, so an AT_MOST or UNSPECIFIED size is treated like a
		// bound. Doubles keep fractions through the divisions below, and the result goes negative
		// when padding exceeds the spec.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Limit the available size to a fraction of the ancestor with the configured id
		if (parentId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			View v = (View)getParent();
			// Walks up the parent chain until an id matches or getParent returns null. Only the
			// nearest matching ancestor is used.
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double maxWidth;

						// A positive layout width is a fixed pixel size and wins. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the last measured width.
						// Example: measured 1000, widthRatio 0.5, padding 20 gives a cap of 480.
						if (lp.width > 0) {
							maxWidth = lp.width;
						} else {
							maxWidth = v.getMeasuredWidth();
						}
						maxWidth *= widthRatio;
						maxWidth -= paddingWidth;

						double maxHeight;
						if (lp.height > 0) {
							maxHeight = lp.height * heightRatio - paddingHeight;
						} else {
							maxHeight = v.getMeasuredHeight() * heightRatio - paddingHeight;
						}

						// A cap can only shrink the available size. A non-positive cap, as from an
						// ancestor not yet measured, is ignored.
						if (maxWidth > 0.0) {
							if (availableWidth > maxWidth)
								availableWidth = maxWidth;
						}
						if (maxHeight > 0.0) {
							if (availableHeight > maxHeight) {
								availableHeight = maxHeight;
							}
						}
					}
					break;
				}
				v = (View)v.getParent();
			}
        }
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitHeight && fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					// Uniform scale that fits both bounds; abs keeps a negative available size
					// from flipping the sign. Example: a 400x200 drawable in 300x300 gives
					// min(0.75, 1.5) = 0.75, so 300x150 plus padding.
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int width = (int)(intrinsicWidth * scale + 0.5) + paddingWidth;
					int height = (int)(intrinsicHeight * scale + 0.5) + paddingHeight;
					// EXACTLY, so the parent must accept this size.
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0.0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// The height follows the available width and the width spec passes through
					// unchanged. Example: a 400x200 drawable with 300 available gives 200*300/400
					// = 150, plus vertical padding.
					int height = (int)(((intrinsicHeight * availableWidth) / intrinsicWidth) + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitWidth) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirror of the fitHeight case: the width follows the available height and the
					// height spec passes through.
					int width = (int)(((intrinsicWidth * availableHeight) / intrinsicHeight) + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
			// Reached when the needed intrinsic size is zero or negative, or when no fit bit is
			// set.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
