/*
 * Shows a bitmap fitted into the view and draws HighlightView crop frames over it. The displayed
 * transform is mBaseMatrix, a fit-to-view scale, followed by mSuppMatrix, an extra user transform.
 * The frames receive that matrix so they can map bitmap coordinates to screen. Touches are routed
 * to the frame grabbed on ACTION_DOWN, which then moves or resizes it.
 */
package com.evrivo.gift.ui.imgcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the bitmap fitted into the view and the HighlightViews (crop frames) over it; touches
 * move or resize the frame under the finger.
 */
public class CropImageView extends ImageView {

	/** The hosting activity. */
	public Context mContext;
	/** Keep the crop frame's aspect ratio while resizing. */
	public static boolean isShapeFixed = false;
	/**
	 * Drawn in list order on top of the image; touch hit-testing also follows this order.
	 */
	public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * Extra transform applied after the base fit; reset to identity when setImageBitmapResetBase
	 * is called with resetSupp true.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused buffer that getDisplayMatrix overwrites on each call.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	private Bitmap mBitmap;
	private HighlightView mMotionHighlightView;
	/**
	 * Bit mask from HighlightView.getHit recorded at ACTION_DOWN.
	 */
	private int mMotionEdge;
	private float mLastX, mLastY;

	public CropImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		// mBitmap must be set before setBaseMatrix, which reads it.
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		setBaseMatrix();
		if (resetSupp)
			mSuppMatrix.reset();
		setImageMatrix(getDisplayMatrix());
	}

	private void setBaseMatrix() {
		mBaseMatrix.reset();
		// Before layout the base matrix stays at identity; onLayout computes it once the size is
		// known.
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		float viewWidth = getWidth(), viewHeight = getHeight();
		float w = mBitmap.getWidth(), h = mBitmap.getHeight();
		// Fits the bitmap but never enlarges it beyond 3x. For example, a 200x100 bitmap in a
		// 1080x1920 view gets min(5.4, 19.2), capped to 3, giving 600x300 offset by (240, 810).
		float scale = Math.min(Math.min(viewWidth / w, 3.0f), Math.min(viewHeight / h, 3.0f));
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	private Matrix getDisplayMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// On a size change the fit is recomputed and each frame gets the new matrix, so its drawn
		// rectangle follows the image.
		if (changed && mBitmap != null) {
			setBaseMatrix();
			setImageMatrix(getDisplayMatrix());
			for (HighlightView hv : mHighlightViews)
				hv.setMatrix(getImageMatrix());
		}
	}

	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		// Only the supplementary zoom; it is 1 when mSuppMatrix is reset.
		return values[Matrix.MSCALE_X];
	}

	/** Centres the bitmap (or pulls its edges to the view's edges) on the given axes. */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmap == null)
			return;
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getDisplayMatrix().mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			// A side smaller than the view is centred. A larger one only has a gap closed: a
			// 300-high image in a 400-high view moves to top 50, while a 600-high image with top
			// 20 moves up by 20.
			if (rect.height() < viewHeight)
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			else if (rect.top > 0)
				deltaY = -rect.top;
			else if (rect.bottom < viewHeight)
				deltaY = viewHeight - rect.bottom;
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth)
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			else if (rect.left > 0)
				deltaX = -rect.left;
			else if (rect.right < viewWidth)
				deltaX = viewWidth - rect.right;
		}
		// The correction goes into mSuppMatrix, so the base fit is kept.
		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getDisplayMatrix());
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	public void remove(HighlightView hv) {
		mHighlightViews.remove(hv);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Frames are drawn after the image so they sit on top.
		for (HighlightView hv : mHighlightViews)
			hv.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Uses getAction without masking, so secondary-pointer events, which carry an index in
		// their action value, match no case and are ignored.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The first frame whose hit test is not GROW_NONE takes the gesture; frames later in
			// the list are not checked.
			for (HighlightView hv : mHighlightViews) {
				int edge = hv.getHit(event.getX(), event.getY());
				if (edge != HighlightView.GROW_NONE) {
					mMotionEdge = edge;
					mMotionHighlightView = hv;
					mLastX = event.getX();
					mLastY = event.getY();
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMotionHighlightView != null) {
				// Passes the change since the previous event, not since ACTION_DOWN.
				mMotionHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMotionHighlightView = null;
			break;
		}
		return true;
	}
}
