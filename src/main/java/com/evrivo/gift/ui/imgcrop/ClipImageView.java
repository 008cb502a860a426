/*
 * Lets the user drag and pinch-zoom a picture beneath a square frame, then cuts out the part
 * inside the frame. The picture is first fitted so that it covers the frame. Every later pan and
 * zoom goes through the single matrix, and checkBorder pulls the picture back so it never leaves a
 * gap inside the frame. Zoom is held between minScale and MAX_ZOOM times minScale, and clip
 * renders the view and crops it to the frame.
 */
package com.evrivo.gift.ui.imgcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that can be dragged and pinch-zoomed under a ClipView. The picture always covers
 * ClipView's square (full width, centred vertically); clip() returns that square.
 */
public class ClipImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * A multiple of minScale, not an absolute scale.
	 */
	private static final float MAX_ZOOM = 4f;

	/**
	 * Holds only a uniform scale plus a translation; currentScale relies on that.
	 */
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * Stops initMatrix from refitting the image on every layout pass; it is cleared when the
	 * drawable changes or the view's bounds change.
	 */
	private boolean initialized;
	private float minScale = 1f;
	/**
	 * Centroid of the pointers at the last touch event, in view coordinates.
	 */
	private float lastX, lastY;
	private int lastPointerCount;

	public ClipImageView(Context context) {
		this(context, null);
	}

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Matrix scale type is required for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, this);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Can run from the ImageView constructor before layout; initMatrix then returns early
		// because the width is 0.
		initialized = false;
		initMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A layout pass with unchanged bounds leaves the current pan and zoom alone.
		if (changed)
			initialized = false;
		initMatrix();
	}

	/** ClipView's square in view coordinates. */
	private RectF frame() {
		// The square's side is the view width plus ClipView.BORDERDISTANCE, starting at x 0 and
		// centred vertically. For example, with a side of 720 in a 1280-high view, top is 280 and
		// the frame is (0, 280, 720, 1000).
		int border = getWidth() + ClipView.BORDERDISTANCE;
		float top = (getHeight() - border) / 2f;
		return new RectF(0, top, border, top + border);
	}

	private void initMatrix() {
		Drawable d = getDrawable();
		// Waits until there is a drawable with a real size and the view has been laid out.
		if (initialized || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		RectF frame = frame();
		// Taking the larger ratio makes the picture cover the frame on both axes. For example, a
		// 1000x500 image under a 720 frame gives max(0.72, 1.44) = 1.44, so the image becomes
		// 1440x720.
		minScale = Math.max(frame.width() / dw, frame.height() / dh);
		matrix.setScale(minScale, minScale);
		matrix.postTranslate((getWidth() - dw * minScale) / 2f, (getHeight() - dh * minScale) / 2f);
		setImageMatrix(matrix);
		initialized = true;
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// MSCALE_X equals the zoom, because the matrix never rotates or skews.
		return values[Matrix.MSCALE_X];
	}

	/** Keeps the picture over the whole frame. */
	private void checkBorder() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		RectF frame = frame();
		float dx = 0, dy = 0;
		// Zoom never drops below minScale, so the picture is at least as large as the frame, and
		// one shift per axis is enough to close any gap.
		if (r.left > frame.left)
			dx = frame.left - r.left;
		else if (r.right < frame.right)
			dx = frame.right - r.right;
		if (r.top > frame.top)
			dy = frame.top - r.top;
		else if (r.bottom < frame.bottom)
			dy = frame.bottom - r.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (getDrawable() == null)
			return true;
		float scale = currentScale();
		float factor = detector.getScaleFactor();
		// For example, with minScale 1.44, scale 5.0 and factor 1.3, the result 6.5 exceeds 5.76,
		// so factor becomes 1.152 and the new scale lands exactly on the cap.
		if (scale * factor < minScale)
			factor = minScale / scale;
		else if (scale * factor > minScale * MAX_ZOOM)
			factor = minScale * MAX_ZOOM / scale;
		// Scales around the pinch focus, then re-checks the frame, since zooming out can expose a
		// gap.
		matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		checkBorder();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true lets the detector go on sending onScale for this gesture.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector gets every event before panning is handled, so a pinch both zooms and pans
		// by the moving centroid.
		scaleDetector.onTouchEvent(event);
		int count = event.getPointerCount();
		float x = 0, y = 0;
		// Averages all pointers so that a two-finger drag pans by their midpoint.
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// When a finger is added or lifted, the centroid jumps; resetting the last position here
		// prevents that jump from panning the image.
		if (count != lastPointerCount) {
			lastX = x;
			lastY = y;
			lastPointerCount = count;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			matrix.postTranslate(x - lastX, y - lastY);
			checkBorder();
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Forces a reset on the next gesture's first event.
			lastPointerCount = 0;
			break;
		}
		// Consumes every event so that MOVE and UP keep arriving.
		return true;
	}

	/** The part of the picture inside ClipView's square. */
	public Bitmap clip() {
		// Renders the whole view, picture included, at screen resolution before cropping.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		RectF frame = frame();
		int top = Math.max(0, (int) frame.top);
		// The side is clamped so the crop stays inside the rendered bitmap even when the frame is
		// wider than the view.
		int size = Math.min((int) frame.width(), Math.min(getWidth(), getHeight() - top));
		Bitmap clipped = Bitmap.createBitmap(bitmap, 0, top, size, size);
		// createBitmap may return the source itself, and recycling it then would destroy the
		// result.
		if (clipped != bitmap)
			bitmap.recycle();
		return clipped;
	}
}
