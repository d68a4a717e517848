package com.zalvilor.coordinaterecorder.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.zalvilor.coordinaterecorder.utils.Log;

public class CustomImageView extends ImageView {
	private final static String TAG = "CustomImageView";
	int actW, actH, finalWidth, finalHeight;
	private Paint mLinePaint;
	private Paint mArrowPaint;
	private float mLinePosition;
	private OnAngleChangeListener mListener;
	/**
	 * mAngle changes only through setAngle; a drag reports its angle to the listener but does not
	 * store it here, so the next measure puts the line back at mAngle.
	 */
	private double mAngle;

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Get final size
				finalHeight = getMeasuredHeight();
				finalWidth = getMeasuredWidth();
				return true;
			}
		});
		mLinePosition = 50.0f;
		// Draw line painting
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setStrokeWidth(4.0f);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setColor(Color.RED);
		// Draw arrow painting
		mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArrowPaint.setStyle(Paint.Style.FILL);
		mArrowPaint.setStrokeWidth(4.0f);
		mArrowPaint.setColor(Color.RED);
	}

	/**
	 * Set the viewport angle of the line drawn by drag motion
	 */
	public void setAngle(double angle) {
		// Set internal angle
		mAngle = angle;
		// Calculate and update position according to angle
		mLinePosition = (float) getPositionFromAngle(angle);
		invalidate();
	}

	/**
	 * Set drawn line x position
	 */
	public void setLinePosition(int x) {
		mLinePosition = x;
	}

	/**
	 * The line spans only the image's height, assuming the image is centred vertically in the
	 * view.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draw a line
		canvas.drawLine(
				mLinePosition,
				(canvas.getHeight() - actH) / 2,
				mLinePosition,
				(canvas.getHeight() - actH) / 2 + actH,
				mLinePaint);

		// Draw top arrow
		Path pathTop = new Path();
		pathTop.moveTo(mLinePosition, 15);
		pathTop.lineTo(mLinePosition + 15, 0);
		pathTop.lineTo(mLinePosition - 15, 0);
		pathTop.close();
		// The top arrow sits 30 px down and points down; the bottom arrow sits at actH and points up.
		pathTop.offset(
				0,
				30);
		canvas.drawPath(pathTop, mArrowPaint);

		// Draw bottom arrow
		Path pathBottom = new Path();
		pathBottom.moveTo(mLinePosition, -15);
		pathBottom.lineTo(mLinePosition + 15, 0);
		pathBottom.lineTo(mLinePosition - 15, 0);
		pathBottom.close();
		pathBottom.offset(
				0,
				actH);
		canvas.drawPath(pathBottom, mArrowPaint);
	}

	/**
	 * Change line position if drag-motion occur and call listener (if set) to
	 * inform about drag motion event listener
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		Log.d(TAG, String.valueOf(event.getAction()));
		switch (event.getAction()) {
		// Only drags move the line. For example, with actW = 1000 a touch at x = 750 reports 90.0
		// degrees, x = 0 reports -180 and x = actW reports 180.
		case MotionEvent.ACTION_MOVE:
			mLinePosition = x;
			postInvalidate();
			if (mListener != null) {
				mListener.onPositionChange(this, getAngleFromScreen(mLinePosition));
			}
			break;
		default:
			Log.d(TAG, "unknown option");
		}
		// Returning true for every action, including ACTION_DOWN, keeps the following move events
		// coming to this view.
		return true;
	}

	/**
	 * Round number provided to the two digits after comma.
	 */
	public static double roundToTwoPlaces(double d) {
		// Halves round upward: 12.345 gives 12.35, and -12.345 gives -12.34.
		return Math.floor((d * 100) + .5) / 100;
	}

	/**
	 * Calculates viewport angle basing on onscreen line position (x-coordinate)
	 */
	public double getAngleFromScreen(double position) {
		// Convert line position to angle of viewport
		// Angle center is set to the screen width center
		// Angle: [-180, 180]
		return actW != 0 ? roundToTwoPlaces(((position / actW) * 360) - 180) : 0;
	}

	/**
	 * Calculates on-screen position according to provided angle (in degrees) in
	 * 360 degree field of view playback.
	 */
	public double getPositionFromAngle(double angle) {
		// Convert angle to line position (angle 0 is the middle of the image)
		return actW / 2 + angle / 360.0 * actW;
	}

	/**
	 * Re-derives the on-screen image size each measure, then places the line from mAngle so it
	 * keeps its angle when the size changes.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		float xScale = values[0];
		float yScale = values[4];
		Drawable drawable = getDrawable();
		if (drawable != null) {
			int dwidth = drawable.getIntrinsicWidth();
			int dheight = drawable.getIntrinsicHeight();
			// values[0] and values[4] are the matrix x and y scales. For example, a 2000 px wide
			// drawable at scale 0.5 gives actW = 1000.
			actW = Math.round(dwidth * xScale);
			actH = Math.round(dheight * yScale);
			Log.d(TAG, "[" + dwidth + "," + dheight + "] -> [" + actW + "," + actH + "]" + " & scales: x="
					+ xScale + " y=" + yScale);
		}
		// Update line position according to new size
		mLinePosition = (float) getPositionFromAngle(mAngle);
	}

	/**
	 * The image matrix is configured when the frame is set, after onMeasure has read it, so a new
	 * frame derives the on-screen image size again.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			onMeasure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
	}

	public void setOnAngleChangeListener(OnAngleChangeListener listener) {
		mListener = listener;
	}

	public interface OnAngleChangeListener {
		void onPositionChange(CustomImageView view, double value);
	}
}
