/*
 * An ImageView whose measured size follows its drawable's aspect ratio and can be capped by a
 * fraction of an ancestor view's size. The constructor copies the XML options into final fields
 * once. onMeasure first shrinks the available content width and height to the ancestor cap. It
 * then rewrites one or both measure specs as EXACTLY sizes derived from the drawable's intrinsic
 * dimensions and hands them to ImageView.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of the adjust attribute; when it is set without bit 2, onMeasure derives the height
	 * from the available width.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 2 of the adjust attribute; when it is set without bit 1, onMeasure derives the width
	 * from the available height, and with both bits the drawable is fitted inside the box.
	 */
	private final boolean adjustHeight;
	/**
	 * Fractions of the ancestor's size used as caps; both default to 1, and the ancestor search
	 * only runs when at least one of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 when no relativeTo attribute is given, which also skips the ancestor search.
	 */
	private final int relativeToId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Every value is copied into a field before the TypedArray is recycled, so nothing reads
		// it afterwards.
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int adjustOptions = values.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustWidth = (adjustOptions & 1) == 1;
		adjustHeight = (adjustOptions & 2) == 2;
		relativeToId = values.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		values.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Content-box sizes are the spec size minus padding; the spec mode is not consulted here.
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		if ((relativeToId != -1)
			&& ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent parent = getParent();
			// The window root is no View, so an id that no ancestor has ends the search there.
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == relativeToId) {
					double maxWidth;
					double maxHeight;
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					
					if (layoutParams != null) {
						// A positive layout width wins over the measured one, because MATCH_PARENT
						// and WRAP_CONTENT are negative constants. Example: a 1000 px wide
						// ancestor with widthRatio 0.5 and 20 px of padding gives a cap of 480.
						maxWidth = (layoutParams.width > 0) ? layoutParams.width : view.getMeasuredWidth();
						maxWidth = (maxWidth * widthRatio) - horizontalPadding;
						maxHeight = (layoutParams.height > 0) ? layoutParams.height : view.getMeasuredHeight();
						maxHeight = (maxHeight * heightRatio) - verticalPadding;
						
						// A cap of zero or less, as with an ancestor measured at 0, is ignored,
						// and caps only ever shrink the size.
						if ((maxWidth > 0) && (widthSize > maxWidth)) {
							widthSize = maxWidth;
						}
						if ((maxHeight > 0) && (heightSize > maxHeight)) {
							heightSize = maxHeight;
						}
					}
					// Only the nearest ancestor with the id is used, even when its layout params
					// are null.
					break;
				}
				parent = parent.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so the original specs are kept
				// for them.
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// The smaller scale wins so the drawable fits the box, and adding 0.5 before
					// the cast rounds. Example: a 300x300 box and a 200x100 drawable give min(1.5,
					// 3) = 1.5, so 300x150.
					double ratio = Math.min(Math.abs(widthSize / drawableWidth), Math.abs(heightSize / drawableHeight));
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + (drawableWidth * ratio)) + horizontalPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + (drawableHeight * ratio)) + verticalPadding, MeasureSpec.EXACTLY);
				}
			} else if (adjustWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// Example: width 300 with a 200x100 drawable gives a height of 150.
					double newHeight = widthSize * drawable.getIntrinsicHeight() / drawableWidth;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + newHeight) + verticalPadding, MeasureSpec.EXACTLY);
				}
			} else if (adjustHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// The width, scaled from the available height.
					double newWidth = heightSize * drawable.getIntrinsicWidth() / drawableHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 + newWidth) + horizontalPadding, MeasureSpec.EXACTLY);
				}
			}
		}
		
		// A spec that was not rewritten passes through unchanged, so ImageView's own logic sizes
		// that dimension.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
