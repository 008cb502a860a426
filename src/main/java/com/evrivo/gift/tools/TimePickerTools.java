/*
 * Shows a Dialog with five WheelViews for year, month, day, hour and minute, each filled by a
 * private NumericWheelAdapter that maps item indexes to formatted numbers. Wheel indexes are
 * offsets: the year index plus 1900, the day index plus 1, and the month, hour and minute indexes
 * used as is. When the year or month wheel changes, the day wheel gets a new adapter sized to that
 * month. The sure button reads the five indexes back into values for the listener.
 */
package com.evrivo.gift.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evrivo.gift.R;
import com.evrivo.gift.wheelview.OnWheelChangedListener;
import com.evrivo.gift.wheelview.WheelAdapter;
import com.evrivo.gift.wheelview.WheelView;

import java.util.Calendar;

/**
 * Date / time picker dialog built from WheelViews (layout time_layout).
 */
public class TimePickerTools {

	/**
	 * The year wheel covers 1900 to 2100, which is 201 items, so a year's index is year - 1900.
	 */
	private static final int START_YEAR = 1900, END_YEAR = 2100;

	/**
	 * @param isShowTime  show the hour and minute wheels
	 * @param isShowDate  show the year, month and day wheels
	 * @param title       dialog title, or null for none
	 * @param year        initial values; year 0 means "now"
	 * @param listener    gets the picked values, month 0-based
	 */
	public static void showDateTimePicker(Context context, boolean isShowTime, boolean isShowDate,
			String title, int year, int month, int day, int hour, int minute,
			final OnMyDateTimeListener listener) {
		Calendar calendar = Calendar.getInstance();
		// Only year is checked: when it is 0, every field, including any passed in, is replaced
		// with the current date and time.
		if (year == 0) {
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		}
		final Dialog dialog = new Dialog(context);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		if (title == null)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			dialog.setTitle(title);
		dialog.setContentView(R.layout.time_layout);

		final WheelView wv_year = (WheelView) dialog.findViewById(R.id.year);
		final WheelView wv_month = (WheelView) dialog.findViewById(R.id.month);
		final WheelView wv_day = (WheelView) dialog.findViewById(R.id.day);
		final WheelView wv_hours = (WheelView) dialog.findViewById(R.id.hour);
		final WheelView wv_mins = (WheelView) dialog.findViewById(R.id.mins);

		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR, "%d年"));
		wv_year.setCurrentItem(year - START_YEAR);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12, "%02d月"));
		wv_month.setCyclic(true);
		// The month is 0-based, so index 0 shows 01月.
		wv_month.setCurrentItem(month);
		wv_day.setCyclic(true);
		// The starting day count follows the given year and month; for example, a leap-year
		// February gives 29 items.
		wv_day.setAdapter(new NumericWheelAdapter(1, daysOf(year, month), "%02d日"));
		wv_day.setCurrentItem(day - 1);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23, "%02d时"));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(hour);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d分"));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(minute);

		// The day wheel follows the length of the picked month.
		OnWheelChangedListener monthLength = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Recomputes from both wheels' current items instead of newValue, so the same
				// listener works for either wheel.
				int days = daysOf(START_YEAR + wv_year.getCurrentItem(), wv_month.getCurrentItem());
				wv_day.setAdapter(new NumericWheelAdapter(1, days, "%02d日"));
			}
		};
		wv_year.addChangingListener(monthLength);
		wv_month.addChangingListener(monthLength);

		// Hidden wheels keep their values, so the listener always gets all five; for example, with
		// only the date shown it also receives the initial hour and minute.
		int dateVisibility = isShowDate ? View.VISIBLE : View.GONE;
		wv_year.setVisibility(dateVisibility);
		wv_month.setVisibility(dateVisibility);
		wv_day.setVisibility(dateVisibility);
		int timeVisibility = isShowTime ? View.VISIBLE : View.GONE;
		wv_hours.setVisibility(timeVisibility);
		wv_mins.setVisibility(timeVisibility);

		dialog.findViewById(R.id.btn_datetime_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses the dialog before the callback and rebuilds values from indexes; for
				// example, year index 100 gives 2000 and day index 0 gives 1.
				dialog.dismiss();
				if (listener != null)
					listener.onDateSet(START_YEAR + wv_year.getCurrentItem(), wv_month.getCurrentItem(),
							wv_day.getCurrentItem() + 1, wv_hours.getCurrentItem(), wv_mins.getCurrentItem());
			}
		});
		dialog.findViewById(R.id.btn_datetime_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** month is 0-based. */
	private static int daysOf(int year, int month) {
		// clear resets every field, so set(year, month, 1) fixes only the date; getActualMaximum
		// then returns 28 to 31.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Maps index i to format applied to min + i; for example, with min 1 and format %02d月, index 0
	 * shows 01月.
	 */
	private static class NumericWheelAdapter implements WheelAdapter {
		private final int min, max;
		private final String format;

		NumericWheelAdapter(int min, int max, String format) {
			this.min = min;
			this.max = max;
			this.format = format;
		}

		@Override
		public int getItemsCount() {
			// The range is inclusive, so 0 to 59 has 60 items.
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			// An out-of-range index gives null instead of throwing.
			return index >= 0 && index < getItemsCount() ? String.format(format, min + index) : null;
		}

		@Override
		public int getMaximumLength() {
			// Gives the length of the label for max as the widest text; for example, 2100年 is 5
			// characters.
			return String.format(format, max).length();
		}
	}

	/**
	 * Receives month 0-based and day 1-based, as the sure button reads them.
	 */
	public interface OnMyDateTimeListener {
		void onDateSet(int year, int monthOfYear, int dayOfMonth, int hours, int mins);
	}
}
