package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;

import org.belrito.android.common.R;

/**
 * Custom dialog with a button bar instead of separate buttons.
 */
public final class ButtonDialog extends Dialog implements View.OnClickListener {

	/** The dialog listeners. */
	private OnClickListener positiveListener, negativeListener, neutralListener;

	/**
	 * Constructs a new instance of this object.
	 * 
	 * @param context
	 *            the context
	 * @param theme
	 *            the theme
	 */
	protected ButtonDialog(Context context, int theme) {
		// Only Builder.create() calls this, since the class is final and the constructor is
		// protected. The base Dialog applies the theme.
		super(context, theme);
	}

	/**
	 * Sets the positive button listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setPositiveButtonListener(OnClickListener listener) {
		positiveListener = listener;
	}

	/**
	 * Sets the negative button listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setNegativeButtonListener(OnClickListener listener) {
		negativeListener = listener;
	}

	/**
	 * Sets the neutral button listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setNeutralButtonListener(OnClickListener listener) {
		neutralListener = listener;
	}

	/**
	 * Handles clicks from the bar's buttons. Builder.create() replaces each button's id with the
	 * matching BUTTON_* constant, so the view id picks the branch. Any other id is ignored.
	 */
	@Override
	public void onClick(View view) {
		int which = view.getId();

		switch (which) {
		case BUTTON_POSITIVE:
			// A set listener takes over fully, and the dialog stays open unless the listener
			// dismisses it. With no listener, the click only dismisses.
			if (positiveListener != null) {
				positiveListener.onClick(this, which);
			} else {
				dismiss();
			}
			break;
		case BUTTON_NEGATIVE:
			if (negativeListener != null) {
				negativeListener.onClick(this, which);
			} else {
				dismiss();
			}
			break;
		case BUTTON_NEUTRAL:
			if (neutralListener != null) {
				neutralListener.onClick(this, which);
			} else {
				dismiss();
			}
			break;
		}
	}

	/**
	 * Builder for ButtonDialog.
	 */
	public static final class Builder {

		/** The custom view. */
		private View customView;
		/** The cancel listener. */
		private OnCancelListener cancelListener;
		/** The positive listener. */
		private OnClickListener positiveListener;
		/** The negative listener. */
		private OnClickListener negativeListener;
		/** The neutral listener. */
		private OnClickListener neutralListener;
		/** The context. */
		private Context context;
		/** The title text. */
		private CharSequence title;
		/** The message text. */
		private String message;
		/** The cancelable flag. */
		private boolean cancelable = false;
		/** The canceledOnTouchOutside flag. */
		private boolean canceledOnTouchOutside = false;
		/** The content layout. */
		private LinearLayout contentLayout;
		/** The title layout. */
		private LinearLayout titleLayout;
		/** The message text view. */
		private TextView messageView;
		/** The button bar. */
		private RelativeLayout buttonBar;
		/** The dialog theme. */
		private int theme = R.style.Dialog_Alert_Light;
		/** The useMultiLineButtons flag */
		private boolean multiLineButtons;
		/** The incoming call flag. */
		private boolean incomingCall = false;
		/** The positive button text resource id. */
		private int positiveButtonTextId = -1;
		/** The positive button color resource id. */
		private int positiveButtonColorId = -1;
		/** The neutral button text resource id. */
		private int neutralButtonTextId = -1;
		/** The negative button text resource id. */
		private int negativeButtonTextId = -1;
		/** The dialog. */
		ButtonDialog dialog = null;

