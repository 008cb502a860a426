package com.evrivo.gift.ui.version_2_0.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A small red count bubble drawn over a corner of a target view. Inside a RelativeLayout it sits
 * next to the target (aligned to the target's id); otherwise the target is wrapped in a
 * FrameLayout holding both. Hidden until show().
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private View target;
	private int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (5 * density);
		setPadding(pad, 0, pad, 0);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (18 * density));
		setMinHeight((int) (18 * density));
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(11);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.parseColor("#CCFF0000"));
		bg.setCornerRadius(9 * density);
		setBackgroundDrawable(bg);
		setVisibility(View.GONE);
		if (target != null && target.getParent() instanceof ViewGroup)
			applyTo(target);
	}

	private void applyTo(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof RelativeLayout && target.getId() != View.NO_ID) {
			parent.addView(this, parent.indexOfChild(target) + 1, makeParams(parent));
			return;
		}
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		int index = parent.indexOfChild(target);
		parent.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, makeParams(container));
	}

	private ViewGroup.LayoutParams makeParams(ViewGroup parent) {
		boolean top = badgePosition == POSITION_TOP_LEFT || badgePosition == POSITION_TOP_RIGHT;
		boolean left = badgePosition == POSITION_TOP_LEFT || badgePosition == POSITION_BOTTOM_LEFT;
		if (parent instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(top ? RelativeLayout.ALIGN_TOP : RelativeLayout.ALIGN_BOTTOM, target.getId());
			lp.addRule(left ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT, target.getId());
			return lp;
		}
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				(top ? Gravity.TOP : Gravity.BOTTOM) | (left ? Gravity.LEFT : Gravity.RIGHT));
	}

	/** 1 top left, 2 top right, 3 bottom left, 4 bottom right. */
	public void setBadgePosition(int layoutPosition) {
		badgePosition = layoutPosition;
		if (getParent() instanceof ViewGroup)
			setLayoutParams(makeParams((ViewGroup) getParent()));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
