package com.selririx.ringtonesmobilelegends;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The available space can
 * first be capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitHeight;
	private final boolean fitWidth;

	private final double heightRatio;
	private final double widthRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set. Bit 1 sets fitHeight and bit 2 sets fitWidth. With both bits
		// set, the image is scaled to fit inside both dimensions.
		fitHeight = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
		fitWidth = (obtainStyledAttributes.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor is configured, which skips the cap below.
		parentId = obtainStyledAttributes.getResourceId(2, -1);
		widthRatio = obtainStyledAttributes.getFloat(3, 1.0f);
		heightRatio = obtainStyledAttributes.getFloat(1, 1.0f);
		obtainStyledAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingWidth = paddingLeft + paddingRight;
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Limit the available size to a fraction of the ancestor with the configured id
		if (parentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			View v = (View)getParent();
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double hi;

						// A positive layout size is fixed. Otherwise the ancestor's last measured
						// size is used. Example: width 400, widthRatio 0.5, padding 20 gives a cap
						// of 180.
						if (lp.width > 0) {
							hi = (double)lp.width;
						} else {
							hi = (double)v.getMeasuredWidth();
						}
						hi *= widthRatio;
						hi -= (double)paddingWidth;

						double d;
						if (lp.height > 0) {
							d = (double)lp.height * heightRatio - (double)paddingHeight;
						} else {
							d = (double)v.getMeasuredHeight() * heightRatio - (double)paddingHeight;
						}

						// A non-positive cap is ignored, for example while the ancestor has not
						// yet been measured.
						if (hi > 0.0) {
							if (availableWidth > hi)
								availableWidth = hi;
						}
						if (d > 0.0) {
							if (availableHeight > d) {
								availableHeight = d;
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
				double intrinsicWidth = (double)drawable.getIntrinsicWidth();
				double intrinsicHeight = (double)drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					// The smaller scale keeps the drawable inside both limits. Example: 300x200
					// available with a 100x100 drawable gives scale 2, so 200x200 plus padding.
					// Adding 0.5 rounds to the nearest pixel.
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					int width = (int)(intrinsicWidth * scale + 0.5) + paddingWidth;
					int height = (int)(intrinsicHeight * scale + 0.5) + paddingHeight;
					// 1073741824 is MeasureSpec.EXACTLY, so the parent must accept this size.
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, 1073741824), MeasureSpec.makeMeasureSpec(height, 1073741824));
					return;
				}
			} else if (fitHeight) {
				double intrinsicWidth = (double)drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0.0) {
					double intrinsicHeight = (double)drawable.getIntrinsicHeight();
					// Height follows the available width at the drawable's ratio. Example: a
					// 200x100 drawable in 400 px of width gives height 200.
					int height = (int)(((intrinsicHeight * availableWidth) / intrinsicWidth) + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, 1073741824));
					return;
				}
			} else if (fitWidth) {
				double intrinsicHeight = (double)drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0) {
					double intrinsicWidth = (double)drawable.getIntrinsicWidth();
					int width = (int)(((intrinsicWidth * availableHeight) / intrinsicHeight) + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, 1073741824), heightMeasureSpec);
					return;
				}
			}
			// A drawable without an intrinsic size falls back to normal measuring.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
