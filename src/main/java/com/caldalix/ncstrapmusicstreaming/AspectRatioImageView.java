package com.caldalix.ncstrapmusicstreaming;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView is intended as a drop-in replacement for the standard
 * ImageView.
 * 
 * As the name suggests, AspectRatioImageView maintains the aspect ratio of
 * the image being displayed, by scaling in one dimension (height or width) to
 * match another.  This is helpful in situations where the image might otherwise
 * use the element's defined dimensions and become distorted.
 * 
 * <b>NOTE:</b> AspectRatioImageView will retain its aspect ratio, but in certain
 * cases, it may NOT retain ITS size, since it may not be big enough to contain
 * the scaled source image!  In other words, don't count on the width and height
 * of AspectRatioImageView elements being identical to their defined dimensions
 * in XML.
 * 
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * If TRUE, AspectRatioImageView will attempt to modify its height, 
	 * keeping its original/current width.
	 */
	private final boolean adjustHeight;
	
	/**
	 * If TRUE, AspectRatioImageView will attempt to modify its width,
	 * keeping its original/current height.
	 */
	private final boolean adjustWidth;
	
	/**
	 * Id of parent being used for maximum width and height.  Essentially,
	 * as long as the view can find a parent that matches this id, its
	 * dimensions will define the maximum width and height that this view
	 * will use (taking into account the view's padding).
	 * 
	 * If no parent of this id is found, this view's maximum width and
	 * height are taken from its own measure specs, minus its padding.
	 */
	private final int parentId;
	
	/** The width ratio applied to the width of the parent being used. */
	private final double widthRatio;
	
	/** The height ratio applied to the height of the parent being used. */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Bit 0x01 of adjust requests height adjustment and bit 0x02 width adjustment, so a
        // value of 3 sets both; a missing attribute reads as 0 and adjusts neither.
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 1;
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 2;
        // -1 means no parent is configured; onMeasure tests for exactly this value.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1, and when both are 1 the parent lookup is skipped even if a
        // parent id is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Fallback bounds exclude padding; they can be 0 or negative when the spec size is smaller
		// than the padding.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		
		// If a parent has been specified, look it up, subtract view's padding,
		// and use its dimensions as the maximum width and height.
		if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
		{
			
			ViewParent viewParent = getParent();
			// Walks up the ancestors and stops at the first parent that is not a View, leaving the
			// spec-based bounds in place.
			while (viewParent instanceof View)
			{
				final View parent = (View) viewParent;
				if (parent.getId() == this.parentId)
				{
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					
					if (lp != null)
					{
						// A positive fixed layout width wins over the measured width, which may
						// still be 0 before the parent is measured. Example: lp.width 400, ratio
						// 0.5, padding 10 and 10 gives 180.
						final double parentWidth = 
							(lp.width > 0 ? (lp.width * this.widthRatio) - getPaddingLeft() - getPaddingRight() :
								(parent.getMeasuredWidth() * this.widthRatio) - getPaddingLeft() - getPaddingRight());
						
						/* If the parent's width is greater than zero, and
						 * the maxWidth is greater than the parentWidth (which
						 * accounts for padding), then maxWidth will hold
						 * that value. */
						if (parentWidth > 0)
							maxWidth = (maxWidth > parentWidth ? parentWidth : maxWidth);
						
						final double parentHeight =
							(lp.height > 0 ? (lp.height * this.heightRatio) - getPaddingTop() - getPaddingBottom() :
								(parent.getMeasuredHeight() * this.heightRatio) - getPaddingTop() - getPaddingBottom());
						
						/* If the parent's height is greater than zero, and
						 * the maxHeight is greater than the parentHeight
						 * (account for padding), then maxHeight will hold
						 * that value.
						 */
						if (parentHeight > 0)
							maxHeight = (maxHeight > parentHeight ? parentHeight : maxHeight);
					}
					
					// Only the nearest matching ancestor is used.
					break;
				}
				else
					viewParent = parent.getParent();
			}
		}
		
		// Get the drawable being used.
		final Drawable drawable = getDrawable();
		
		if (drawable != null)
		{
			if (this.adjustHeight && this.adjustWidth)
			{
				final double width = drawable.getIntrinsicWidth(); 
				final double height = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, so they are measured normally.
				if (width <= 0 || height <= 0)
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Determine which adjustment ratio
					// will keep the source image as large
					// as possible within the bounds of the
					// view's maximum width and height
					double adjust = 
						Math.min(
								Math.abs(maxWidth / width),
								Math.abs(maxHeight / height)
							);
					
					// The smaller scale keeps both sides inside the bounds. Bounds 300x300 and an
					// image of 200x100 give adjust 1.5, so 300x150 plus padding; +0.5 rounds to
					// the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((width * adjust) + 0.5) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((height * adjust) + 0.5) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY)
						);
				}
				
			}
			else if (this.adjustHeight)
			{
				// Adjust height and keep original width.
				double width = drawable.getIntrinsicWidth();
			
				if (width <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					// Height follows maxWidth, not the width the view ends up with. maxWidth 300
					// and an image of 200x100 give 150, and the width spec is passed through
					// unchanged.
					double adjustHeight = 
						maxWidth * drawable.getIntrinsicHeight() / width;
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							(int) (adjustHeight + 0.5) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY
					));
				}
			}
			else if (this.adjustWidth)
			{
				// Adjust width and keep original height.
				double height = drawable.getIntrinsicHeight();
				
				if (height <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					// Mirror of the height case: maxHeight 150 and an image of 200x100 give 300,
					// and the height spec is passed through unchanged.
					double adjustWidth = maxHeight * drawable.getIntrinsicWidth() / height;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (adjustWidth + 0.5) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY),
							heightMeasureSpec
						);
				}
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
