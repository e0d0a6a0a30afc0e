/*
 * Shows a video call: the remote video is fitted inside the fragment at its aspect ratio, and the
 * local preview is drawn at a quarter size and can be dragged. The root view's layout listener
 * records the fragment size, and the aspect-ratio callbacks from the call manager re-run the
 * positioning. A background WaitSurfacesThread polls the two ready flags and gives both views to
 * the SipCallManager once they have been placed. Display rotation is read on orientation and
 * configuration changes and passed to the call manager. The fragment also drives the mute light
 * and the hold status label.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.ContactUtils;

import org.belrito.android.common.R;

public class VideoCallFragment extends FocusFragment implements View.OnClickListener, VideoViewsAspectRatioListener {    
    
    protected static final String logTag = Logger.getTag(VideoCallFragment.class);

    private RelativeLayout remoteVideoView;
    private RelativeLayout localVideoView;
    private ImageView muteLightView;
    private TextView holdStatusLabel;
    private SipCallManager sipCallManager;
    private OrientationEventListener orientationListener;
    /**
     * Written on the UI thread by the positioning methods and read by WaitSurfacesThread; volatile
     * makes each write visible to that polling thread.
     */
    private volatile boolean localSurfaceReady;
    private volatile boolean remoteSurfaceReady;
    private DragTouchListener localTouchListener;
    private RelativeLayout videoViews;
    /**
     * Holds at most one current waiter; startWaitThread replaces it and asks the one it replaces
     * to stop.
     */
    private WaitSurfacesThread surfaceWaitThread;
    
    /**
     * Width divided by height, as setRemoteSurfacePosition uses it. Being static, a ratio reported
     * to one fragment instance carries over to every other instance and to later ones. The local
     * ratio starts with the same default.
     */
    private static double remoteAspectRatio = 1.2222222;
    private static double localAspectRatio = remoteAspectRatio;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        Logger.debug( logTag, "[surfaces] onCreate" );
        
        // Fetched once here, and every later lifecycle method uses it, so onCreate must run before
        // them.
        sipCallManager = CallController.getInstance().getSipCallManager();
        
        // Created disabled, because updateOrientation needs a view; onViewCreated enables it once
        // one exists.
        orientationListener = createOrientationListener();
        orientationListener.disable();
        super.onCreate( savedInstanceState );
    }

    private OrientationEventListener createOrientationListener() {
        return new OrientationEventListener( getActivity() ) {
            @Override
            public final void onOrientationChanged ( int orientation ) {
                // Unknown readings are skipped. When updateOrientation returns false (no activity,
                // detached or no view), the listener turns itself off.
                if ( orientation == ORIENTATION_UNKNOWN ) {
                    return;
                }
                if (!updateOrientation()) {
                    disable();
                }
            }
        };
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View contentView = inflater.inflate( R.layout.call_fragment_video, container, false );
        // The root view's size is what the surfaces are laid out against; the listener stores it
        // in viewWidth and viewHeight.
        contentView.addOnLayoutChangeListener( layoutChangeListener );
        return contentView;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );        
        Logger.debug( logTag, "[surfaces] onViewCreated" );
        muteLightView = ( ImageView ) view.findViewById( R.id.video_mute_light );
        Call currentCall = sipCallManager.getCurrentCall();
        // With no current call, the mute light keeps the visibility set in the layout.
        if (currentCall != null) {
            muteLightView.setVisibility( currentCall.isMuted() ? View.VISIBLE : View.INVISIBLE );
        }
        holdStatusLabel = ( TextView ) view.findViewById( R.id.label_video_call_hold_status );
        CallController.getInstance().getColorProvider();
        holdStatusLabel.setBackgroundColor( ContextCompat.getColor( holdStatusLabel.getContext(), R.color.CallSecondaryBackground ) );
        videoViews = ( RelativeLayout ) view.findViewById( R.id.videoViews );
        remoteVideoView = ( RelativeLayout ) view.findViewById( R.id.remoteVideoView );
        localVideoView = ( RelativeLayout ) view.findViewById( R.id.localVideoView );
        localTouchListener = new DragTouchListener();
        localVideoView.setOnTouchListener( localTouchListener );
        // All three stay hidden until showVideo or an aspect-ratio callback shows them. The
        // positioning methods return early for an invisible view.
        videoViews.setVisibility( View.INVISIBLE );
        localVideoView.setVisibility( View.INVISIBLE );
        remoteVideoView.setVisibility( View.INVISIBLE );
        // Registers for the aspect-ratio callbacks; onDestroyView clears this again.
        sipCallManager.setVideoListener( this );
        videoViews.setOnClickListener( this );
        // onDestroyView nulls the listener, so a recreated view needs a fresh one here.
        if ( orientationListener == null ) {
            orientationListener = createOrientationListener();
        }
        if ( orientationListener != null ) {
            orientationListener.enable();
        }
    }
    
    /**
     * Waits until both video surfaces are positioned, then hands them to the call manager.
     */
    private final class WaitSurfacesThread extends Thread {
        private volatile boolean stopRequested;

        public WaitSurfacesThread() {
            super( "WaitSurfacesThread" );
        }

        @Override
        public final void run() {
            // Polls every 200 ms. An interrupt is swallowed and the loop keeps polling. If a stop
            // is requested before both flags are true, the thread exits without handing over the
            // views.
            while (!localSurfaceReady || !remoteSurfaceReady) {
                if (stopRequested) {
                    return;                
                }
                try {
                    sleep(200);
                } catch ( InterruptedException e ) {
                }
            }
            // Checked again because the loop stops checking once both flags are true. The handoff
            // runs on this background thread.
            if (!stopRequested) {
                sipCallManager.setVideoViews(localVideoView, remoteVideoView);
            }
        }
        
        public final void requestStop() {
            stopRequested = true;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // A new waiter starts on every resume, since onPause drops the old one.
        startWaitThread();
    }

    private void startWaitThread() {
        // The old thread is only signalled and not joined; it exits at its next check.
        if (surfaceWaitThread != null) {
            surfaceWaitThread.requestStop();
        }
        surfaceWaitThread = new WaitSurfacesThread();
        surfaceWaitThread.start();
    }
    
    @Override
    public void onPause() {
        // Stopping here means no handoff happens while the fragment is paused.
        if ( surfaceWaitThread != null ) {
            surfaceWaitThread.requestStop();
            surfaceWaitThread = null;
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged( final boolean hidden ) {
        // Only the local preview is toggled; the remote view keeps its visibility.
        if ( hidden ) {
            localVideoView.setVisibility( View.INVISIBLE );
        } else {
            localVideoView.setVisibility( View.VISIBLE );
        }
        super.onHiddenChanged( hidden );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        Logger.debug( logTag, "[surfaces] onConfigurationChanged " );
        super.onConfigurationChanged( newConfig );
        // Re-reads the display rotation, because a configuration change can rotate the display.
        updateOrientation();
    }

    @Override
    public void onDestroyView() {
        // Undoes what onViewCreated registered. Nulling the orientation listener makes the next
        // onViewCreated build a new one.
        if ( orientationListener != null ) {
            orientationListener.disable();
            orientationListener = null;
        }
        View view = getView();
        if (view != null) {
            view.removeOnLayoutChangeListener( layoutChangeListener );
        }
        if ( localVideoView != null ) {
            localVideoView.setOnTouchListener( null );
            localTouchListener = null;
        }
        if ( videoViews != null ) {
            videoViews.setOnClickListener( null );
        }
        // Stops aspect-ratio callbacks from reaching a fragment whose views are gone.
        sipCallManager.clearVideoListener();
        super.onDestroyView();
    }

    @Override
    protected final View getDefaultFocusView() {
        return null;
    }

    /**
     * Lets the local preview be dragged around within the bounds set by {@link #setBounds}.
     */
    private static final class DragTouchListener implements View.OnTouchListener {

        /**
         * Screen (raw) coordinates are tracked because the view's own coordinates shift as it is
         * moved. An activePointerId of -1 means no pointer is tracked.
         */
        private float lastRawX;
        private float lastRawY;
        private boolean moved;
        private int activePointerId = -1;
        
        /**
         * Set by setBounds; minY is always 0.
         */
        private int minX;
        private int maxX;
        private int minY;
        private int maxY;

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            switch ( event.getActionMasked() ) {
                case MotionEvent.ACTION_DOWN: {
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    activePointerId =event.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Gives the parent back the right to intercept, which ACTION_MOVE took away.
                    view.getParent().requestDisallowInterceptTouchEvent( false );
                    activePointerId = -1;
                    break;
                }
                // When the tracked finger lifts, tracking moves to index 0, or to index 1 if index
                // 0 is the one lifting. That pointer's raw position is its local position plus the
                // raw-minus-local offset of the primary pointer. For example, raw 300 and local
                // 100 give an offset of 200, so a local 150 becomes lastRawX 350.
                case MotionEvent.ACTION_POINTER_UP: {
                    int pointerIndex = event.getActionIndex();
                    int pointerId = event.getPointerId( pointerIndex );
                    if (pointerId == activePointerId) {
                        int newPointerIndex = 0;
                        if (pointerIndex == newPointerIndex) {
                            newPointerIndex = 1;
                        }
                        float offsetX = event.getRawX() - event.getX();
                        float offsetY = event.getRawY() - event.getY();
                        lastRawX = event.getX( newPointerIndex ) + offsetX;
                        lastRawY = event.getY( newPointerIndex ) + offsetY;
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    view.getParent().requestDisallowInterceptTouchEvent( false );
                    this.moved = false;
                    activePointerId = -1;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Stops the parent from taking the gesture mid-drag. The moved flag stays true
                    // until ACTION_CANCEL, which makes setLocalSurfacePosition keep the dragged
                    // position.
                    view.getParent().requestDisallowInterceptTouchEvent( true );
                    moved = true;
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float deltaX = rawX - lastRawX;
                    float deltaY = rawY - lastRawY;
                    float newX = view.getX() + deltaX;
                    float newY = view.getY() + deltaY;
                    // Each axis moves only if its new position lies strictly inside the bounds;
                    // the other axis can still move. With minX 16, maxX 200, x 190 and delta 15,
                    // the new x is 205, which is not below 200, so x stays.
                    if (newX > minX && newX < maxX) {
                        view.setX( view.getX() + deltaX );
                    }
                    if (newY > minY && newY < maxY) {
                        view.setY( view.getY() + deltaY );
                    }
                    view.invalidate();
                    // Updated even when an axis was blocked, so motion past a bound is dropped
                    // rather than saved up.
                    lastRawX = rawX;
                    lastRawY = rawY;
                    break;
                }
            }
            // Returning true for every event keeps the rest of the gesture coming to this
            // listener.
            return true;
        }
        
        public final boolean isMoved() {
            return moved;
        }

        /**
         * Only the vertical upper bound is configurable; the top edge is always 0.
         */
        public final void setBounds(int minX, int maxX, int maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = 0;
            this.maxY = maxY;            
        }
    }

    @Override
    public void onClick( View view ) {
        // Clicks on the local preview are ignored. Other clicks ask a parent CallFragment, if
        // there is one, to update its call control visibility.
        if ( view == localVideoView ) {
            return;
        }
        Fragment parentFragment = getParentFragment();
        if ( parentFragment != null && parentFragment instanceof CallFragment ) {
            ( ( CallFragment ) parentFragment ).updateCallControlVisibility();
        }
    }

    /**
     * The views are only found in onViewCreated, so this must be called after it. Visibility is
     * set first because positioning skips invisible views.
     */
    public final void showVideo() {
        Logger.debug( logTag, "[surfaces] showVideo" );
        videoViews.setVisibility( View.VISIBLE );
        remoteVideoView.setVisibility( View.VISIBLE );
        localVideoView.setVisibility( View.VISIBLE );
        updateSurfaces();
    }

    public final void setMuteIndicator( boolean muted ) {
        muteLightView.setVisibility( muted ? View.VISIBLE : View.INVISIBLE );
    }

    public final void updateHoldStatus( boolean holdEnabled, boolean holdSelected ) {
        // The flags are the hold button's: enabled and selected. A selected button that can't be
        // used shows the remote-hold label when the current call is held by the remote side; an
        // enabled, selected button shows the call on hold, and an enabled unselected one hides it.
        if ( ( !holdEnabled ) && holdSelected ) {
            // With no current call, the label is left as it was. A button that is neither enabled
            // nor selected matches no branch and also leaves the label unchanged.
            Call currentCall = sipCallManager.getCurrentCall();
            if ( currentCall != null ) {
                if ( currentCall.isRemoteHold() ) {
                    holdStatusLabel.setVisibility( View.VISIBLE );
                    holdStatusLabel.setText( R.string.btn_call_held_remote_value );
                } else {
                    holdStatusLabel.setVisibility( View.GONE );
                    holdStatusLabel.setText( "" );
                }
            }
        } else if ( ( holdEnabled ) && holdSelected ) {
            holdStatusLabel.setVisibility( View.VISIBLE );
            holdStatusLabel.setText( R.string.onhold_uppercase );
        } else if ( ( holdEnabled ) && ( !holdSelected ) ) {
            holdStatusLabel.setVisibility( View.GONE );
            holdStatusLabel.setText( "" );
        }
    }    

    @Override
    public void setLocalVideoViewAspectRatio(final float aspectRatio) {
        // Skipped when the ratio is unchanged and the surface is already placed. The view work is
        // handed to runOnUiThreadIfAttached. Visibility is set before positioning, and the flag is
        // cleared before the new waiter starts. If positioning returns early, the flag stays false
        // and the waiter keeps polling until a later layout change places the surface.
        if ( localAspectRatio != aspectRatio || !localSurfaceReady ) {
            runOnUiThreadIfAttached( new Runnable() {
                @Override
                public void run() {
                    Logger.debug( logTag, "[surfaces] setLocalSurfaceAspectRatio " + aspectRatio );
                    localVideoView.setVisibility( View.VISIBLE );
                    localAspectRatio = aspectRatio;
                    localSurfaceReady = false;
                    startWaitThread();
                    setLocalSurfacePosition( aspectRatio );
                }
            } );
        }
    }

    @Override
    public void setRemoteVideoViewAspectRatio(final float aspectRatio) {
        // Same steps as the local callback; the static ratio it stores is then used by
        // updateSurfaces.
        if ( remoteAspectRatio != aspectRatio || !remoteSurfaceReady ) {
            runOnUiThreadIfAttached( new Runnable() {
                @Override
                public void run() {
                    Logger.debug( logTag, "[surfaces] setRemoteSurfaceAspectRatio " + aspectRatio );
                    remoteVideoView.setVisibility( View.VISIBLE );
                    remoteAspectRatio = aspectRatio;
                    remoteSurfaceReady = false;
                    startWaitThread();
                    setRemoteSurfacePosition( aspectRatio );
                }
            } );
        }
    }

    /**
     * Fills the height first, with width equal to height times the ratio. If that is wider than
     * the view, it fills the width and centres vertically instead. For 1080x1920 and ratio 1.5:
     * 2880 exceeds 1080, so the size is 1080x720 with y=(1920-720)/2=600. For 1920x1080 at 1.5 the
     * size is 1620x1080 with x=150.
     */
    private void setRemoteSurfacePosition(double aspectRatio) {
        View view = getView();
        if ( view == null ) {
            // fragment has no view
            return;
        }
        if ( remoteVideoView.getVisibility() != View.VISIBLE ) {
            return;
        }
        // Both sizes are -1 until the layout listener has run once.
        int viewHeight = VideoCallFragment.this.viewHeight;
        int viewWidth = VideoCallFragment.this.viewWidth;
        Logger.debug( logTag, "[surfaces] viewHeight: " + viewHeight + " viewWidth: " + viewWidth );
        if ( viewHeight == -1 || viewWidth == -1 ) {
            // view size not known yet
            return;
        }
        ViewGroup.LayoutParams remoteLayoutParams = remoteVideoView.getLayoutParams();
        int remoteHeightCalc = viewHeight;
        int remoteWidthCalc = ( int ) ( remoteHeightCalc * aspectRatio );
        Logger.debug( logTag, "[surfaces] setRemoteSurfacePosition LayoutParams before width: " + remoteLayoutParams.width + " height: " + remoteLayoutParams.height);
        if (remoteWidthCalc > viewWidth) {
            remoteLayoutParams.width = viewWidth;
            remoteLayoutParams.height = ( int ) ( remoteLayoutParams.width / aspectRatio );
            remoteVideoView.setLayoutParams( remoteLayoutParams );
            remoteVideoView.setX(0);
            remoteVideoView.setY((viewHeight - remoteLayoutParams.height) / 2);
        } else {
            remoteLayoutParams.width = remoteWidthCalc;
            remoteLayoutParams.height = viewHeight;
            remoteVideoView.setLayoutParams( remoteLayoutParams );
            remoteVideoView.setX((viewWidth - remoteLayoutParams.width) / 2);
            remoteVideoView.setY(0);
        }
        videoViews.requestLayout();
        // Set only after the new size and position are applied, so the waiter hands over views
        // that are already placed.
        remoteSurfaceReady = true;
        Logger.debug( logTag, "[surfaces] setRemoteSurfaceReady true" );
    }
    
    /**
     * Landscape (height <= width) takes a quarter of the height, with width equal to height times
     * the ratio. Portrait takes a quarter of the width, with height equal to width divided by the
     * ratio. For example, 1080x1920 at ratio 0.75 gives 270x360.
     */
    private void setLocalSurfacePosition(double aspectRatio) {
        View view = getView();
        if ( view == null ) {
            // fragment has no view
            return;
        }
        if ( localVideoView.getVisibility() != View.VISIBLE ) {
            return;
        }        
        int viewHeight = VideoCallFragment.this.viewHeight;
        int viewWidth = VideoCallFragment.this.viewWidth;
        if ( viewHeight == -1 || viewWidth == -1 ) {
            // view size not known yet
            return;
        }
        boolean isLandscape = viewHeight <= viewWidth;
        ViewGroup.LayoutParams localLayoutParams = localVideoView.getLayoutParams();
        if ( isLandscape ) {
            localLayoutParams.height = viewHeight / 4;
            localLayoutParams.width = (int) ( localLayoutParams.height * aspectRatio );
            localVideoView.setLayoutParams( localLayoutParams );
        } else {
            localLayoutParams.width = ( viewWidth / 4 );
            localLayoutParams.height = ( int ) ( localLayoutParams.width / aspectRatio );
            localVideoView.setLayoutParams( localLayoutParams );
        }
        Logger.debug( logTag, "[surfaces] setLocalSurfacePosition width: " + localLayoutParams.width + " height: " + localLayoutParams.height + " isLandscape " + isLandscape );
        Context context = CallController.getInstance().getContext();
        int viewOffsetMedium = ContactUtils.getDimenPx( context, R.dimen.viewOffsetMedium );
        // The right bound keeps the preview on screen. The bottom bound leaves room for the video
        // controls, and the left bound comes from viewOffsetMedium.
        int maxX = viewWidth - localLayoutParams.width;
        int maxY = viewHeight - localLayoutParams.height - ContactUtils.getDimenPx( context, R.dimen.video_control_height );
        localTouchListener.setBounds( viewOffsetMedium, maxX, maxY );
        // A dragged preview keeps its place and is only pulled back inside the new maximums. An
        // undragged one goes to the default left offset at the bottom bound.
        if ( localTouchListener.isMoved() ) {
            float localX = localVideoView.getX();
            float localY = localVideoView.getY();
            if ( localX > maxX ) {
                localVideoView.setX( maxX );
            }
            if ( localY > maxY ) {
                localVideoView.setY( maxY );
            }
        } else {
            localVideoView.setX( viewOffsetMedium );
            localVideoView.setY( maxY );
        }
        videoViews.requestLayout();
        localSurfaceReady = true;
        Logger.debug( logTag, "[surfaces] setLocalSurfaceReady true" );
    }
    
    /**
     * Starts a fresh waiter, clears both flags and re-places both surfaces with the stored static
     * ratios.
     */
    private void updateSurfaces() {
        runOnUiThreadIfAttached( new Runnable() {
            
            @Override
            public void run() {
                startWaitThread();
                remoteSurfaceReady = false;
                localSurfaceReady = false;
                setRemoteSurfacePosition( remoteAspectRatio );
                setLocalSurfacePosition( localAspectRatio );
            }
        } );
    }

    /**
     * -1 matches no computed angle, so the first updateOrientation always attempts a rotation.
     */
    private int lastDegrees = -1;

    /**
     * Re-places the surfaces and passes the angle to the call manager. An exception is logged and
     * turns into false, so lastDegrees is left unchanged and the same angle is retried later.
     */
    private boolean rotateCamera( int degrees ) {
        Logger.debug( logTag, "[surfaces] rotateCameraOnOrientationChange " + degrees );
        updateSurfaces();
        boolean success = false;
        try {
            success = sipCallManager.setVideoRotation( degrees );
        } catch ( Exception ex ) {
            Logger.error( Logger.getTag( getClass() ), "", ex );
        }
        return success;
    }

    /**
     * Maps display rotation to degrees and adds 90 (modulo 360) when the device's default
     * orientation is landscape; for example, ROTATION_270 becomes 360, which wraps to 0. It
     * returns false only when there is no activity, the fragment is detached or there is no view.
     * A failed rotation still returns true.
     */
    private boolean updateOrientation() {
        final Activity activity = getActivity();
        if ( activity == null || isDetached() || getView() == null  ) {
            return false;            
        }
        boolean success = true;
        int degrees = 0;
        switch ( activity.getWindowManager().getDefaultDisplay().getRotation() ) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        boolean isDefaultOrientationLandscape = CallController.getInstance().isDefaultOrientationLandscape();
        if ( isDefaultOrientationLandscape ) {
            Logger.debug( logTag, "[surfaces] Device is landscape by default" );
            degrees += 90;
            if ( degrees >= 360 ) {
                degrees = degrees - 360;
            }
        }
        if ( degrees != lastDegrees ) {
            if ( rotateCamera( degrees ) ) {
                lastDegrees = degrees;
            }
        }
        return success;
    }

    /**
     * Filled in by the layout listener.
     */
    private int viewHeight = -1;
    private int viewWidth = -1;

    @Override
    public final void onReady() {
        // Rebuilds the options menu when there is an activity.
        if ( getActivity() != null ) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public final void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                        int oldBottom ) {
            // Acts only when the bounds actually changed. It records the new size and re-places
            // both surfaces, which also restarts the wait for them.
            if ( top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft ) {
                Logger.debug( logTag, "[surfaces] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight
                                + " bottom " + bottom + " oldBottom " + oldBottom );
                viewWidth = v.getWidth();
                viewHeight = v.getHeight();
                updateSurfaces();
            }
        }

    };

    
}
