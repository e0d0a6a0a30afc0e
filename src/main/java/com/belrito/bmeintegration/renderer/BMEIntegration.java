/*
 * Manages one shared instance behind static methods that lock bmeLockObj. That instance owns one
 * EglBase context, shared by every view, and maps each render id to its SurfaceViewRenderer and
 * VideoRenderer. setSurfaceView adds the id to runnableSet and posts the initialization to the
 * main thread. The posted task initializes only if the id is still in the set, so releaseRenderer
 * called before the task runs cancels it. initBmeIntegration must run before setSurfaceView,
 * because runnableSet is null until then. releaseBmeIntegration releases the EGL context and drops
 * the instance, and any task still queued then only logs.
 */
package com.belrito.bmeintegration.renderer;

import android.os.Handler;
import android.os.Looper;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;
import com.belrito.core.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BMEIntegration {
    private static final String TAG = "BMEIntegration";
    private static BMEIntegration instance = null;
    private static Object bmeLockObj = new Object();
    private static boolean externalRenderersEnabled = false;

    /**
     * Render ids whose initialization has been posted but has not yet run or been cancelled. It is
     * created and discarded together with instance, and access to it is guarded by bmeLockObj.
     */
    private static Set<Integer> runnableSet = null;
    /**
     * Bound to the main looper, so every posted initialization runs on the UI thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private EglBase rootEglBase = null;
    private Map<Integer, SurfaceViewRenderer> surfaceViewMap = null;
    private Map<Integer, VideoRenderer> videoRendererMap = null;

    private BMEIntegration() {
        rootEglBase = EglBase.create();
        surfaceViewMap = new HashMap<Integer, SurfaceViewRenderer>();
        videoRendererMap = new HashMap<Integer, VideoRenderer>();
    }

    public static void initializeWithExternalRenderers(boolean value) {
        externalRenderersEnabled = value;
    }

    public static boolean areExternalRenderersEnabled() {
        return externalRenderersEnabled;
    }


    private static void initBmeIntegration() {
        synchronized (bmeLockObj) {
            // Repeated calls keep the existing instance and pending set.
            if (instance == null) {
                instance = new BMEIntegration();
                runnableSet = new HashSet<Integer>();
            }
        }
    }

    private static void releaseBmeIntegration() {
        synchronized (bmeLockObj) {
            if (instance != null) {
                // Releases the shared EGL context and drops both maps before the instance is
                // discarded. Tasks still queued then find instance null and only log.
                instance.releaseEglContext();
                instance = null;

                runnableSet.clear();
                runnableSet = null;
            }
        }
    }


    private static void releaseRenderer(int renderId) {
        synchronized (bmeLockObj) {
            if (instance != null) {
                // Removing the id makes a still-queued initialization skip. The code below then
                // releases anything already initialized under that id.
                if (runnableSet.contains(renderId)) {
                    runnableSet.remove(renderId);
                }

                instance.removeRendererObjectById(renderId);
            }
        }
    }

    // Queues renderer initialization on the UI thread; skipped if the id was released meanwhile
    private static void setSurfaceView(Object streamObject, boolean mirror, long voe, int renderId) {
        if (streamObject instanceof SurfaceViewRenderer) {
            final SurfaceViewRenderer v = (SurfaceViewRenderer) streamObject;
            final long handle = voe;
            final int renderStreamId = renderId;
            final boolean mirrorFlag = mirror;

            Runnable run = new Runnable() {
                public final void run() {
                if (v != null) {
                    synchronized (bmeLockObj) {
                    if (instance != null && runnableSet != null) {
                        // The id is missing if releaseRenderer ran, or if initialization already
                        // happened for it.
                        if (runnableSet.contains(renderStreamId)) {
                          instance.initializeVideoRenderer(v, mirrorFlag, handle, renderStreamId);
                          runnableSet.remove(renderStreamId);
                        }
                     }else{
                        Logger.e(TAG, "bme is null ???");
                     }
                   }
                    // Runs even when initialization was skipped, as long as a view was given.
                    v.requestLayout();
                 }
                }
                
            };
            // The id is added under the lock before posting, so the task always finds it unless a
            // release intervenes.
            synchronized (bmeLockObj) {
                runnableSet.add(renderId);
            }
            uiHandler.post(run);
        } else {
            Logger.e(TAG, "Please check if view is a SurfaceViewRenderer");
        }
    }


    public void removeRendererObjectById(int renderId) {
        // Both objects are looked up before being removed from the maps, so they can still be
        // released afterwards. An unknown id gives nulls, which both release methods ignore. The
        // maps must not yet have been nulled by releaseEglContext.
        SurfaceViewRenderer rendererView = surfaceViewMap.get(renderId);
        VideoRenderer videoRenderer = videoRendererMap.get(renderId);

        surfaceViewMap.remove(renderId);
        videoRendererMap.remove(renderId);

        releaseRendererView(rendererView);
        releaseVideoRenderer(videoRenderer);
    }

    public void initializeVideoRenderer(SurfaceViewRenderer mBmeStreamView, boolean mirror, long voe, int renderId) {

        // The duplicate check uses the view object itself, so the same view is rejected even when
        // it comes under a different render id. In that case nothing is stored for the new id.
        if (!surfaceViewMap.containsValue(mBmeStreamView)) {
            // Every view shares the one root EGL context. A VideoRenderer is then bound to the
            // view and the voe handle, and both are stored under renderId.
            mBmeStreamView.init(rootEglBase.getEglBaseContext(), null);
            mBmeStreamView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

            mBmeStreamView.setMirror(mirror);

            VideoRenderer videoRenderer = new VideoRenderer();
            videoRenderer.init(mBmeStreamView, voe);


            surfaceViewMap.put(renderId, mBmeStreamView);
            videoRendererMap.put(renderId, videoRenderer);
        } else {
            Logger.e(TAG, "We are trying to reinitialize the same view " + (mirror ? "Local" : "Remote") + " and id:" + renderId);
        }
    }


    public void releaseVideoRenderer(VideoRenderer videoRenderer) {
        if (videoRenderer != null) {
            videoRenderer.dispose();
        }
    }

    public void releaseRendererView(SurfaceViewRenderer rendererView) {
        if (rendererView != null) {
            rendererView.release();
        }
    }

    public void releaseEglContext() {
        if (rootEglBase != null) {
            // The context is nulled after release, so a second call skips it. The maps are set to
            // null every time.
            rootEglBase.release();
            rootEglBase = null;
        }
        surfaceViewMap = null;
        videoRendererMap = null;
    }
}