		/**
		 * Constructs a new instance of this object.
		 * 
		 * @param context
		 *            the context
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Creates the ButtonDialog object.
		 * 
		 * @return the button dialog
		 */
		public ButtonDialog create() {

			// Every call builds a new dialog and new views and overwrites the dialog field. With a
			// custom view set, call create() only once, because a view that already has a parent
			// cannot be added to another layout.
			dialog = new ButtonDialog(context, theme);

			// Children are added as title, message, custom view, button bar, which is also their
			// top-to-bottom order on screen.
			LinearLayout parentLayout = new LinearLayout(context);
			parentLayout.setOrientation(LinearLayout.VERTICAL);

			// A null or empty title adds no title row at all.
			if (!TextUtils.isEmpty(title)) {
				titleLayout = new LinearLayout(context);
				titleLayout.setOrientation(LinearLayout.VERTICAL);

				TextView titleView = new TextView(context);
				titleView.setText(title);
				if (isInverseTheme()) {
					titleView
							.setTextAppearance(context,
									R.style.TextAppearance_Inverse_DialogTitle);
				} else {
					titleView.setTextAppearance(context,
							R.style.TextAppearance_DialogTitle);
				}
				// Horizontal padding is the XXLarge offset and vertical padding the Large one.
				int alpha = ContactUtils.getDimenPx(context,
						R.dimen.viewOffsetXXLarge);
				int beta = ContactUtils
						.getDimenPx(context, R.dimen.viewOffsetLarge);
				titleView.setPadding(alpha, beta, alpha, beta);
				titleView.setTypeface(null, Typeface.BOLD);
				titleLayout.addView(titleView, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				LayoutParams titleLayoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				parentLayout.addView(titleLayout, titleLayoutParams);
			}

			// A null or empty message adds no message view. Margins are XLarge on top and XXLarge
			// on the other three sides, so the sides line up with the title padding.
			if (!TextUtils.isEmpty(message)) {

				messageView = new TextView(context);
				messageView.setText(message);
				if (isInverseTheme()) {
					messageView.setTextAppearance(context,
							R.style.TextAppearance_Inverse_DialogMessage);
				} else {
					messageView.setTextAppearance(context,
							R.style.TextAppearance_DialogMessage);
				}

				LayoutParams messageLayoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				int topMargin = ContactUtils.getDimenPx(context,
						R.dimen.viewOffsetXLarge);
				int sideMargin = ContactUtils.getDimenPx(context,
						R.dimen.viewOffsetXXLarge);
				messageLayoutParams.topMargin = topMargin;
				messageLayoutParams.bottomMargin = sideMargin;
				messageLayoutParams.leftMargin = sideMargin;
				messageLayoutParams.rightMargin = sideMargin;
				messageLayoutParams.gravity = Gravity.TOP;

				parentLayout.addView(messageView, messageLayoutParams);
			}

			// Weight 1 gives the custom view all the height left over, so the button bar below it
			// keeps its wrap-content height.
			if (customView != null) {
				LayoutParams customViewLayoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				customViewLayoutParams.leftMargin = ContactUtils.getDimenPx(
						context, R.dimen.viewOffsetSmall);
				customViewLayoutParams.rightMargin = ContactUtils.getDimenPx(
						context, R.dimen.viewOffsetSmall);
				customViewLayoutParams.weight = 1;
				parentLayout.addView(customView, customViewLayoutParams);
			}

			// The bar is added when any button has a text id or a listener. A button below is only
			// filled in, shown and wired when its text id is non-negative, and -1 means unset.
			if (positiveButtonTextId != -1 || positiveListener != null
					|| neutralButtonTextId != -1 || neutralListener != null
					|| negativeButtonTextId != -1 || negativeListener != null) {

				LayoutInflater buttonBarInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout buttonBarLayout = (RelativeLayout) buttonBarInflater
						.inflate(R.layout.dialog_button_bar, null);

				// Apply button color overrides and click listener
				if (positiveButtonTextId >= 0) {
					// The call-button color is set first so that a non-negative
					// positiveButtonColorId can replace it afterwards.
					Button positiveButton = (Button) buttonBarLayout
							.findViewById(R.id.button_positive);
					CallController.getInstance().getColorProvider();
					int callPrimaryColor = ContextCompat.getColor(
							context, R.color.CallPrimaryButton);

					positiveButton.setTextColor(callPrimaryColor);
					// Must stay equal to BUTTON_POSITIVE, the id onClick switches on.
					positiveButton.setId(BUTTON_POSITIVE);

					positiveButton
							.setText(context.getString(positiveButtonTextId));
					if (positiveButtonColorId >= 0) {
						positiveButton.setTextColor(ContextCompat.getColor(context, positiveButtonColorId));
					}
					
					positiveButton.setVisibility(View.VISIBLE);
					positiveButton.setOnClickListener(dialog);
					if (multiLineButtons) {
						applyMultiLine(positiveButton);
					}
				}

				// Apply button color overrides and click listener
				if (neutralButtonTextId >= 0) {
					Button neutralButton = (Button) buttonBarLayout
							.findViewById(R.id.button_neutral);
					CallController.getInstance().getColorProvider();
					int callPrimaryColor = ContextCompat.getColor(
							context, R.color.CallPrimaryButton);
					neutralButton.setTextColor(callPrimaryColor);
					// Must stay equal to BUTTON_NEUTRAL for onClick to match.
					neutralButton.setId(BUTTON_NEUTRAL);

					neutralButton
							.setText(context.getString(neutralButtonTextId));
					neutralButton.setVisibility(View.VISIBLE);
					neutralButton.setOnClickListener(dialog);
					if (multiLineButtons) {
						applyMultiLine(neutralButton);
					}
				}

				// Apply button color overrides and click listener
				if (negativeButtonTextId >= 0) {
					Button negativeButton = (Button) buttonBarLayout
							.findViewById(R.id.button_negative);
					CallController.getInstance().getColorProvider();
					int callPrimaryColor = ContextCompat.getColor(
							context, R.color.CallPrimaryButton);
					negativeButton.setTextColor(callPrimaryColor);
					// Must stay equal to BUTTON_NEGATIVE for onClick to match.
					negativeButton.setId(BUTTON_NEGATIVE);

					negativeButton
							.setText(context.getString(negativeButtonTextId));

					negativeButton.setVisibility(View.VISIBLE);
					negativeButton.setOnClickListener(dialog);

					if (multiLineButtons) {
						applyMultiLine(negativeButton);
					}
				}

				// buttonBar and contentLayout hold the views of the latest create() call.
				buttonBar = buttonBarLayout;
			} else {
				buttonBar = null;
			}

			if (buttonBar != null) {
				LayoutParams buttonBarLayoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				buttonBarLayoutParams.gravity = Gravity.BOTTOM;

				parentLayout.addView(buttonBar, buttonBarLayoutParams);
			}

			parentLayout.setMinimumWidth(ContactUtils.getDimenPx(context,
					R.dimen.minDialogWidth));

			contentLayout = parentLayout;

			// set dialog properties
			dialog.setContentView(contentLayout);
			// Listeners and flags are copied at this point, so builder changes after create() do
			// not reach the returned dialog.
			dialog.setPositiveButtonListener(positiveListener);
			dialog.setNeutralButtonListener(neutralListener);
			dialog.setNegativeButtonListener(negativeListener);
			dialog.setOnCancelListener(cancelListener);
			// cancelable defaults to false, so Back does not close the dialog unless
			// setCancelable(true) was called.
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

			return dialog;
		}

		/**
		 * Sets the customView.
		 * 
		 * @param customView
		 *            the custom view to set
		 * @return the builder object
		 */
		public Builder setCustomView(View customView) {
			this.customView = customView;
			return this;
		}

		/**
		 * Use incoming call theme.
		 * 
		 * @return the builder object
		 */
		public Builder useIncomingCallTheme() {
			theme = R.style.Dialog_Alert_IncomingCall;
			incomingCall = true;
			return this;
		}

		/**
		 * Checks if is inverse theme.
		 * 
		 * @return true, if is inverse theme
		 */
		private boolean isInverseTheme() {
			// The default theme, Dialog_Alert_Light, is not inverse. Dialog_Alert is, and it
			// selects the Inverse text appearances for the title and message.
			return (incomingCall == true || theme == R.style.Dialog_Alert);
		}

		/**
		 * Sets the title.
		 * 
		 * @param title
		 *            the title to set
		 * @return the builder object
		 */
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		/**
		 * Sets the title.
		 * 
		 * @param id
		 *            the title resource id
		 * @return the builder object
		 */
		public Builder setTitleById(int id) {
			// The string is resolved immediately, so the id must be a valid string resource when
			// this is called.
			this.title = context.getString(id);
			return this;
		}

		/**
		 * Sets the flag indicating whether the dialog is cancelable.
		 * 
		 * @param cancelable
		 *            the flag indicating whether the dialog is cancelable
		 * @return the builder object
		 */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Sets the flag to cancel on touch outside.
		 * 
		 * @return the builder object
		 */
		public Builder setCanceledOnTouchOutside() {
			// There is no setter to turn this off again. It stays false unless this is called.
			this.canceledOnTouchOutside = true;
			return this;
		}

		/**
		 * Sets the message.
		 * 
		 * @param message
		 *            the message to set
		 * @return the builder object
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Sets the message.
		 * 
		 * @param id
		 *            the message resource id
		 * @return the builder object
		 */
		public Builder setMessageById(int id) {
			// A negative id leaves any earlier message unchanged.
			if (id >= 0) {
				this.message = context.getString(id);
			}
			return this;
		}

		/**
		 * Sets the positive button resource id and a click listener to be
		 * invoked when the positive button of the dialog is pressed.
		 * 
		 * @param textId
		 *            the button text resource id
		 * @param listener
		 *            the click listener to set
		 * @return the builder object
		 */
		public Builder setPositiveButton(int textId, OnClickListener listener) {
			// A negative textId leaves the button unconfigured, though a non-null listener still
			// makes create() add the bar.
			positiveButtonTextId = textId;
			positiveListener = listener;
			return this;
		}

		/**
		 * Sets the neutral button resource id and a click listener to be invoked
		 * when the neutral button of the dialog is pressed.
		 * 
		 * @param textId
		 *            the button text resource id
		 * @param listener
		 *            the click listener to set
		 * @return the builder object
		 */
		public Builder setNeutralButton(int textId, OnClickListener listener) {
			neutralButtonTextId = textId;
			neutralListener = listener;
			return this;
		}

		/**
		 * Sets the negative button resource id and a click listener to be
		 * invoked when the negative button of the dialog is pressed.
		 * 
		 * @param textId
		 *            the button text resource id
		 * @param listener
		 *            the click listener to set
		 * @return the builder object
		 */
		public Builder setNegativeButton(int textId, OnClickListener listener) {
			negativeButtonTextId = textId;
			negativeListener = listener;
			return this;
		}

		/**
		 * Sets the cancel listener.
		 * 
		 * @param onCancelListener
		 *            the cancel listener to set
		 * @return the builder object
		 */
		public Builder setOnCancelListener(OnCancelListener onCancelListener) {
			this.cancelListener = onCancelListener;
			return this;
		}
		
		/**
		 * Returns void, so it cannot be chained with the other setters. It must be called before
		 * create() to take effect.
		 */
		public void setMultiLineButtons() {
			multiLineButtons = true;
		}

		/**
		 * setLines(2) fixes the height at two lines, and setSingleLine(false) lets the label wrap
		 * into them.
		 */
		private static void applyMultiLine(Button button) {
			button.setLines(2);
			button.setMaxLines(2);
			button.setSingleLine(false);
		}
	}
}
