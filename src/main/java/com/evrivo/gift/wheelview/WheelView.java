/*
 * Draws a vertical picker wheel and turns finger drags and flings into changes of the current
 * item. Touch moves and scroller frames both pass pixel deltas to doScroll, which adds them to
 * scrollingOffset, steps currentItem each time a whole row has passed and notifies listeners
 * through setCurrentItem. On release, a fast gesture starts a Scroller fling that scrollRunnable
 * polls on the main thread. A slow release, or a fling that stops between rows, goes to justify,
 * which animates the leftover offset to a row boundary. onDraw places the rows around currentItem,
 * shifted by scrollingOffset.
 */
package com.evrivo.gift.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker: shows visibleItems rows of a WheelAdapter around the current item,
 * which sits between two lines in the middle. Dragging or flinging turns the wheel; it always
 * comes to rest on a whole item.
 */
public class WheelView extends View {

	private WheelAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean isCyclic;
	/**
	 * Listeners are notified in the order they were added, on every change of currentItem,
	 * including each row step during a drag; a listener added twice is notified twice.
	 */
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	/**
	 * Row height in pixels (40 dp), fixed at construction. After each doScroll the offset lies
	 * strictly between -itemHeight and itemHeight.
	 */
	private final int itemHeight;
	/** Pixels the items are shifted down from their resting place. */
	private int scrollingOffset;
	private float lastY;
	/**
	 * Scroller y already applied. Both fling and startScroll begin at y 0, so this is reset to 0
	 * before each run.
	 */
	private int lastScrollY;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				// Only the change since the last frame is passed on, so doScroll sees deltas
				// rather than the absolute scroller position.
				doScroll(y - lastScrollY);
				lastScrollY = y;
			}
			if (!scroller.isFinished()) {
				// Polls about once per frame (16 ms) until the animation ends. A fling that ends
				// mid-row is then handed to justify, whose own run ends on a boundary.
				handler.postDelayed(this, 16);
			} else if (scrollingOffset != 0) {
				justify();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		itemPaint.setTextSize(18 * density);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFF4CAF50);
		linePaint.setStrokeWidth(density);
		itemHeight = (int) (40 * density);
		scroller = new Scroller(context);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Keeps currentItem inside a shorter list. With an empty adapter, setCurrentItem(-1)
		// returns early and currentItem is left as it was.
		if (adapter != null && currentItem >= adapter.getItemsCount())
			setCurrentItem(adapter.getItemsCount() - 1);
		scrollingOffset = 0;
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic)
				return;
			// Wraps in both directions: with 10 items, -3 becomes ((-3 % 10) + 10) % 10 = 7, and
			// 12 becomes 2.
			index = ((index % count) + count) % count;
		}
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, currentItem);
		invalidate();
	}

	/** Moves the items by delta pixels, switching the current item every itemHeight. */
	private void doScroll(int delta) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		scrollingOffset += delta;
		// Integer division truncates toward zero. With itemHeight 120, an offset of 130 gives
		// count 1 and pos currentItem - 1, and the subtraction below leaves an offset of 10.
		int count = scrollingOffset / itemHeight;
		int pos = currentItem - count;
		int itemsCount = adapter.getItemsCount();
		// Without wrapping, the step is clamped to the first or last row. From item 2, an offset
		// of 400 gives pos -1, so count becomes 2 and the offset becomes 160.
		if (isCyclic) {
			pos = ((pos % itemsCount) + itemsCount) % itemsCount;
		} else if (pos <= 0) {
			count = currentItem;
			pos = 0;
		} else if (pos >= itemsCount - 1) {
			count = currentItem - itemsCount + 1;
			pos = itemsCount - 1;
		}
		scrollingOffset -= count * itemHeight;
		// At an end the wheel cannot be pulled past the boundary: the overshoot is dropped and any
		// fling is stopped, so the 160 above becomes 0.
		if (!isCyclic && ((pos == 0 && scrollingOffset > 0) || (pos == itemsCount - 1 && scrollingOffset < 0))) {
			scrollingOffset = 0;
			scroller.forceFinished(true);
		}
		setCurrentItem(pos);
		invalidate();
	}

	private void justify() {
		int target;
		// Rounds to the nearest row. Past half a row the scroll completes the step (an offset of
		// 70 with rows of 120 scrolls 50 more, which doScroll turns into the neighbouring row);
		// otherwise it scrolls back to 0.
		if (scrollingOffset > itemHeight / 2)
			target = itemHeight - scrollingOffset;
		else if (scrollingOffset < -itemHeight / 2)
			target = -itemHeight - scrollingOffset;
		else
			target = -scrollingOffset;
		lastScrollY = 0;
		// A 200 ms animation starting at y 0, which is why lastScrollY was just reset.
		scroller.startScroll(0, 0, 0, target, 200);
		handler.post(scrollRunnable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null)
			return true;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			handler.removeCallbacks(scrollRunnable);
			lastY = event.getY();
			// Keeps a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int delta = (int) (event.getY() - lastY);
			doScroll(delta);
			// Advances by the whole pixels consumed rather than jumping to event.getY(), so the
			// fractional remainder carries into the next move.
			lastY += delta;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second. Above 300 in either direction the release flings;
			// otherwise it snaps.
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			lastScrollY = 0;
			if (Math.abs(velocity) > 300) {
				// The bounds are effectively unlimited, so only the edge check in doScroll ends a
				// non-cyclic fling early.
				scroller.fling(0, 0, 0, velocity, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				handler.post(scrollRunnable);
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		if (adapter != null)
			width += (int) (itemPaint.measureText("0") * (adapter.getMaximumLength() + 2));
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		// Draws one row beyond the visible ones on each side, so rows sliding in during a scroll
		// appear. With 5 visible items, i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		// Half of ascent plus descent. Subtracting it centres the text vertically on the row's y
		// instead of using that y as the baseline.
		float textOffset = (itemPaint.descent() + itemPaint.ascent()) / 2;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (isCyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			String text = adapter.getItem(index);
			if (text == null)
				continue;
			// Only the centre row, and only when the wheel is at rest, is drawn black.
			itemPaint.setColor(i == 0 && scrollingOffset == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text, centerX, centerY + i * itemHeight + scrollingOffset - textOffset, itemPaint);
		}
	}
}
