package com.welmelin.android.common.calllog;

/**
 * A fragment shown as one of the main screen's tabs. MainActivity tells it when its tab is shown
 * or hidden, when the screen comes back to the foreground, and when the tabs are torn down.
 */
public interface TabContent {

	/** The tab became the selected one. */
	void onTabSelected();

	/** Another tab was selected. */
	void onTabUnselected();

	/** The tabs are being replaced or the session ends: drop listeners and transient state. */
	void onTabReselected();

	/** The main screen came back to the foreground with this tab selected: reload its data. */
	void refreshCallHistory();
}
