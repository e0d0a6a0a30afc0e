/*
 * Shows a received screen share in a TextureView that keeps a width-to-height ratio inside its
 * container and can be zoomed and panned by touch. A layout listener records the container size,
 * and updateLayout fits the TextureView into it and raises the ready flag. showSharing makes the
 * views visible and, unless sharing has started, runs a thread that waits for ready and then
 * starts the sharing client with the TextureView. Touches pass to a pinch detector, then to a tap
 * detector (tap toggles the action bar, double tap switches zoom between 1x and 4x), then to a
 * one-finger drag that pans while zoomed. Pans and double taps pass through clampPan, which bounds
 * the offset and applies scale and offset to the view.
 */
package com.belrito.android.common.screensharing;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.SharingInfo;
import com.belrito.android.common.login2.ChatMenuUtils;
import com.belrito.uss.IUssCallbacksListener;
import com.welmelin.android.common.helpers.PresenceUi;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class ScreenSharingFragment extends FocusFragment implements ScaleGestureDetector.OnScaleGestureListener {
	static final String TAG = Logger.getTag(ScreenSharingFragment.class);

	View screenSharingView;

	private TextureView sharingView;

	private ClientCommonApplication app;

	/**
	 * Width divided by height of the shared picture; being static, a value set by setAspectRatio
	 * carries over to later instances.
	 */
	private static double aspectRatio = 1.2222222;

	private ChatBean chatBean;

	/**
	 * Both stay -1 until the first real layout change, and updateLayout does nothing until then.
	 */
	private int viewHeight = -1, viewWidth = -1;

	/**
	 * Written on the UI thread by updateLayout and polled by the SetSharing thread, hence
	 * volatile.
	 */
	private volatile boolean ready;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(TAG, "[screen-sharing] onCreate");

		app = ClientCommonApplication.getInstance();
		// Set before super.onCreate; the gesture detectors and the menu update use it.
		context = getActivity().getApplicationContext();

		super.onCreate(savedInstanceState);

		if (ClientCommonApplication.getInstance().isTablet()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// create the layout
		final View view = inflater.inflate(R.layout.screen_sharing_fragment, container, false);

		view.addOnLayoutChangeListener(layoutChangeListener);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.log(TAG, "[screen-sharing] onViewCreated");

		screenSharingView = view.findViewById(R.id.screen_sharing);
		sharingView = (TextureView) view.findViewById(R.id.sharingView);

		// Both views stay hidden until showSharing is called.
		screenSharingView.setVisibility(View.INVISIBLE);
		sharingView.setVisibility(View.INVISIBLE);

		// init zoom
		scaleDetector = new ScaleGestureDetector(context, this);

		// init double tap gesture
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(final MotionEvent ev) {
				if (zoom != 1.0f) {
					zoom = 1.0f;
					lastTranslateX = lastTranslateY = translateX = translateY = 0;
				} else {
					zoom = 4f;
				}
				clampPan();

				return true;
			}
		});
		// Single taps toggle the action bar, and double-tap events toggle zoom between 1x with the
		// pan reset and 4x.
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				ActionBar actionBar = getActivity().getActionBar();
				if (actionBar != null) {
					if (actionBar.isShowing()) {
						actionBar.hide();
					} else {
						actionBar.show();
					}
				}
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent ev) {
				if (zoom != 1.0f) {
					zoom = 1.0f;
					lastTranslateX = lastTranslateY = translateX = translateY = 0;
				} else {
					zoom = 4f;
				}
				clampPan();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				return false;
			}
		});

		screenSharingView.setOnTouchListener(new View.OnTouchListener() {

			PointF start = new PointF();
			PointF end = new PointF();
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// The pinch detector sees every event; the tap detector only sees events outside a
				// pinch, so two fingers are not read as taps.
				boolean consumed = scaleDetector.onTouchEvent(ev);
				if (!scaleDetector.isInProgress()) {
					consumed |= gestureDetector.onTouchEvent(ev);
				}

				// Panning needs zoom above 1x, exactly one finger and an event no detector
				// consumed.
				if (!consumed && zoom > 1.0f && ev.getPointerCount() == 1) {
					int action = ev.getActionMasked();
					if (action == MotionEvent.ACTION_DOWN) {
						start.set(ev.getX(), ev.getY());
					} else if (action == MotionEvent.ACTION_MOVE) {
						end.set(ev.getX(), ev.getY());
						// The offset is the drag distance times half the zoom, added to the last
						// stored offset; at zoom 4 a 100 px drag adds 200 px before clamping.
						translateX = lastTranslateX + (end.x - start.x) * zoom * .5f;
						translateY = lastTranslateY + (end.y - start.y) * zoom * .5f;
						clampPan();
					} else if (action == MotionEvent.ACTION_UP) {
						if(atEdgeX == true){
							atEdgeX = false;
							return false;
						}
						return false;
					}
				}
				return false;
			}
		});
		clampPan();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is built only on tablets, matching setHasOptionsMenu in onCreate.
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            menu.findItem(R.id.action_call_voice).setIcon(PresenceUi.getTintedDrawable(R.drawable.action_voice_regular, PresenceUi.getPrimaryIconColor()));
            menu.findItem(R.id.action_call_video).setIcon(PresenceUi.getTintedDrawable(R.drawable.action_video_regular, PresenceUi.getPrimaryIconColor()));
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The chat actions follow the chatBean set by showSharing.
		ChatMenuUtils.updateChatMenu(menu, chatBean, true, context);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		ChatMenuUtils.onChatMenuItemSelected(item, chatBean, getActivity());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onReady() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}

	}

	public final void showSharing(final IUssCallbacksListener screenSharingListener, final ChatBean chatBean) {
		this.chatBean = chatBean;
		final SharingInfo info = chatBean.getSharingInfo();
		final String url = info.getUrl();
		final int port = info.getPort();

		final String room = info.getRoom();
		final String title = chatBean.getTitle();
		Logger.log(TAG, "[screen-sharing] showSharing chat: " + title + " room: " + room);

		screenSharingView.setVisibility(View.VISIBLE);

		sharingView.setVisibility(View.VISIBLE);
		updateLayout();

		// The client is started once per chat; for a chat already sharing, only the views are
		// shown.
		if (!chatBean.isSharingStarted()) {
			new Thread("SetSharing") {
				@Override
				public void run() {
					// wait until the layout has been sized
					while (!ready) {
						try {
							sleep(200);
						} catch (final InterruptedException ie) {
						}
					}

					app.getUssClient().init(sharingView, room);
					Logger.log(TAG, "[screen-sharing] init textureView " + sharingView.hashCode());

					final StringBuilder userNameSB = new StringBuilder();
					// The name sent is the configured user name, a semicolon and the device kind,
					// for example "name;androidphone".
					userNameSB.append(app.getUcConfiguration().getUsername());
					userNameSB.append(";");
					if (app.isTablet()) {
						userNameSB.append("androidtablet");
					} else {
						userNameSB.append("androidphone");
					}
					final String userName = userNameSB.toString();

					Logger.log(TAG, "[screen-sharing] start " + url + " " + port + " " + title + " " + room);
					app.getUssClient().start(userName, -1, "", room, screenSharingListener);
				}
			}.start();
		}
	}

	@Override
	protected View getDefaultFocusView() {
		return null;
	}

	public final void setAspectRatio(final double d) {
		// The view is refitted only when the ratio actually changes.
		if (d != aspectRatio) {
			aspectRatio = d;
			updateLayout();
		}
	}

	private void updateLayout() {
		final int height = viewHeight;
		final int width = viewWidth;

		if (height == -1 || width == -1)
			return;

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sharingView.getLayoutParams());

		// If the full height at this ratio is wider than the space, width limits the view:
		// 1000x900 at 1.5 gives 1000x666; otherwise height limits it: 1000x500 at 1.5 gives
		// 750x500.
		if ((int) (height * aspectRatio) > width) {
			params.width = (int) width;
			params.height = (int) (width / aspectRatio);
		} else {
			params.width = (int) (height * aspectRatio);
			params.height = (int) height;
		}

		params.gravity = Gravity.CENTER;

		sharingView.setLayoutParams(params);
		screenSharingView.requestLayout();
		// Setting ready releases the SetSharing thread.
		ready = true;
	}

	private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom,
				final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
			// Acting only on changed bounds keeps the requestLayout in updateLayout from causing
			// repeated refits.
			if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
				Logger.log(TAG, "[screen-sharing] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top "
						+ top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight + " bottom " + bottom
						+ " oldBottom " + oldBottom);
				viewHeight = view.getHeight();
				viewWidth = view.getWidth();
				updateLayout();
			}
		}

	};

    // -----------GESTURE DETECTOR LOGIC--------------//
	ScaleGestureDetector scaleDetector;

	GestureDetector gestureDetector;

	Context context;

	int gestureState = 0;

	float zoom = 1.f;

	private float lastScaleFactor = 0f;

	float pivotX = 0;

	float pivotY = 0;

	// How much to translate the view
	float translateX = 0;

	float translateY = 0;

	float lastTranslateX = 0;

	/**
	 * Offsets saved at the last clamp; the next drag step adds to them.
	 */
	float lastTranslateY = 0;

	// This is where you should take action, if necessary, when a transformation begins.
	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
		float scaleFactor = scaleGestureDetector.getScaleFactor();
		// Each pinch step multiplies zoom by the step factor and clamps it to 1x through 4x, so
		// zoom 3 times 1.5 becomes 4; this method does not call applyTransform, so the view shows
		// the new zoom at the next clampPan.
		if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
			zoom *= scaleFactor;
			zoom = Math.max(1.0f, Math.min(zoom, 4.f));
			lastScaleFactor = scaleFactor;
		} else {
			lastScaleFactor = 0;
		}
		return true;

	}

	@Override
	public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

	}

	final void clampPan() {
		// The limit reduces to width times (zoom − 1) / 2, the part of the scaled view beyond each
		// side: 800 px at zoom 4 gives 1200, and zoom 1 gives 0, which pins the view in place.
		float dx = (sharingView.getWidth() - (sharingView.getWidth() / zoom)) / 2 * zoom;
		float dy = (sharingView.getHeight() - (sharingView.getHeight() / zoom)) / 2 * zoom;

		translateX = Math.min(Math.max(translateX, -dx), dx);
		translateY = Math.min(Math.max(translateY, -dy), dy);

		// True only when the pan sits exactly at the positive horizontal limit.
		atEdgeX = ( translateX== dx );
		
		lastTranslateX = translateX;
		lastTranslateY = translateY;

		applyTransform();
	}
	
	boolean atEdgeX = false;

	/**
	 * The scale is applied around the view's pivot, which by default is its center, and the offset
	 * is added after it.
	 */
	final void applyTransform() {
		sharingView.setScaleX(zoom);
		sharingView.setScaleY(zoom);
		sharingView.setTranslationX(this.translateX);
		sharingView.setTranslationY(this.translateY);
	}

}
