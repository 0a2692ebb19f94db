/*
 * LinearLayout whose children can be sized in percentages through PercentLayoutHelper, and whose
 * LayoutParams can also clamp sizes between minimum and maximum DimensionValues. Each measure pass
 * first lets the helper rewrite child params from the percentages, and each layout pass restores
 * the originals, so the next measure starts again from the declared values. Drawing is clipped to
 * a rounded rectangle that follows the background's corner radius.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.format.DimensionValue;

public class PercentLinearLayout extends LinearLayout {

	private PercentLayoutHelper percentHelper;

	public PercentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		percentHelper = new PercentLayoutHelper(this);
	}

	/**
	 * Depth-first search that also tests the starting view itself, so a view that is a
	 * RecyclerView, or holds one at any depth, returns true.
	 */
	private boolean containsRecyclerView(View view) {
		if (view instanceof RecyclerView) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (containsRecyclerView(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public PercentLinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new PercentLinearLayout.LayoutParams(this.getContext(), attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.getBackground() instanceof LayerDrawable) {
			GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) this.getBackground()).getDrawable(1);
			Path clipPath = new Path();
			// In a layered background, only the drawable at index 1 supplies the corner radius,
			// and that radius is used for both axes.
			clipPath.addRoundRect(new RectF(canvas.getClipBounds()), drawable.getCornerRadius(), drawable.getCornerRadius(), Path.Direction.CW);
			canvas.clipPath(clipPath);
		} else if (this.getBackground() instanceof GradientDrawable) {
			GradientDrawable drawable = (GradientDrawable) this.getBackground();
			Path clipPath = new Path();
			clipPath.addRoundRect(new RectF(canvas.getClipBounds()), drawable.getCornerRadius(), drawable.getCornerRadius(), Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Puts back the sizes saved before the percentages were applied, so the next onMeasure
		// starts from the declared values rather than from the last pass's results.
		percentHelper.restoreOriginalParams();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
		if(containsRecyclerView(this)) {
			// A height spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so when a RecyclerView is
			// anywhere inside, the children are measured with no height limit.
			super.onMeasure(widthMeasureSpec, 0);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		// If the helper reports that it reset a child that was measured too small, measuring again
		// makes the reset params take effect; this pass uses the original height spec even in the
		// RecyclerView case.
		if (percentHelper.handleMeasuredStateTooSmall()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/**
	 * Params inflated from XML take any percentage attributes, while the programmatic constructors
	 * can set minimum and maximum bounds instead.
	 */
	public static class LayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
		private DimensionValue maxWidth = null;
		private DimensionValue maxHeight = null;
		private DimensionValue minWidth = null;
		private DimensionValue minHeight = null;

		private PercentLayoutHelper.PercentLayoutInfo percentInfo;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.percentInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
		}

		public LayoutParams(int startX, int startY) {
			super(startX, startY);
		}

		public LayoutParams(int startX, int startY, DimensionValue minWidth, DimensionValue minHeight, DimensionValue maxWidth, DimensionValue maxHeight) {
			super(startX, startY);
			this.maxWidth = maxWidth;
			this.minWidth = minWidth;
			this.maxHeight = maxHeight;
			this.minHeight = minHeight;
		}

		@Override
		public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
			// Built once, on first request, and only when no percentage info came from XML, so
			// params with XML percentages skip the clamping below.
			if (this.percentInfo == null) {
				this.percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
					@Override
					public void fillLayoutParams(ViewGroup.LayoutParams params, int widthMeasureSpec, int heightMeasureSpec) {
						super.fillLayoutParams(params, widthMeasureSpec, heightMeasureSpec);
						// if min height set, make sure new height is at least min height
						if (minHeight != null && params.height < minHeight.resolve(heightMeasureSpec)) {
							params.height = minHeight.resolve(heightMeasureSpec);
						}
						// if min width set, make sure new width is at least min width
						if (minWidth != null && params.width < minWidth.resolve(widthMeasureSpec)) {
							params.width = minWidth.resolve(widthMeasureSpec);
						}
						// if max height set, make sure new height is at most max height
						if (maxHeight != null && params.height > maxHeight.resolve(heightMeasureSpec)) {
							params.height = maxHeight.resolve(heightMeasureSpec);
						}
						// if max width set, make sure new width is at most max width
						if (maxWidth != null && params.width > maxWidth.resolve(widthMeasureSpec)) {
							params.width = maxWidth.resolve(widthMeasureSpec);
						}
					}
				};
			}
			return this.percentInfo;
		}

		@Override
		protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
			// Reads layout_width and layout_height through the helper, which defaults a missing
			// one to 0 instead of failing, because percentages may supply the size.
			PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
		}

		static DimensionValue getMaxHeight(PercentLinearLayout.LayoutParams params) {
			return params.maxHeight;
		}

		static DimensionValue getMaxWidth(PercentLinearLayout.LayoutParams params) {
			return params.maxWidth;
		}

		static DimensionValue getMinHeight(PercentLinearLayout.LayoutParams params) {
			return params.minHeight;
		}

		static DimensionValue getMinWidth(PercentLinearLayout.LayoutParams params) {
			return params.minWidth;
		}
	}

	/** The same params under the name most callers build them by. */
	public static class PercentLayoutParams extends LayoutParams {
		public PercentLayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
