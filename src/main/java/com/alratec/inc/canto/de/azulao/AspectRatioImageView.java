package com.alratec.inc.canto.de.azulao;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView subclass that respects the drawable's aspect ratio, and optionally
 * respects the aspect ratio of a parent view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context ctx, AttributeSet attr) {
		this(ctx, attr, 0);
	}

	public AspectRatioImageView(Context ctx, AttributeSet attr, int defStyle) {
		super(ctx, attr, defStyle);

		TypedArray a = ctx.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x01 of aspect_flags turns on width matching and bit 0x02 height
		// matching; a value of 3 sets both.
		this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspect_flags, 0) & 0x01) == 0x01;
		this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspect_flags, 0) & 0x02) == 0x02;
		// NO_ID means no ancestor is named, which turns off the ancestor lookup in onMeasure.
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspect_parent_view_id, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_width_ratio, 1.0F);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_height_ratio, 1.0F);
		a.recycle();
	}

	/** Measures the view, scaling it to the drawable's aspect ratio within the available space. */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int padding =  getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		double constrainedWidth = MeasureSpec.getSize(widthSpec) - padding;
		double constrainedHeight = MeasureSpec.getSize(heightSpec) - paddingV;

		// The ancestor walk happens only when an id is set and at least one ratio differs from 1;
		// with both ratios at 1 the spec sizes stand as given.
		if(this.parentViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View parent = (View)this.getParent();

			while(parent != null) {
				if(parent.getId() == this.parentViewId) {
					ViewGroup.LayoutParams pp = parent.getLayoutParams();
					if(pp != null) {
						double pw, ph;
						// A positive layout size (a fixed pixel value) is used in preference to
						// the measured size, which may not be final yet. MATCH_PARENT and
						// WRAP_CONTENT are negative and so fall through to the measured size.
						if(pp.width > 0)
							pw = pp.width * this.widthRatio - padding;
						else
							pw = parent.getMeasuredWidth() * this.widthRatio - padding;

						if(pp.height > 0)
							ph = pp.height * this.heightRatio - paddingV;
						else
							ph = parent.getMeasuredHeight() * this.heightRatio - paddingV;

						// The ancestor limit only ever shrinks the space, never grows it, and a
						// non-positive limit is ignored. For example, a parent 400 wide with ratio
						// 0.5 and padding 20 caps the width at 180.
						if(pw > 0 && constrainedWidth > pw)
							constrainedWidth = pw;
						if(ph > 0 && constrainedHeight > ph)
							constrainedHeight = ph;
					}
					// Only the first ancestor with the matching id is used; if none matches, the
					// walk ends at a null parent.
					break;
				} else
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}

		Drawable d = this.getDrawable();
		if(d != null) {
			if(this.matchWidth && this.matchHeight) {
				// the image should be scaled respecting the drawable's ratio, to fit whichever dimension reaches its
				// limits first.
				double arWidth = d.getIntrinsicWidth();
				double arHeight = d.getIntrinsicHeight();
				if(arWidth > 0 && arHeight > 0) {
					// The smaller of the two scales makes the image fit inside both limits. For
					// example, with 300x300 space and a 600x200 drawable, the scales are 0.5 and
					// 1.5, so 0.5 is used and the content is 300x100.
					double widthScale = Math.abs(constrainedWidth / arWidth);
					double heightScale = Math.abs(constrainedHeight / arHeight);
					double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
					// is added back on top of the scaled content size.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(arWidth * scale + 0.5) + padding, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int)(arHeight * scale + 0.5) + paddingV, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthSpec, heightSpec);
			} else if(this.matchWidth) { // set the width, and let the height follow, respecting the drawable's aspect ratio
				double arWidth = d.getIntrinsicWidth();
				double arHeight = d.getIntrinsicHeight();
				// A drawable without an intrinsic size (for example a colour) reports -1, so the
				// default measure is used instead.
				if(arWidth > 0) {
					double targetWidth = constrainedWidth;
					// The height follows the drawable's ratio; for example, a 200-wide space with
					// a 400x300 drawable gives a height of 150.
					double targetHeight = targetWidth * arHeight / arWidth;
					super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int)(targetHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthSpec, heightSpec);
			} else if(this.matchHeight) { // set the height, and let the width follow, respecting the drawable's aspect ratio
				double arWidth = d.getIntrinsicWidth();
				double arHeight = d.getIntrinsicHeight();
				if(arHeight > 0) {
					double targetHeight = constrainedHeight;
					double targetWidth = targetHeight * arWidth / arHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(targetWidth + 0.5) + padding, MeasureSpec.EXACTLY), heightSpec);
				} else
					super.onMeasure(widthSpec, heightSpec);
			} else
				super.onMeasure(widthSpec, heightSpec);
		} else // no drawable, so do the default
			super.onMeasure(widthSpec, heightSpec);
	}
}
