package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.AttributeSet;

/**
 * The toolbar's action button (the app's abc_action_menu_item_layout): an item shown "withText"
 * shows its title beside its icon on a phone too; the support library shows it only at 480dp or in
 * landscape.
 */
public class WordActionMenuItemView extends ActionMenuItemView {

	public WordActionMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setExpandedFormat(true);
	}
}
