package ibox.pro.sdk.external.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A simple View to capture freehand drawings on the screen. This class
 * implements touch event listeners and keeps track of the drawn path in an
 * internal bitmap. That bitmap is persisted when the screen is rotated.
 */

public class SignatureView extends View {

	private static Bitmap Tint(Bitmap bitmap, int color) {
		final Paint paint = new Paint();
		// SRC_IN keeps each source pixel's alpha but replaces its colour, so strokes of any colour
		// come out in the given colour on a transparent background.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

		final Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmapResult);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return bitmapResult;
	}

	private int color = Color.BLACK;

	/**
	 * A class which defines points in a 2 dimensional space as used by the
	 * various utility classes
	 */
	private class Point {
		float x, y;
		private long time;

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public Point(float x, float y, long time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}

		/**
		 * Returns distance from current point, to the Point passed as arguments
		 */
		protected float distanceTo(Point point) {
			float xDistance = x - point.getX();
			float yDistance = y - point.getY();
			return (float) Math.sqrt(xDistance * xDistance + yDistance
					* yDistance);
		}

		public long getTime() {
			return time;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		/**
		 * Sets the X coordinate of the current Point to the one passed as
		 * argument
		 */
		public void setX(float x) {
			this.x = x;
		}

		/**
		 * Sets the Y coordinate of the current Point to the one passed as
		 * argument
		 */
		public void setY(float y) {
			this.y = y;
		}

		/**
		 * Velocity calculated using distanceTo method, divided by difference in
		 * time (mS)
		 */
		public float velocityFrom(Point start) {
			// Time difference is in milliseconds from MotionEvent. Equal times divide by zero and
			// give infinity or NaN rather than throwing.
			return this.distanceTo(start) / (this.time - start.time);
		}
	}

	/**
	 * A utility class which will build a cubic curve made out of a start
	 * point, 2 control points and an end point
	 */
	private class Casteljau {
		private int accuracyDraw;
		private Point controlPointOne;
		private Point controlPointTwo;
		private Point endPoint;
		private int mColor;

		private Point startPoint;

		/**
		 * Constructor taking in the four points for the cubic curve as
		 * arguments
		 */
		public Casteljau(Point startPoint, Point controlPointOne,
				Point controlPointTwo, Point endPoint) {
			this.startPoint = startPoint;
			this.controlPointOne = controlPointOne;
			this.controlPointTwo = controlPointTwo;
			this.endPoint = endPoint;
			// One step per pixel of control polygon length. This is the sum of the three leg
			// lengths, truncated to int; a length under 1 px gives 0 steps and the loop draws
			// nothing.
			this.accuracyDraw = (int) (startPoint.distanceTo(controlPointOne)
					+ controlPointOne.distanceTo(controlPointTwo) + controlPointTwo
					.distanceTo(endPoint));
		}

		/**
		 * A utility method that will draw the current curve on the canvas
		 * argument
		 */
		public void draw(Canvas canvas, Paint paint, float startW, float endW) {

			// Store the current width of the paint
			float OSW = paint.getStrokeWidth();
			float dW = (endW - startW);

			// Perform drawing using Casteljau algorithm
			for (int i = 0; i < accuracyDraw; i += 1) {

				// Curve parameter for the current step, from 0 towards 1
				float jstep = ((float) i / (float) accuracyDraw);

				// Precalculate power values
				float st_2 = (float) Math.pow(jstep, 2);
				float st_3 = (float) Math.pow(jstep, 3);
				float st_1 = 1 - jstep;
				float st1_2 = (float) Math.pow(st_1, 2);
				float st1_3 = (float) Math.pow(st_1, 3);

				// Precalculate control point values by step
				float st0ax = st1_3 * startPoint.x;
				float st0bx = 3.0f * st1_2 * jstep * getControlPointOne().x;
				float st0cx = 3.0f * st_1 * st_2 * getControlPointTwo().x;
				float st0dx = st_3 * endPoint.x;

				// Calculate x value for current step
				float x = ((st0ax) + (st0bx) + (st0cx) + (st0dx));

				// Precalculate control point values by step
				float st0ay = st1_3 * startPoint.y;
				float st0by = 3.0f * st1_2 * jstep * getControlPointOne().y;
				float st0cy = 3.0f * st_1 * st_2 * getControlPointTwo().y;
				float st0dy = st_3 * endPoint.y;

				// Calculate y value for current step
				float y = ((st0ay) + (st0by) + (st0cy) + (st0dy));

				// Width follows the cube of the curve parameter, so it stays near startW for most
				// of the segment and reaches endW only close to the end point.
				paint.setStrokeWidth(startW + st_3 * dW);

				// Draw the coordinate on the canvas
				canvas.drawPoint(x, y, paint);
			}
			// Restores the caller's stroke width, because the same Paint is shared with the
			// touch-down dot and onDraw.
			paint.setStrokeWidth(OSW);
		}

		public int getColor() {
			return mColor;
		}

		public Point getControlPointOne() {
			return controlPointOne;
		}

		public Point getControlPointTwo() {
			return controlPointTwo;
		}

		public int getDrawSteps() {
			return accuracyDraw;
		}

		public Point getEndPoint() {
			return endPoint;
		}

		public Point getStartPoint() {
			return startPoint;
		}

		public void setColor(int c) {
			mColor = c;
		}

		public void setControlPointOne(Point pointOne) {
			controlPointOne = pointOne;
		}

		public void setControlPointTwo(Point pointTwo) {
			controlPointTwo = pointTwo;
		}

		/**
		 * Set the accuracy factor, used to draw the curve (higher number =
		 * higher accuracy but slower rendering)
		 */
		public void setAccuracy(int value) {
			accuracyDraw = value;
		}

		public void setEndPoint(Point endPoint) {
			this.endPoint = endPoint;
		}

		public void setStartPoint(Point startPoint) {
			this.startPoint = startPoint;
		}
	}

	private float currentX;
	private float currentY;

	private final float mDash;
	private DisplayMetrics dm;
	private boolean mEmpty;
	private final float mDynamicalWidth;
	private Point mBottomRightCrop;
	private Point mTopLeftCrop;
	private int mIndex;

	private float mLastWidth;

	private Bitmap mBitmap;

	private final Paint mPaintBorder;
	private Paint mPaintPen;
	private ArrayList<Point> mPoints;
	private Canvas mCanvas;

	public SignatureView(Context context) {
		this(context, null);
	}

	public SignatureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SignatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);

		mLastWidth = 2.5f;
		mIndex = 0;
		mPoints = new ArrayList<Point>();
		mEmpty = true;
		// get an instance of the pen
		mPaintPen = new Paint();
		mPaintPen.setAntiAlias(true);
		mPaintPen.setColor(color);
		mPaintPen.setStrokeWidth(5);
		mPaintPen.setStrokeJoin(Paint.Join.ROUND);
		mPaintPen.setStrokeCap(Paint.Cap.ROUND);

		currentX = currentY = Float.NaN;

		mDynamicalWidth = 5;
		mDash = 10;

		mPaintBorder = new Paint();
		mPaintBorder.setColor(Color.BLACK);
		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setStrokeWidth(5);
		mPaintBorder.setAntiAlias(true);

		dm = getResources().getDisplayMetrics();
	}

	private void addCasteljau(Casteljau casteljau, float strokeStart,
			float strokeEnd) {
		// Created lazily at view size in case a curve arrives before onSizeChanged has made a
		// bitmap.
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}
		casteljau.draw(mCanvas, mPaintPen, strokeStart, strokeEnd);
	}

	/**
	 * Add a new "Point" to current drawing operation
	 */
	private void addPoint(Point newPoint) {

		// The crop box only grows toward points that lie inside the canvas. Points dragged outside
		// the view are ignored here but still drawn.
		if (newPoint.getX() < mTopLeftCrop.getX() && newPoint.getX() >= 0.0f) {
			mTopLeftCrop.setX(newPoint.getX());
		}

		if (newPoint.getY() < mTopLeftCrop.getY() && newPoint.getY() >= 0.0f) {
			mTopLeftCrop.setY(newPoint.getY());
		}

		if (newPoint.getX() > mBottomRightCrop.getX()
				&& newPoint.getX() <= mCanvas.getWidth()) {
			mBottomRightCrop.setX(newPoint.getX());
		}

		if (newPoint.getY() > mBottomRightCrop.getY()
				&& newPoint.getY() <= mCanvas.getHeight()) {
			mBottomRightCrop.setY(newPoint.getY());
		}

		mPoints.add(newPoint);
		drawPoints();
	}

	/**
	 * Clears the current canvas while the drawing is marked as empty
	 */
	private void clear() {
		if (mCanvas == null) {
			return;
		}
		// Clears only while the drawing is flagged empty, and leaves the flag as empty.
		if (mEmpty) {
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			mEmpty = true;
			invalidate();
		}
	}

	public void setColor(int color) {
		this.color = color;
		mPaintPen.setColor(color);
	}
	
	public int getColor() {
		return this.color;
	}


	public void erase() {
		// Requires a bitmap to exist, which is true once the view has been laid out.
		mBitmap.eraseColor(Color.TRANSPARENT);
		mEmpty = true;
		invalidate();
	}

	/*
	 * Draw the curve through the next 4 collected points
	 */
	private void drawPoints() {

		// A curve needs four points starting at mIndex. Fewer than four leaves the points queued
		// until more arrive.
		if (mPoints.size() >= 4 && mIndex + 4 <= mPoints.size()) {
			Point startP = mPoints.get(mIndex);
			Point controlP1 = mPoints.get(mIndex + 1);
			Point controlP2 = mPoints.get(mIndex + 2);
			Point endP = mPoints.get(mIndex + 3);

			Casteljau casteljau = new Casteljau(startP, controlP1, controlP2,
					endP);
			casteljau.setColor(Color.GREEN);
			// Width is inversely proportional to speed in px per ms, so faster strokes come out
			// thinner. For example, 40 px covered in 10 ms is 4 px/ms, giving 8 / 4 = 2 before
			// clamping. If both points share a timestamp, the division in velocityFrom yields
			// infinity (width 0) or NaN, and normalizeWidth then picks the width.
			float newWidth = 8.000f / endP.velocityFrom(startP);
			newWidth = normalizeWidth(newWidth);

			addCasteljau(casteljau, mLastWidth, newWidth);

			invalidate();

			mLastWidth = newWidth;

			// Advances by 3, not 4, so the end point of this curve becomes the start point of the
			// next and consecutive segments join. Each further curve therefore needs three new
			// points.
			mIndex += 3;
			mEmpty = false;
		}
	}

	public boolean isEmpty() {
		return mEmpty;
	}

	public Bitmap getBitmap() {
		return this.mBitmap;

	}
	
	public byte[] getBitmapByteArray() {
		byte[] res = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			// PNG keeps transparency, and the quality value of 100 does not affect PNG output.
			getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
			res = baos.toByteArray();
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
			}
		}
		return res;
	}

	public Bitmap getBitmapBlack() {
		return Tint(getBitmap(), Color.BLACK);
	}

	public byte[] getBitmapByteArrayBlack() {
		final Bitmap bitmapBlack = getBitmapBlack();
		byte[] res = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			bitmapBlack.compress(Bitmap.CompressFormat.PNG, 100, baos);
			res = baos.toByteArray();
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
			}
			// The tinted copy is created only for this export, so it is recycled here; the view's
			// own bitmap is left alone.
			bitmapBlack.recycle();
		}
		return res;
	}

	/*
	 * Called when canvas needs to be drawn
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, mPaintPen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth, measuredHeight;
		// get width and height
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The crop box starts inverted, with top-left at the full size and bottom-right at 0, so
		// the first point inside the view sets both corners. Each measure pass resets it.
		mTopLeftCrop = new Point(measuredWidth, measuredHeight);
		mBottomRightCrop = new Point(0.0f, 0.0f);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// do not recreate the canvas if it already exists and the screen is
		// in portrait mode; otherwise the old drawing is copied over
		if (mCanvas == null
				|| getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(bitmap);
			int dashCount = Math.round((mCanvas.getWidth() + mCanvas.getHeight()
					- mDynamicalWidth * 2) * 2 / (mDash * 4));
			// clear wipes the new canvas only while the drawing is flagged empty; a non-empty
			// drawing is still copied over next.
			clear();
			if (mBitmap != null) {
				Rect srcR = new Rect(0, 0, mCanvas.getWidth(),
						mCanvas.getHeight());
				mCanvas.drawBitmap(mBitmap, null, srcR, null);
			}
			// Swap only after the old bitmap has been copied, since mBitmap is the source of that
			// copy.
			mBitmap = bitmap;
		}
	}

	/*
	 * Handles the ACTION_DOWN, ACTION_MOVE, ACTION_UP and ACTION_CANCEL
	 * events, adding points for drawing while touching and drawing them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int historySize = event.getHistorySize();
		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

		if (actionMask == MotionEvent.ACTION_DOWN) {
			currentX = event.getX();
			currentY = event.getY();
			// The touch-down dot uses a screen-dependent size, then restores the default of 5.
			// This relies on onSizeChanged having already created mCanvas.
			if ((dm.heightPixels < 330 && dm.widthPixels < 490)
					|| (dm.heightPixels < 490 && dm.widthPixels < 330)) {
				mPaintPen.setStrokeWidth(3.0f);
				mCanvas.drawPoint(currentX, currentY, mPaintPen);
				mPaintPen.setStrokeWidth(5.0f);
			} else if (dm.densityDpi > 300) {
				mPaintPen.setStrokeWidth(8.0f);
				mCanvas.drawPoint(currentX, currentY, mPaintPen);
				mPaintPen.setStrokeWidth(5.0f);
			} else {
				mCanvas.drawPoint(currentX, currentY, mPaintPen);
			}
			addPoint(new Point(currentX, currentY, event.getEventTime()));
			// Keeps scrolling parents from taking the gesture while a stroke is in progress.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (actionMask == MotionEvent.ACTION_UP
				|| actionMask == MotionEvent.ACTION_CANCEL) {
			currentY = Float.NaN;
			currentX = Float.NaN;
			// Ending a stroke drops the pending points and restarts the index, so the next stroke
			// does not connect to this one.
			mPoints.clear();
			mIndex = 0;
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		drawPoints();
		if (actionMask == MotionEvent.ACTION_MOVE
				|| actionMask == MotionEvent.ACTION_UP) {
			// By adding the historical events before the actual event we
			// ensure they are added from the oldest to the newest.
			for (int idx = 0; idx < historySize; idx++) {
				addPoint(new Point(event.getHistoricalX(idx), event
						.getHistoricalY(idx), event.getHistoricalEventTime(idx)));
			}

			// Finally, add the real event to the list of points.
			addPoint(new Point(event.getX(), event.getY(), event.getEventTime()));
		}
		// Compares the full action rather than the mask, so this matches only a plain ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mPoints.clear();
			mIndex = 0;
		}
		invalidate();
		return true;
	}

	private Point getCropBottomRight() {
		return mBottomRightCrop;
	}

	private Point getCropTopLeft() {
		return mTopLeftCrop;
	}

	/*
	 * Clamp the pen width to a range suited to the screen size and density.
	 */
	private float normalizeWidth(float newWidth) {
		// Small screens (under roughly 330x490 in either orientation) get thin widths between 0.1
		// and 5, with anything above 5 snapped down to 4.
		if ((dm.heightPixels < 330 && dm.widthPixels < 490)
				|| (dm.heightPixels < 490 && dm.widthPixels < 330)) {
			if (newWidth > 5.0f) {
				newWidth = 4.0f;
			}
			if (newWidth > 0.1f) {
				return newWidth;
			} else {
				return 0.1f;
			}
		} else if (dm.densityDpi > 300) {
			if (newWidth > 11.0f) {
				newWidth = 10.0f;
			}
			if (newWidth < 4.0f) {
				return 5.0f;
			} else {
				return newWidth;
			}
		} else {
			if (newWidth > 5.5f) {
				newWidth = 4.5f;
			}
			if (newWidth < 2.0f) {
				return 3.0f;
			} else {
				return newWidth;
			}
		}
	}
	
	

}
