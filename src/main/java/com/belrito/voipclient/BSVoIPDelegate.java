/*
 * Fans out VoIP client, call, conference and network events to registered listener objects, always
 * on the thread of the Looper given at construction. Each dispatch method wraps its work in a
 * Runnable posted to one Handler, so the caller returns at once and listeners run later in posting
 * order. Inside the Runnable the listener list is walked at run time, and only entries
 * implementing the matching callback interface are called, so one object can implement several
 * interfaces and receive each kind of event. Events tied to a call are logged but not delivered
 * when the call is null.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import com.belrito.core.Logger;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

class BSVoIPDelegate implements IVoIPDelegate {
	private static final String TAG = "BSVoIPDelegate";

	/**
	 * Copy-on-write list, so registering or unregistering from any thread, or from inside a
	 * callback, never disturbs a dispatch loop already walking an earlier snapshot of the list.
	 */
	private CopyOnWriteArrayList<IBaseHandler> m_delegateList = new CopyOnWriteArrayList<IBaseHandler>();

	/**
	 * Single Handler shared by every dispatch method; because all Runnables go through it, events
	 * reach listeners in the order they were posted.
	 */
	private Handler m_handler;

	/**
	 * Binds delivery to the given Looper's thread; every listener callback runs there, not on the
	 * thread that raised the event.
	 */
	BSVoIPDelegate(Looper mainLooper) {
		m_handler = new Handler(mainLooper);
	}

	/**
	 * Adds the listener once; a second registration of an equal object is skipped yet still
	 * reports true, so callers get the same result whether or not the object was already present.
	 */
	@Override
	public boolean registerHandler(final IBaseHandler delegate) {
		return !m_delegateList.contains(delegate) ? m_delegateList.add(delegate)
				: true;
	}

	/**
	 * Returns false when the listener was not registered; a dispatch already running keeps its
	 * snapshot, so a just-removed listener may still get that one event.
	 */
	@Override
	public boolean unregisterHandler(final IBaseHandler delegate) {
		return m_delegateList.remove(delegate);
	}

	/**
	 * Delivers to SignInHandler implementers; the client reference is captured as passed and not
	 * checked for null here.
	 */
	private void onSignIn(final BSVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "onSignIn begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SignInHandler) {
						((SignInHandler) d).onSignIn(client);
					}
				}

				Logger.d(TAG, "onSignIn end");
			}
		});
	}

	/**
	 * The errorCategory int is forwarded unchanged to SignInFailedHandler implementers; no range
	 * check is applied.
	 */
	private void onSignInFailed(final BSVoIPClient client,
			final int errorCategory) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "onSignInFailed begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SignInFailedHandler) {
						((SignInFailedHandler) d).onSignInFailed(client,
								errorCategory);
					}
				}

				Logger.d(TAG, "onSignInFailed end");
			}
		});
	}

	/**
	 * Ordinary sign-out; ForcedSignOutHandler listeners are not told of it, they only receive the
	 * separate forced event below.
	 */
	private void onSignOut(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onSignOut begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SignOutHandler) {
						((SignOutHandler) d).onSignOut(client);
					}
				}

				Logger.d(TAG, "onSignOut end");
			}
		});
	}

	/**
	 * Passes the reason code unchanged to ForcedSignOutHandler implementers and records it in the
	 * begin log line.
	 */
	private void onForcedSignOut(final BSVoIPClient client, final int reason) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onForcedSignOut(reason=" + reason + ") begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof ForcedSignOutHandler) {
						((ForcedSignOutHandler) d).onForcedSignOut(client,
								reason);
					}
				}

				Logger.d(TAG, "onForcedSignOut end");
			}
		});
	}

	/**
	 * Tells UpdatePushRegistrationHandler implementers to refresh their push registration for this
	 * client.
	 */
	private void onUpdatePushRegistration(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onUpdatePushRegistration begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof UpdatePushRegistrationHandler) {
						((UpdatePushRegistrationHandler) d)
								.onUpdatePushRegistration(client);
					}
				}

				Logger.d(TAG, "onUpdatePushRegistration end");
			}
		});
	}

	/**
	 * Re-labels the event: listeners see it as onConnectivityChanged on
	 * ConnectivityChangedHandler, with a flag computed at delivery time.
	 */
	private void onCallsAvailabilityChanged(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				// Read on the looper thread when the Runnable runs, not when the event was posted,
				// so listeners get the state current at delivery; a null client yields false
				// instead of throwing.
				boolean available = (client != null ? client.callsAvailable()
						: false);

				Logger.d(TAG, "onCallsAvailabilityChanged begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof ConnectivityChangedHandler) {
						((ConnectivityChangedHandler) d).onConnectivityChanged(
								client, available);
					}
				}

				Logger.d(TAG, "onCallsAvailabilityChanged end");
			}
		});
	}

	/**
	 * The four counters are kept as separate ints until delivery and then bundled together; type
	 * is passed alongside unchanged.
	 */
	private void onMessageWaitingIndicationReceived(final BSVoIPClient client,
			final int type, final int newMessages, final int oldMessages,
			final int newUrgentMessages, final int oldUrgentMessages) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				// Built once per dispatch, so every MessageWaitingIndicationHandler in that pass
				// receives the same MWIMessagesInfo instance.
				MWIMessagesInfo bsinfo = new MWIMessagesInfo(newMessages,
						oldMessages, newUrgentMessages, oldUrgentMessages);

				Logger.d(TAG, "onMessageWaitingIndicationReceived(type=" + type
						+ ",newMessages=" + newMessages + ",oldMessages="
						+ oldMessages + ",newUrgentMessages="
						+ newUrgentMessages + ",oldUrgentMessages="
						+ oldUrgentMessages + ")  begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof MessageWaitingIndicationHandler) {
						((MessageWaitingIndicationHandler) d)
								.onMessageWaitingIndication(client, type,
										bsinfo);
					}
				}

				Logger.d(TAG, "onMessageWaitingIndicationReceived end");
			}

		});

	}

	/**
	 * All fields of the splash are bundled on the calling thread before posting; the Runnable only
	 * carries the finished object.
	 */
	private void onRingSplashReceived(final BSVoIPClient client,
			final String user, final boolean privacy,
			final String from, final String pAssertedIdentity,
			final URI callingNumber) {
		// Created before post, so one RingSplashInfo object is shared by every RingSplashHandler
		// in the dispatch.
		final RingSplashInfo info = new RingSplashInfo(user, privacy,
				from, pAssertedIdentity, callingNumber);

		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onRingSplashReceived(user=" + user + ",from="
						+ from + ") begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingSplashHandler) {
						((RingSplashHandler) d).onRingSplashReceived(client,
								info);
					}
				}

				Logger.d(TAG, "onRingSplashReceived end");
			}
		});
	}

	/**
	 * The only dispatch keyed by a URI alone, without a client or call reference.
	 */
	private void onMissedCall(final URI uri) {

		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onMissedCall(uri="
								+ (uri == null ? "null" : uri.getUriString())
								+ ") begin");

				// A null uri is logged as the text null but no MissedCallHandler is called, so
				// listeners can rely on a non-null URI.
				if (uri != null) {

					for (IBaseHandler d : m_delegateList) {
						if (d instanceof MissedCallHandler) {
							((MissedCallHandler) d).onMissedCall(uri);
						}
					}
				}

				Logger.d(TAG, "onMissedCall end");
			}
		});
	}

	/**
	 * CallHandoverHandler receives both this start event and the completion event below, so one
	 * listener can track a handover from start to finish.
	 */
	private void onCallHandoverStarted(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onCallHandoverStarted begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof CallHandoverHandler) {
						((CallHandoverHandler) d).onCallHandoverStarted(client);
					}
				}

				Logger.d(TAG, "onCallHandoverStarted end");
			}
		});
	}

	/**
	 * The succeeded flag separates a finished handover from a failed one; both outcomes go to the
	 * same callback.
	 */
	private void onCallHandoverCompleted(final BSVoIPClient client,
			final boolean succeeded) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onCallHandoverCompleted(success=" + succeeded
						+ ") begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof CallHandoverHandler) {
						((CallHandoverHandler) d).onCallHandoverCompleted(
								client, succeeded);
					}
				}

				Logger.d(TAG, "onCallHandoverCompleted end");
			}
		});

	}

	/**
	 * RingHandler implementers receive both start and stop ring events; order between them follows
	 * posting order on the shared Handler.
	 */
	private void onStartRing(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onStartRing begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingHandler) {
						((RingHandler) d).onStartRing(client);
					}
				}

				Logger.d(TAG, "onStartRing end");
			}
		});
	}

	/**
	 * Paired with onStartRing; listeners get the stop after any start posted earlier, since both
	 * use the same Handler queue.
	 */
	private void onStopRing(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onStopRing begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingHandler) {
						((RingHandler) d).onStopRing(client);
					}
				}

				Logger.d(TAG, "onStopRing end");
			}
		});
	}

	/**
	 * Ringback events go to RingBackHandler, a different interface from the incoming-ring events
	 * above.
	 */
	private void onStartRingBack(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onStartRingBack begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingBackHandler) {
						((RingBackHandler) d).onStartRingBack(client);
					}
				}

				Logger.d(TAG, "onStartRingBack end");
			}
		});
	}

	/**
	 * Paired with onStartRingBack and delivered in posting order relative to it.
	 */
	private void onStopRingBack(final BSVoIPClient client) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onStopRingBack begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingBackHandler) {
						((RingBackHandler) d).onStopRingBack(client);
					}
				}

				Logger.d(TAG, "onStopRingBack end");
			}
		});
	}

	/**
	 * The videoRequested flag is passed through so CallReceivedHandler listeners can offer a video
	 * or audio answer.
	 */
	private void onCallReceived(final BSVoIPCall call,
			final boolean videoRequested) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallReceived(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ",isVideo=" + videoRequested + ") begin");

				// Call-scoped events skip dispatch on a null call, but still write both log lines
				// so the drop shows in the log.
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallReceivedHandler) {
							((CallReceivedHandler) d).onCallReceived(call,
									videoRequested);
						}
					}
				}

				Logger.d(TAG, "onCallReceived end");
			}
		});
	}

	/**
	 * CallStartedHandler implementers receive three events: incoming accepted, outgoing accepted
	 * and call started.
	 */
	private void onIncomingCallAccepted(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onIncomingCallAccepted(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallStartedHandler) {
							((CallStartedHandler) d)
									.onIncomingCallAccepted(call);
						}
					}
				}

				Logger.d(TAG, "onIncomingCallAccepted end");
			}
		});
	}

	/**
	 * Same listener interface as the incoming case; the method called tells the listener which
	 * direction was accepted.
	 */
	private void onOutgoingCallAccepted(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onOutgoingCallAccepted(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallStartedHandler) {
							((CallStartedHandler) d)
									.onOutgoingCallAccepted(call);
						}
					}
				}

				Logger.d(TAG, "onOutgoingCallAccepted end");
			}
		});

	}

	/**
	 * The third CallStartedHandler event, sent separately from the two acceptance events.
	 */
	private void onCallStarted(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallStarted(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallStartedHandler) {
							((CallStartedHandler) d).onCallStarted(call);
						}
					}
				}

				Logger.d(TAG, "onCallStarted end");
			}
		});

	}

	/**
	 * The reason int is forwarded unchanged and logged, so a listener and the log see the same
	 * code.
	 */
	private void onCallClosed(final BSVoIPCall call, final int reason) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallClosed(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ",reason=" + reason + ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallClosedHandler) {
							((CallClosedHandler) d).onCallClosed(call, reason);
						}
					}
				}

				Logger.d(TAG, "onCallClosed end");
			}
		});

	}

	/**
	 * local tells the listener whether the ratio belongs to its own video or the far end; ratio is
	 * a float passed as is.
	 */
	private void onVideoRatioChanged(final BSVoIPCall call,
			final boolean local, final float ratio) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onVideoRatioChanged(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ",isLocal=" + local + ",ratio=" + ratio
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof VideoRatioChangedHandler) {
							((VideoRatioChangedHandler) d)
									.onVideoRatioChanged(call, local, ratio);
						}
					}
				}

				Logger.d(TAG, "onVideoRatioChanged end");
			}
		});

	}

	/**
	 * Only the request is dispatched here; the result of the upgrade arrives through
	 * onUpgradedToVideo on another interface.
	 */
	private void onUpgradeToVideoRequested(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onUpgradeToVideoRequested(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof UpgradeToVideoRequestedHandler) {
							((UpgradeToVideoRequestedHandler) d)
									.onUpgradeToVideoRequested(call);
						}
					}
				}

				Logger.d(TAG, "onUpgradeToVideoRequested end");
			}
		});
	}

	/**
	 * Delivered to UpgradedToVideoHandler, separate from the request interface, so a listener can
	 * subscribe to just the outcome.
	 */
	private void onUpgradedToVideo(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onUpgradedToVideo(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof UpgradedToVideoHandler) {
							((UpgradedToVideoHandler) d)
									.onUpgradedToVideo(call);
						}
					}
				}

				Logger.d(TAG, "onUpgradedToVideo end");
			}
		});

	}

	/**
	 * Audio downgrade uses its own interface, DowngradedToAudioHandler.
	 */
	private void onDowngradedToAudio(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onDowngradedToAudio(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof DowngradedToAudioHandler) {
							((DowngradedToAudioHandler) d)
									.onDowngradedToAudio(call);
						}
					}
				}

				Logger.d(TAG, "onDowngradedToAudio end");
			}
		});

	}

	/**
	 * isSuccessful carries the outcome of a local hold attempt; CallHoldStatusHandler receives
	 * both success and failure through this one callback.
	 */
	private void onCallHoldStatus(final BSVoIPCall call,
			final boolean isSuccessful) {

		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallHoldStatus(callid="
								+ (call != null ? call.getCallID() : "null")
								+ "isSuccessful=" + isSuccessful + ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallHoldStatusHandler) {
							((CallHoldStatusHandler) d).onCallHoldStatus(call,
									isSuccessful);
						}
					}
				}

				Logger.d(TAG, "onCallHoldStatus end");
			}
		});

	}

	/**
	 * Mirrors onCallHoldStatus for resume, on the CallResumeStatusHandler interface.
	 */
	private void onCallResumeStatus(final BSVoIPCall call,
			final boolean isSuccessful) {

		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallResumeStatus(callid="
								+ (call != null ? call.getCallID() : "null")
								+ "isSuccessful=" + isSuccessful + ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallResumeStatusHandler) {
							((CallResumeStatusHandler) d)
									.onCallResumeStatus(call, isSuccessful);
						}
					}
				}

				Logger.d(TAG, "onCallResumeStatus end");
			}
		});

	}

	/**
	 * Remote-side hold, separate from the local hold result above, on its own interface.
	 */
	private void onCallHasBeenHeldByTheOtherSide(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallHasBeenHeldByTheOtherSide(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallHasBeenHeldByTheOtherSideHandler) {
							((CallHasBeenHeldByTheOtherSideHandler) d)
									.onCallHasBeenHeldByTheOtherSide(call);
						}
					}
				}

				Logger.d(TAG, "onCallHasBeenHeldByTheOtherSide end");
			}
		});

	}

	/**
	 * Counterpart of the remote hold event, delivered to CallHasBeenResumedByTheOtherSideHandler.
	 */
	private void onCallHasBeenResumedByTheOtherSide(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallHasBeenResumedByTheOtherSide(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallHasBeenResumedByTheOtherSideHandler) {
							((CallHasBeenResumedByTheOtherSideHandler) d)
									.onCallHasBeenResumedByTheOtherSide(call);
						}
					}
				}

				Logger.d(TAG, "onCallHasBeenResumedByTheOtherSide end");
			}
		});

	}

	/**
	 * Only the call is passed; listeners must read the new classification from the call object
	 * itself.
	 */
	private void onInCallSecurityClassificationChanged(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onInCallSecurityClassificationChanged(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof InCallSecurityClassificationChangedHandler) {
							((InCallSecurityClassificationChangedHandler) d)
									.onInCallSecurityClassificationChanged(call);
						}
					}
				}

				Logger.d(TAG, "onInCallSecurityClassificationChanged end");
			}
		});

	}

	/**
	 * Not tied to any call or client, so nothing is checked for null and every matching listener
	 * is always called.
	 */
	private void onSecurityClassificationIndicationFailed() {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onSecurityClassificationIndicationFailed begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SecurityClassificationIndicationFailedHandler) {
						((SecurityClassificationIndicationFailedHandler) d)
								.onSecurityClassificationIndicationFailed();
					}
				}

				Logger.d(TAG, "onSecurityClassificationIndicationFailed end");
			}
		});

	}

	/**
	 * Carries no data; listeners must query the new state elsewhere.
	 */
	private void onSecurityClassificationUpdated() {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onSecurityClassificationUpdated begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SecurityClassificationUpdatedHandler) {
						((SecurityClassificationUpdatedHandler) d)
								.onSecurityClassificationUpdated();
					}
				}

				Logger.d(TAG, "onSecurityClassificationUpdated end");
			}
		});

	}

	/**
	 * Parameterless like the two events above, on its own interface.
	 */
	private void onSecurityClassificationDisabled() {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "onSecurityClassificationDisabled begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SecurityClassificationDisabledHandler) {
						((SecurityClassificationDisabledHandler) d)
								.onSecurityClassificationDisabled();
					}
				}

				Logger.d(TAG, "onSecurityClassificationDisabled end");
			}
		});
	}

	/**
	 * Client-wide mode flag, not per call; forwarded unchanged to onCallRecordingModeChanged.
	 */
	private void onCallRecordingModeChangedReceived(final int callRecordingFlag) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onCallRecordingModeChangedReceived(mode="
								+ callRecordingFlag + ") begin");

				for (IBaseHandler d : m_delegateList) {
					if (d instanceof CallRecordingModeChangedHandler) {
						((CallRecordingModeChangedHandler) d)
								.onCallRecordingModeChanged(callRecordingFlag);
					}
				}

				Logger.d(TAG, "onCallRecordingModeChangedReceived end");
			}
		});

	}

	/**
	 * Per-call recording change; unlike the client-wide mode above, it is dropped when the call is
	 * null.
	 */
	private void onInCallRecordingStateChanged(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onInCallRecordingStateChanged(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof InCallRecordingStateChangedHandler) {
							((InCallRecordingStateChangedHandler) d)
									.onInCallRecordingStateChanged(call);
						}
					}
				}

				Logger.d(TAG, "onInCallRecordingStateChanged end");
			}
		});

	}

	/**
	 * ConferenceHandler implementers receive four conference events: created, failed, participant
	 * added and participant failed to add.
	 */
	private void onConferenceCallHasBeenCreated(final BSVoIPConferenceCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onConferenceCallHasBeenCreated(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d)
									.onConferenceCallHasBeenCreated(call);
						}
					}
				}

				Logger.d(TAG, "onConferenceCallHasBeenCreated end");
			}
		});

	}

	/**
	 * Same interface as creation; a null conference call is logged and not delivered.
	 */
	private void onConferenceCallHasFailed(final BSVoIPConferenceCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onConferenceCallHasFailed(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d)
									.onConferenceCallHasFailed(call);
						}
					}
				}

				Logger.d(TAG, "onConferenceCallHasFailed end");
			}
		});

	}

	/**
	 * Needs both a conference call and a participant URI.
	 */
	private void onConferenceCallParticipantHasBeenAdded(
			final BSVoIPConferenceCall call, final URI uri) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onConferenceCallParticipantHasBeenAdded(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ",uri="
								+ (uri != null ? uri.getUriString() : "null")
								+ ") begin");

				// Both must be non-null; for example a null uri with a valid call is logged with
				// uri=null and not delivered.
				if (call != null && uri != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d)
									.onConferenceCallParticipantHasBeenAdded(
											call, uri);
						}
					}
				}

				Logger.d(TAG, "onConferenceCallParticipantHasBeenAdded end");
			}
		});

	}

	/**
	 * Same null rule as the participant-added event: both the call and the uri must be present
	 * before any listener is called.
	 */
	private void onConferenceCallParticipantHasFailedToBeAdded(
			final BSVoIPConferenceCall call, final URI uri) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onConferenceCallParticipantHasFailedToBeAdded(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ",uri="
								+ (uri != null ? uri.getUriString() : "null")
								+ ") begin");

				if (call != null && uri != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d)
									.onConferenceCallParticipantHasFailedToBeAdded(
											call, uri);
						}
					}
				}

				Logger.d(TAG,
						"onConferenceCallParticipantHasFailedToBeAdded end");
			}
		});

	}

	/**
	 * TransferHandler receives both this success event and the failure event below.
	 */
	private void voipCallHasBeenTransferred(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"voipCallHasBeenTransferred(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof TransferHandler) {
							((TransferHandler) d)
									.onVoipCallHasBeenTransferred(call);
						}
					}
				}

				Logger.d(TAG, "voipCallHasBeenTransferred end");
			}
		});

	}

	/**
	 * Failure counterpart of voipCallHasBeenTransferred on the same interface.
	 */
	private void voipCallHasNotBeenTransferred(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"voipCallHasNotBeenTransferred(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof TransferHandler) {
							((TransferHandler) d)
									.onVoipCallHasNotBeenTransferred(call);
						}
					}
				}

				Logger.d(TAG, "voipCallHasNotBeenTransferred end");
			}
		});

	}

	/**
	 * Delivered to EarlyMediaHandler implementers for a call that is not yet answered.
	 */
	private void onEarlyMediaReceived(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"voipCallHasNotBeenTransferred(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof EarlyMediaHandler) {
							((EarlyMediaHandler) d).onEarlyMediaReceived(call);
						}
					}
				}

				Logger.d(TAG, "voipCallHasNotBeenTransferred end");
			}
		});

	}

	/**
	 * Each of the three strings is logged as null when absent, but is passed to listeners as
	 * given, including null; only the call must be non-null.
	 */
	private void onCallInfoUpdated(final BSVoIPCall call, final String newName,
			final String newDisplayName, final String domain) {
		m_handler
				.post(new Runnable() {
					@Override
					public void run() {
						Logger.d(TAG,
								"onCallInfoUpdated(callid="
										+ (call != null ? call.getCallID()
												: "null") + ",newName="
										+ (newName != null ? newName : "null")
										+ ",newDisplayName="
										+ (newDisplayName != null ? newDisplayName
												: "null")
										+ ",domain="
										+ (domain != null ? domain : "null")
										+ ") begin");

						if (call != null) {
							for (IBaseHandler d : m_delegateList) {
								if (d instanceof CallInfoUpdatedHandler) {
									((CallInfoUpdatedHandler) d)
											.onCallInfoUpdated(call, newName,
													newDisplayName, domain);
								}
							}
						}

						Logger.d(TAG, "onCallInfoUpdated end");
					}
				});

	}

	/**
	 * Writes no log lines and does no null check, so a null debugText still reaches every
	 * DebugHandler.
	 */
	private void onVideoCallDebugTextChanged(final String debugText) {

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof DebugHandler) {
						((DebugHandler) d).onVideoCallDebugTextChanged(debugText);
					}
				}
			}
		});
	}

	/**
	 * Shares DebugHandler with the debug-text event, but unlike it, needs a non-null call.
	 */
	private void onSignalLevelChanged(final BSVoIPCall call, final int level) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onSignalLevelChanged(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ",level=" + level + ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof DebugHandler) {
							((DebugHandler) d).onSignalLevelChanged(call, level);
						}
					}
				}

				Logger.d(TAG, "onSignalLevelChanged end");
			}
		});
	}

	/**
	 * IncomingVideoStreamHandler receives both the start and the stop event for a call's incoming
	 * video.
	 */
	private void onIncomingVideoStreamStarted(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onIncomingVideoStreamStarted(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof IncomingVideoStreamHandler) {
							((IncomingVideoStreamHandler) d)
									.onIncomingVideoStreamStarted(call);
						}
					}
				}

				Logger.d(TAG, "onIncomingVideoStreamStarted end");
			}
		});

	}

	/**
	 * Stop counterpart of onIncomingVideoStreamStarted on the same interface.
	 */
	private void onIncomingVideoStreamStopped(final BSVoIPCall call) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG,
						"onIncomingVideoStreamStarted(callid="
								+ (call != null ? call.getCallID() : "null")
								+ ") begin");

				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof IncomingVideoStreamHandler) {
							((IncomingVideoStreamHandler) d)
									.onIncomingVideoStreamStopped(call);
						}
					}
				}

				Logger.d(TAG, "onIncomingVideoStreamStarted end");
			}
		});

	}

	/**
	 * The only dispatch method callable from elsewhere in the package. Both arrays are captured by
	 * reference, so changes the caller makes before the Runnable runs are what listeners see.
	 */
	void notifyNetworkAvailabilityChanged(final int[] networkTypes,
			final String[] networkIDs) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// Arrays.toString prints a null array as null, so a null networkIDs is logged
				// without throwing; networkTypes is not logged.
				Logger.d(TAG, "onNetworkAvailabilityChanged(" + "networkIDs="
						+ Arrays.toString(networkIDs) + ") begin");

				// Both arrays go to each NetworkChangeHandler as the same objects, so a listener
				// that changes them affects the listeners called after it.
				for (IBaseHandler handler : m_delegateList) {
					if (handler instanceof NetworkChangeHandler) {
						((NetworkChangeHandler) handler)
								.onNetworkAvailabilityChanged(networkTypes,
										networkIDs);
					}
				}

				Logger.d(TAG, "onNetworkAvailabilityChanged end");
			}
		});
	}

}
