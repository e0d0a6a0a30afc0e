package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.util.ContactUtils;

public abstract class FocusFragment extends Fragment {

    /**
     * Built with the default constructor, so it handles messages on the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            // Show soft input from previously saved view
            Activity activity = getActivity();

            // The message arrives 200 ms after posting, and the fragment may have been detached
            // during that wait.
            if (activity == null || isDetached()) {
                return;
            }

            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput((View) message.obj, InputMethodManager.SHOW_FORCED);
        }
    };

    /**
     * When there is no activity or the fragment is detached, the action is dropped, not queued for
     * later.
     */
    protected final void runOnUiThreadIfAttached(Runnable action) {
        Activity activity = getActivity();

        if (activity == null || isDetached()) {
            return;
        }
        activity.runOnUiThread(action);
    }

    public abstract void onReady();

    /**
     * Get the default view to focus.
     *
     * @return the default view to focus
     */
    protected abstract View getDefaultFocusView();

    /**
     * Focus the default view and hide keyboard. If no default view can be found, the current keyboard is hidden.
     */
    public final void focusDefaultView() {
        // Read before posting, so the runnable uses the activity from the time of the call.
        final Activity activity = getActivity();
        final View defaultView = getDefaultFocusView();

        if (defaultView != null) {
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    // First make the default view focused, and then hide the keyboard.
                    defaultView.requestFocus();
                    ContactUtils.hideKeyboard(activity, defaultView);
                }
            });
        } else {
            // If no default view could be found, try to hide keyboard anyway
            if (activity != null) {
                // This branch runs on the calling thread, not through runOnUiThreadIfAttached.
                View currentFocusView = activity.getCurrentFocus();
                if (currentFocusView != null) {
                    ContactUtils.hideKeyboard(activity, currentFocusView);
                }
            }
        }
    }

    /**
     * Focus the given view and hide keyboard.
     *
     * @param view the view to focus
     */
    public final void focusView(final View view) {
        if (view != null) {
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    // First make the view focused, and then hide the keyboard.
                    view.requestFocus();
                    ContactUtils.hideKeyboard(getActivity(), view);
                }
            });
        }
    }

    /**
     * Focus the given view and show the soft input after a delay.
     *
     * @param view
     *            the view to focus
     */
    protected final void showSoftInputDelayed(View view) {
        if (view != null) {
            // Focus is requested right away on the calling thread. Only the keyboard is delayed.
            view.requestFocus();

            // Save focused view to message, and delay showing the keyboard
            Message message = new Message();
            message.obj = view;
            // The message holds a reference to the view until the handler processes it.
            handler.sendMessageDelayed(message, 200);
        }
    }
}
