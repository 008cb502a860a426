/*
 * The crop frame model behind CropImageView. mCropRect is kept in bitmap coordinates, and
 * mDrawRect is recomputed from it through mMatrix whenever the crop or the matrix changes. getHit
 * turns a touch into a bit mask of grabbed edges, or MOVE. handleMotion converts the finger's
 * view-pixel movement into bitmap units and passes it to moveBy or growBy, which keep the frame
 * inside mImageRect and ask the host view to redraw.
 */
package com.evrivo.gift.ui.imgcrop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame over a CropImageView. mCropRect is in bitmap coordinates, mDrawRect in view
 * coordinates (through mMatrix). It can be moved (drag inside) or resized (drag an edge); with
 * CropImageView.isShapeFixed or a circle it keeps its aspect ratio.
 */
public class HighlightView {

	/**
	 * GROW_NONE is itself a bit, so edge hits come back ORed with it; for example, the left edge
	 * alone gives 3.
	 */
	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 1 << 1;
	public static final int GROW_RIGHT_EDGE = 1 << 2;
	public static final int GROW_TOP_EDGE = 1 << 3;
	public static final int GROW_BOTTOM_EDGE = 1 << 4;
	public static final int MOVE = 1 << 5;

	/**
	 * The host view that is measured in draw and invalidated after each change.
	 */
	private final View mContext;
	Matrix mMatrix;
	Rect mDrawRect;
	private RectF mImageRect;
	RectF mCropRect;
	private boolean mCircle;
	private boolean mMaintainAspectRatio;
	private float mInitialAspectRatio;
	private boolean mIsFocused;
	private final Paint mFocusPaint = new Paint();
	private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HighlightView(View ctx) {
		mContext = ctx;
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle) {
		mMatrix = new Matrix(m);
		// The passed rectangle is kept, not copied, and later moves and resizes change it in
		// place.
		mCropRect = cropRect;
		mImageRect = new RectF(imageRect);
		mCircle = circle;
		// isShapeFixed is read only here; changing it later does not affect a frame that is
		// already set up.
		mMaintainAspectRatio = circle || CropImageView.isShapeFixed;
		mInitialAspectRatio = mCropRect.width() / mCropRect.height();
		mDrawRect = computeLayout();
		mFocusPaint.setARGB(125, 50, 50, 50);
		mOutlinePaint.setStrokeWidth(3F);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
	}

	public void setFocus(boolean f) {
		mIsFocused = f;
	}

	/** The crop rectangle in bitmap coordinates. */
	public Rect getCropRect() {
		// Casting truncates the float edges toward zero.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	void setMatrix(Matrix m) {
		mMatrix = new Matrix(m);
		invalidate();
	}

	void invalidate() {
		mDrawRect = computeLayout();
	}

	private Rect computeLayout() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		// Rounding snaps the view rectangle to whole pixels.
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	void draw(Canvas canvas) {
		if (mIsFocused) {
			// Dims the four bands outside the frame with translucent grey, leaving the inside
			// clear.
			int w = mContext.getWidth(), h = mContext.getHeight();
			canvas.drawRect(0, 0, w, mDrawRect.top, mFocusPaint);
			canvas.drawRect(0, mDrawRect.bottom, w, h, mFocusPaint);
			canvas.drawRect(0, mDrawRect.top, mDrawRect.left, mDrawRect.bottom, mFocusPaint);
			canvas.drawRect(mDrawRect.right, mDrawRect.top, w, mDrawRect.bottom, mFocusPaint);
		}
		// Orange when focused, white otherwise.
		mOutlinePaint.setColor(mIsFocused ? 0xFFFF8A00 : 0xFFFFFFFF);
		if (mCircle)
			canvas.drawCircle(mDrawRect.exactCenterX(), mDrawRect.exactCenterY(), mDrawRect.width() / 2f, mOutlinePaint);
		else
			canvas.drawRect(mDrawRect, mOutlinePaint);
	}

