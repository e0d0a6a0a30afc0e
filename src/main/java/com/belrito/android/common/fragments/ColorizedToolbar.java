/*
 * Toolbar that tints its overflow and up icons with the PrimaryIcon color. Each constructor builds
 * the SRC_ATOP filter. After inflation, a one-shot global layout listener calls
 * tintOverflowAndUpIcons once the child buttons exist. Icons are found by content description, so
 * tinting works only while those descriptions match the string resources.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

public class ColorizedToolbar extends Toolbar {

	private Context						context;

	private PorterDuffColorFilter		iconFilter;

	/** Removes the layout listener; does nothing before Jelly Bean */
	private static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// Before Jelly Bean the listener is not removed, so the tint pass repeats on every layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	public ColorizedToolbar(Context context) {
		super(context);
		initIconFilter(context);
	}

	public ColorizedToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initIconFilter(context);
	}

	public ColorizedToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initIconFilter(context);
	}

	private void initIconFilter(Context context) {
		this.context = context;
		// SRC_ATOP keeps each icon's shape and alpha while replacing its color.
		iconFilter = new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.PrimaryIcon), PorterDuff.Mode.SRC_ATOP);
	}

	private void tintIconForText(int textResId) {
		tintViewWithText(textResId, iconFilter);
	}

	/** Tints the first view whose content description matches the given string */
	private void tintViewWithText(int textResId, final PorterDuffColorFilter iconFilter) {
		ArrayList<View> outViews = new ArrayList<View>();
		findViewsWithText(outViews, context.getString(textResId), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (!outViews.isEmpty()) {
			// Only the first view whose description matches is tinted.
			final View tintableView = outViews.get(0);
			if (tintableView instanceof ImageButton) {
				// ImageButton tinting is posted to run after the current pass, while a plain
				// ImageView is tinted at once.
				post(new Runnable() {
					@Override
					public void run() {
						((ImageButton) tintableView).getDrawable().setColorFilter(iconFilter);
					}
				});
			} else if (tintableView instanceof ImageView) {
				((ImageView) tintableView).getDrawable().setColorFilter(iconFilter);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the tint run only once per inflation.
				removeGlobalLayoutListener(ColorizedToolbar.this, this);
				ColorizedToolbar.this.tintOverflowAndUpIcons();
			}
		});
	}

	public final void tintOverflowAndUpIcons() {
		tintIconForText(R.string.abc_action_menu_overflow_description);
		tintIconForText(R.string.abc_action_bar_up_description);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, the drawer toggle gets a null filter, which clears any color
			// filter on its drawable.
			tintViewWithText(R.string.drawer_open, null);
		}

	}
}
