package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * Banner gallery over an AdvImageAdapter. The adapter reports more pages than it holds, so every
 * position handed to the callback is wrapped by getDataCount(). A fling moves one page.
 */
@SuppressWarnings("deprecation")
public class AdvGallery extends Gallery {

	private AdvImageAdapter adapter;
	private IOnItemCallback callback;

	public AdvGallery(Context context) {
		super(context);
	}

	public AdvGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDataAdataper(AdvImageAdapter adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
	}

	public void registCallback(IOnItemCallback callback) {
		this.callback = callback;
	}

	public void boundEvent() {
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int real = realPosition(position);
				if (callback != null && real >= 0)
					callback.onItemSelected(real);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int real = realPosition(position);
				if (callback != null && real >= 0)
					callback.onItemClick(real);
			}
		});
	}

	private int realPosition(int position) {
		if (adapter == null || adapter.getDataCount() == 0)
			return -1;
		return position % adapter.getDataCount();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean toLeft = e1 != null && e2 != null && e2.getX() > e1.getX();
		onKeyDown(toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}

	public interface IOnItemCallback {
		void onItemSelected(int position);

		void onItemClick(int position);
	}
}