	/** Which edges (or MOVE) a touch at (x, y) grabs. */
	int getHit(float x, float y) {
		// Edges can be grabbed within 20 view pixels. For example, with a frame of (100, 100, 300,
		// 300), a touch at (105, 200) hits the left edge, a touch at (200, 200) gives MOVE, and a
		// touch at (50, 50) gives GROW_NONE.
		final float hysteresis = 20F;
		Rect r = mDrawRect;
		boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
		boolean horizCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);
		int retval = GROW_NONE;
		if ((Math.abs(r.left - x) < hysteresis) && verticalCheck)
			retval |= GROW_LEFT_EDGE;
		if ((Math.abs(r.right - x) < hysteresis) && verticalCheck)
			retval |= GROW_RIGHT_EDGE;
		if ((Math.abs(r.top - y) < hysteresis) && horizCheck)
			retval |= GROW_TOP_EDGE;
		if ((Math.abs(r.bottom - y) < hysteresis) && horizCheck)
			retval |= GROW_BOTTOM_EDGE;
		// MOVE is chosen only when no edge was hit and the touch is inside the frame.
		if (retval == GROW_NONE && r.contains((int) x, (int) y))
			retval = MOVE;
		return retval;
	}

	/** Applies a finger movement of (dx, dy) view pixels to the grabbed edge(s). */
	void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		// Returns early on a zero-size view rectangle, which would otherwise divide by zero below.
		if (r.width() == 0 || r.height() == 0)
			return;
		if (edge == GROW_NONE)
			return;
		if (edge == MOVE) {
			// Scales view pixels to bitmap units; a 100-unit crop drawn 300 pixels wide turns a
			// 30-pixel drag into 10.
			moveBy(dx * (mCropRect.width() / r.width()), dy * (mCropRect.height() / r.height()));
			return;
		}
		if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0)
			dx = 0;
		if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0)
			dy = 0;
		float xDelta = dx * (mCropRect.width() / r.width());
		float yDelta = dy * (mCropRect.height() / r.height());
		// Dragging the left or top edge outward gives a negative delta, so the sign is flipped and
		// outward always means grow.
		growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta, (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
	}

	private void moveBy(float dx, float dy) {
		mCropRect.offset(dx, dy);
		// After the move, pushes the frame back inside the image, first off the left and top edges
		// and then off the right and bottom.
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right),
				Math.min(0, mImageRect.bottom - mCropRect.bottom));
		mDrawRect = computeLayout();
		mContext.invalidate();
	}

	private void growBy(float dx, float dy) {
		if (mMaintainAspectRatio) {
			// With a fixed ratio, the horizontal change drives the vertical one; for a 2:1 frame,
			// a dx of 10 gives a dy of 5.
			if (dx != 0)
				dy = dx / mInitialAspectRatio;
			else if (dy != 0)
				dx = dy * mInitialAspectRatio;
		}
		RectF r = new RectF(mCropRect);
		// The frame grows by dx on both sides, so the growth is capped to what still fits in the
		// image width.
		if (dx > 0F && r.width() + 2 * dx > mImageRect.width()) {
			dx = (mImageRect.width() - r.width()) / 2F;
			if (mMaintainAspectRatio)
				dy = dx / mInitialAspectRatio;
		}
		if (dy > 0F && r.height() + 2 * dy > mImageRect.height()) {
			dy = (mImageRect.height() - r.height()) / 2F;
			if (mMaintainAspectRatio)
				dx = dy * mInitialAspectRatio;
		}
		// A negative inset enlarges the frame symmetrically about its centre.
		r.inset(-dx, -dy);
		// Minimum width of 25 bitmap units; with a fixed ratio the minimum height follows from it.
		final float widthCap = 25F;
		if (r.width() < widthCap)
			r.inset(-(widthCap - r.width()) / 2F, 0F);
		float heightCap = mMaintainAspectRatio ? (widthCap / mInitialAspectRatio) : widthCap;
		if (r.height() < heightCap)
			r.inset(0F, -(heightCap - r.height()) / 2F);
		// If the grown frame crosses the image edge, it is shifted back inside rather than shrunk.
		if (r.left < mImageRect.left)
			r.offset(mImageRect.left - r.left, 0F);
		else if (r.right > mImageRect.right)
			r.offset(-(r.right - mImageRect.right), 0);
		if (r.top < mImageRect.top)
			r.offset(0F, mImageRect.top - r.top);
		else if (r.bottom > mImageRect.bottom)
			r.offset(0F, -(r.bottom - mImageRect.bottom));
		mCropRect.set(r);
		mDrawRect = computeLayout();
		mContext.invalidate();
	}
}
