/*
 * Draws a round progress gauge: a disk in the empty colour, a bottom segment in the fill colour
 * whose height is the fill fraction of the diameter, and a border ring on top. The constructor
 * registers a one-shot pre-draw listener that sizes the gauge from the parent's smaller side.
 * Every later change goes through updateGeometry, which rebuilds the centre, radius, paints and
 * arc path and then invalidates, so onDraw only paints cached objects.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import app.format.DimensionValue;

public class CircleProgressView extends View
{

	private DimensionValue borderMapper;

	private int borderColor;

	private int emptyColor;

	private int fillColor;

	/**
	 * Stays 0 until the pre-draw listener resolves it from the side length.
	 */
	private int borderWidth = 0;

	private float fillPercentage = 0;

	/**
	 * Set only by the pre-draw listener, both to the parent's smaller side; onSizeChanged reuses
	 * them rather than its own w and h.
	 */
	private int height;

	private int width;

	private int radius;

	private PointF center = new PointF();

	private RectF oval = new RectF();

	private Paint borderPaint = new Paint();

	private Paint emptyPaint = new Paint();

	private Paint fillPaint = new Paint();

	private Path arcPath = new Path();
	/**
	 * While ready is false, updateGeometry only sets pendingUpdate, and markReady later runs the
	 * deferred update.
	 */
	private boolean ready;
	private boolean pendingUpdate;

	public CircleProgressView(Context context, int empty, int fill, int border, float perc, DimensionValue borderMapper)
	{
		super(context);
		this.borderMapper = borderMapper;
		borderColor = border;
		emptyColor = empty;
		fillColor = fill;
		// Values outside 0..1 are clamped, so 1.4 becomes 1 and -0.2 becomes 0.
		fillPercentage = clampFraction(perc);
		markReady();
		final ViewTreeObserver obs = getViewTreeObserver();
		obs.addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw()
			{
				// Removing itself first makes this run once, so later resizes keep these width,
				// height and border values.
				CircleProgressView.this.getViewTreeObserver().removeOnPreDrawListener(this);
				height = Math
						.min(((ViewGroup) getParent()).getMeasuredHeight(), ((ViewGroup) getParent()).getMeasuredWidth());
				width = height;
				borderWidth = CircleProgressView.this.borderMapper.resolve(height);
				updateGeometry();
				return true;
			}
		});
	}

	private void markReady()
	{
		ready = true;
		if (pendingUpdate)
		{
			updateGeometry();
			pendingUpdate = false;
		}
	}

	private static float clampFraction(float value)
	{
		return Math.min(1f, Math.max(0f, value));
	}

	private void updateGeometry()
	{
		if (!ready)
		{
			pendingUpdate = true;
			return;
		}
		// Integer division, so a side of 101 puts the centre at 50.
		center.x = width / 2;
		center.y = height / 2;
		// Shrinking by the whole borderWidth leaves room for the stroke, which is centred on the
		// radius.
		radius = Math.min(width, height) / 2 - borderWidth;
		oval.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
		emptyPaint.setStyle(Style.FILL);
		emptyPaint.setAntiAlias(true);
		emptyPaint.setColor(emptyColor);
		// Fill level measured upwards from the bottom of the circle
		float preStart = 2 * radius;
		float pxStart = preStart * fillPercentage;
		// The 1px offset keeps a full gauge below the very top, where xStart would equal center.x
		// and the arc would get a zero sweep.
		float postStart = pxStart - 1;
		float yStart = center.y + radius - postStart;
		// Left intersection of the fill level with the circle
		float xStart = center.x - (float) Math.sqrt(Math.pow(radius, 2) - Math.pow(yStart - center.y, 2));
		float startAngle = (float) Math.toDegrees(Math.atan((center.y - yStart) / (xStart - center.x)));
		// With radius 50, centre (50,50) and fill 0.25, yStart is 76, xStart is about 7.3 and
		// startAngle about 31.3, so the arc starts at 148.7 and sweeps -117.4 through 90, the
		// bottom in screen coordinates, to 31.3; close then adds the chord at the fill level.
		float angleStart = 180 - startAngle;
		float drawAngle = 2 * startAngle - 180;
		arcPath.rewind();
		arcPath.addArc(oval, angleStart, drawAngle);
		arcPath.close();
		fillPaint.setColor(fillColor);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderWidth);
		invalidate();
	}

	public int getBorderColor()
	{
		return borderColor;
	}

	public int getBorderWidth()
	{
		return borderWidth;
	}

	public int getEmptyColor()
	{
		return emptyColor;
	}

	public int getFillColor()
	{
		return fillColor;
	}

	public float getFillPercentage()
	{
		return fillPercentage;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Drawn in layers: the empty disk first, then the fill segment over it, and the border
		// last so it covers the segment's edge.
		canvas.drawCircle(center.x, center.y, radius, emptyPaint);
		canvas.drawPath(arcPath, fillPaint);
		canvas.drawCircle(center.x, center.y, radius, borderPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Keep the view square by reusing the tighter constraint for both sides
		if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED)
		{
			heightMeasureSpec = widthMeasureSpec;
		}
		else if (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.UNSPECIFIED)
		{
			widthMeasureSpec = heightMeasureSpec;
		}
		else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST)
		{
			// Equal AT_MOST sizes need no change, and EXACTLY specs pass through untouched.
			if (widthSize < heightSize)
			{
				heightMeasureSpec = widthMeasureSpec;
			}
			else if (heightSize < widthSize)
			{
				widthMeasureSpec = heightMeasureSpec;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateGeometry();
	}

	public void setFillPercentage(float fillPercentage)
	{
		// The check uses the unclamped argument, so passing 1.5 while already at 1 still
		// recomputes the geometry.
		if (fillPercentage == this.fillPercentage)
		{
			return;
		}
		this.fillPercentage = clampFraction(fillPercentage);
		updateGeometry();
	}

}
