package com.belrito.voipclient;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native VoIP engine, for running the app here. No SIP traffic is sent: signing in
 * succeeds when the configuration names a registrar and credentials, the feature access codes are
 * the user's (the XSI profile's Fac document, read with the XSI settings the client is created
 * with), an outgoing call rings and is answered by the far end, and the requests on a call (accept,
 * hold, resume, mute, DTMF, video, transfer, conference, recording, end) are accepted. The engine
 * reports through the delegate's callbacks as the native engine does, from its own thread and in
 * the order events happen.
 * The native methods of BSVoIPCall (shadowed under Robolectric) read and drive the Line of their
 * call through the public members below. deliverIncomingCall, deliverRemoteHangUp,
 * deliverUpgradeToVideoRequest and deliverMessageWaiting are where an incoming call, a hang-up by
 * the far end, its request for video and a voicemail indication enter, for the host that plays the
 * network.
 */
public class BSVoIPClient implements IVoIPClient {
	/** How long an outgoing call rings before the far end answers, in ms. */
	private static final long RING_TIME = 1000;
	private static final long NETWORK_TIME = 100;

	private static final HandlerThread s_thread = new HandlerThread("BSVoIPEngine");
	private static Handler s_handler;
	private static BSVoIPClient s_client;
	private static int s_nextCallID = 1;
	private static final Map<Integer, Line> s_lines = new ConcurrentHashMap<Integer, Line>();

	/** The engine's state of one call. */
	public static final class Line {
		public final BSVoIPCall call;
		public volatile int state;
		public volatile int type;
		public final boolean outgoing;
		public final URI uri;
		public volatile long startSecs;
		public volatile int recordingState = IVoIPCall.BS_CALL_RECORDING_STATE_NONE;
		public volatile boolean startedVideo;
		public volatile boolean audioMuted;
		public volatile boolean videoMuted;
		public volatile boolean localRendererHeld;
		public volatile boolean remoteRendererHeld;
		public volatile boolean backCamera; // the camera sending video: the front one first, swapCamera swaps

		Line(BSVoIPCall call, int state, int type, boolean outgoing, URI uri) {
			this.call = call;
			this.state = state;
			this.type = type;
			this.outgoing = outgoing;
			this.uri = uri;
			this.startedVideo = type == IVoIPCall.BS_CALL_TYPE_VIDEO;
		}
	}

	private final IVoIPDelegate m_delegate;
	private BSVoIPConfig m_config;
	private volatile int m_connectionState = 0;
	private String m_securityLevel;
	/** The user's feature access codes by name. */
	private final Map<String, String> m_facs = new ConcurrentHashMap<String, String>();

	BSVoIPClient(BSVoIPConfig config, IVoIPDelegate delegate, IExternalStorage storage) {
		m_config = config;
		m_delegate = delegate;
		s_client = this;
		readFacs();
	}

	private void readFacs() {
		try {
			final XsiManager xsi = new XsiManager(m_config.getXsiSettings());
			xsi.getFac(new IResultCallback() {
				@Override
				public void onRequestFinished(int status, Variant data, int httpResponse, Map<String, String> headers) {
					Variant facs = status == 0 ? data.getSubValue("FAC/fac*", Variant.LIST) : null;
					try {
						for (Variant fac : facs != null ? facs.getList() : new ArrayList<Variant>()) {
							m_facs.put(fac.getSubValue("codeName").getString(), fac.getSubValue("code").getString());
						}
					} catch (Variant.TypeException e) {
						Logger.error("BSVoIPClient", "Fac document not read", e);
					}
					xsi.release();
				}
			});
		} catch (Exception e) {
			Logger.error("BSVoIPClient", "no XSI settings: no feature access codes", e);
		}
	}

	static synchronized Handler getHandler() {
		if (s_handler == null) {
			s_thread.start();
			s_handler = new Handler(s_thread.getLooper());
		}
		return s_handler;
	}

	/** The line of a call, or null once it has ended. */
	public static Line line(int callID) {
		return s_lines.get(callID);
	}

	/** Calls back the delegate the way the native engine does, by name. */
	private void fire(String event, Object... args) {
		for (Method m : BSVoIPDelegate.class.getDeclaredMethods()) {
			if (m.getName().equals(event) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					m.invoke(m_delegate, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return;
			}
		}
	}

	private static void later(long delay, Runnable r) {
		getHandler().postDelayed(r, delay);
	}

	boolean callsAvailable() {
		return m_connectionState == 2;
	}

	@Override
	public int getConnectionState() {
		return m_connectionState;
	}

	@Override
	public boolean signIn() {
		if (m_connectionState == 1 || m_connectionState == 2) {
			return true;
		}
		final boolean noHost = TextUtils.isEmpty(m_config.getRegistrar());
		final boolean noCredentials = TextUtils.isEmpty(m_config.getUsername()) || m_config.getPassword() == null;
		m_connectionState = 1;
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				if (m_connectionState != 1) {
					return; // signed out while registering: the registration is dropped
				}
				if (noHost || noCredentials) {
					m_connectionState = 0;
					fire("onSignInFailed", BSVoIPClient.this, noHost ? IVoIPDelegate.SignInFailedHandler.NO_SIP_HOST
							: IVoIPDelegate.SignInFailedHandler.NULL_CREDENTIALS);
				} else {
					m_connectionState = 2;
					fire("onSignIn", BSVoIPClient.this);
					fire("onCallsAvailabilityChanged", BSVoIPClient.this);
				}
			}
		});
		return true;
	}

	@Override
	public boolean signOut() {
		if (m_connectionState == 0) {
			return false;
		}
		m_connectionState = 3;
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				for (Line line : s_lines.values()) {
					close(line, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
				}
				m_connectionState = 0;
				fire("onSignOut", BSVoIPClient.this);
				fire("onCallsAvailabilityChanged", BSVoIPClient.this);
			}
		});
		return true;
	}

	@Override
	public void release() {
		s_lines.clear();
		m_connectionState = 0;
		if (s_client == this) {
			s_client = null;
		}
	}

	@Override
	public void updateConfig(BSVoIPConfig config) {
		m_config = config;
	}

	@Override
	public String getFACNumber(String name) {
		return m_facs.get(name);
	}

	@Override
	public boolean handlePushNotification(HashMap<String, String> pushData) {
		if (m_connectionState != 2) {
			signIn();
		}
		return true;
	}

	@Override
	public void setLMAuthToken(String token) {
	}

	@Override
	public void setStartVideoCallMuted(boolean muted) {
	}

	@Override
	public void setNextCallIsEcho(boolean echo) {
	}

	@Override
	public void setCallsOnWiFiOnly(boolean wifiOnly) {
	}

	@Override
	public void forceUpdateNetworkState() {
		fire("notifyNetworkAvailabilityChanged", new int[] { IVoIPDelegate.NetworkChangeHandler.NETWORK_WIFI },
				new String[] { "wifi" });
	}

	@Override
	public void refreshRenderers() {
	}

	@Override
	public IVoIPCall getCall(int callID) {
		Line line = s_lines.get(callID);
		return line != null ? line.call : null;
	}

	private static synchronized int nextCallID() {
		return s_nextCallID++;
	}

	@Override
	public IVoIPCall startCallWithUri(String uri, int mediaType) {
		if (m_connectionState != 2 || TextUtils.isEmpty(uri)) {
			return null;
		}
		final Line line = new Line(new BSVoIPCall(nextCallID()), IVoIPCall.BS_CALL_STATE_REQUESTING,
				mediaType, true, new URI(uri));
		s_lines.put(line.call.getCallID(), line);
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				if (line.state == IVoIPCall.BS_CALL_STATE_REQUESTING) {
					line.state = IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM;
					fire("onStartRingBack", BSVoIPClient.this);
				}
			}
		});
		later(NETWORK_TIME + RING_TIME, new Runnable() {
			@Override
			public void run() {
				if (line.state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM) {
					open(line);
					fire("onStopRingBack", BSVoIPClient.this);
					fire("onOutgoingCallAccepted", line.call);
					fire("onCallStarted", line.call);
				}
			}
		});
		return line.call;
	}

	private static void open(Line line) {
		line.state = IVoIPCall.BS_CALL_STATE_OPEN;
		line.startSecs = System.currentTimeMillis() / 1000;
	}

	/** An incoming call from uri arrives; returns its call id, or -1 while signed out. */
	public static int deliverIncomingCall(String uri, final boolean video) {
		final BSVoIPClient client = s_client;
		if (client == null || client.m_connectionState != 2) {
			return IVoIPCall.INVALID_CALL_ID;
		}
		final Line line = new Line(new BSVoIPCall(nextCallID()), IVoIPCall.BS_CALL_STATE_WAITING_FOR_US,
				video ? IVoIPCall.BS_CALL_TYPE_VIDEO : IVoIPCall.BS_CALL_TYPE_AUDIO, false, new URI(uri));
		s_lines.put(line.call.getCallID(), line);
		later(0, new Runnable() {
			@Override
			public void run() {
				client.fire("onCallReceived", line.call, video);
				client.fire("onStartRing", client);
			}
		});
		return line.call.getCallID();
	}

	/** The far end hangs up the call; a call still ringing here is a missed call. */
	public static void deliverRemoteHangUp(final int callID) {
		final Line line = s_lines.get(callID);
		if (s_client != null && line != null) {
			later(0, new Runnable() {
				@Override
				public void run() {
					boolean ringing = line.state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_US;
					s_client.close(line, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
					if (ringing) {
						s_client.fire("onMissedCall", line.uri);
					}
				}
			});
		}
	}

	/** The far end asks to add video to the call; the engine waits for the client's answer. */
	public static void deliverUpgradeToVideoRequest(final int callID) {
		final Line line = s_lines.get(callID);
		if (s_client != null && line != null) {
			later(0, new Runnable() {
				@Override
				public void run() {
					s_client.fire("onUpgradeToVideoRequested", line.call);
				}
			});
		}
	}

	/** A voicemail message-waiting indication arrives. */
	public static void deliverMessageWaiting(final int newMessages, final int oldMessages) {
		final BSVoIPClient client = s_client;
		if (client != null) {
			later(0, new Runnable() {
				@Override
				public void run() {
					client.fire("onMessageWaitingIndicationReceived", client,
							IVoIPDelegate.MessageWaitingIndicationHandler.MWI_VOICE_MESSAGE, newMessages, oldMessages, 0, 0);
				}
			});
		}
	}

	private void close(Line line, int reason) {
		if (s_lines.remove(line.call.getCallID()) == null) {
			return;
		}
		int state = line.state;
		line.state = IVoIPCall.BS_CALL_STATE_CLOSED;
		if (state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_US) {
			fire("onStopRing", this);
		} else if (state == IVoIPCall.BS_CALL_STATE_WAITING_FOR_THEM) {
			fire("onStopRingBack", this);
		}
		fire("onCallClosed", line.call, reason);
	}

	/* Requests on one call, made by the native methods of BSVoIPCall. */

	public static boolean accept(int callID, final int acceptMode) {
		final Line line = s_lines.get(callID);
		if (s_client == null || line == null || line.state != IVoIPCall.BS_CALL_STATE_WAITING_FOR_US) {
			return false;
		}
		line.state = IVoIPCall.BS_CALL_STATE_RESPONDING;
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				if (line.state == IVoIPCall.BS_CALL_STATE_CLOSED) {
					return; // hung up while being accepted
				}
				if (acceptMode == IVoIPCall.BS_CALL_ACCEPT_AUDIO_ONLY) {
					line.type = IVoIPCall.BS_CALL_TYPE_AUDIO;
				}
				open(line);
				s_client.fire("onStopRing", s_client);
				s_client.fire("onIncomingCallAccepted", line.call);
				s_client.fire("onCallStarted", line.call);
			}
		});
		return true;
	}

	/** Ends, rejects or cancels a call (reason: one of IVoIPCall's BS_REASON_ codes). */
	public static boolean end(int callID, final int reason) {
		final Line line = s_lines.get(callID);
		if (s_client == null || line == null) {
			return false;
		}
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				s_client.close(line, reason);
			}
		});
		return true;
	}

	public static boolean hold(int callID, final boolean hold) {
		final Line line = s_lines.get(callID);
		if (s_client == null || line == null) {
			return false;
		}
		line.state = hold ? IVoIPCall.BS_CALL_STATE_PUTTING_ON_HOLD : IVoIPCall.BS_CALL_STATE_RELEASING_HOLD;
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				line.state = hold ? IVoIPCall.BS_CALL_STATE_ON_HOLD : IVoIPCall.BS_CALL_STATE_OPEN;
				if (hold) {
					line.call.onCallHoldStatus(true);
					s_client.fire("onCallHoldStatus", line.call, true);
				} else {
					line.call.onCallResumeStatus(true);
					s_client.fire("onCallResumeStatus", line.call, true);
				}
			}
		});
		return true;
	}

	/** Adds (the far end accepts) or drops the video of a call. */
	public static boolean changeMedia(int callID, final boolean video) {
		final Line line = s_lines.get(callID);
		if (s_client == null || line == null) {
			return false;
		}
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				line.type = video ? IVoIPCall.BS_CALL_TYPE_VIDEO : IVoIPCall.BS_CALL_TYPE_AUDIO;
				if (video) {
					line.startedVideo = true;
					s_client.fire("onUpgradedToVideo", line.call);
				} else {
					s_client.fire("onDowngradedToAudio", line.call);
				}
			}
		});
		return true;
	}

	/** Transfers a call to a number or (target != null) to another call; both calls then end. */
	public static boolean transfer(int callID, URI uri, IVoIPCall target) {
		final Line line = s_lines.get(callID);
		final Line other = target != null ? s_lines.get(target.getCallID()) : null;
		if (s_client == null || line == null || (uri == null && other == null)) {
			return false;
		}
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				s_client.fire("voipCallHasBeenTransferred", line.call);
				s_client.close(line, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
				if (other != null) {
					s_client.close(other, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
				}
			}
		});
		return true;
	}

	public static boolean setRecordingState(int callID, final int recordingState) {
		final Line line = s_lines.get(callID);
		if (s_client == null || line == null || line.state == IVoIPCall.BS_CALL_STATE_CLOSED) {
			return false;
		}
		later(0, new Runnable() {
			@Override
			public void run() {
				line.recordingState = recordingState;
				s_client.fire("onInCallRecordingStateChanged", line.call);
			}
		});
		return true;
	}

	/* Conference calls: the conference is a new call; the calls joined into it end. */

	@Override
	public IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall initiator, URI[] uris, boolean enableUvs) {
		return startConference(initiator, null, uris);
	}

	@Override
	public IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall initiator, IVoIPCall[] calls, boolean enableUvs) {
		return startConference(initiator, calls, null);
	}

	private IVoIPConferenceCall startConference(IVoIPCall initiator, IVoIPCall[] calls, URI[] uris) {
		if (m_connectionState != 2 || initiator == null || s_lines.get(initiator.getCallID()) == null) {
			return null;
		}
		final BSVoIPConferenceCall conference = new BSVoIPConferenceCall(nextCallID());
		final Line line = new Line(conference, IVoIPCall.BS_CALL_STATE_REQUESTING, initiator.getCallType(), true,
				new URI("conference"));
		s_lines.put(conference.getCallID(), line);
		later(NETWORK_TIME, new Runnable() {
			@Override
			public void run() {
				open(line);
				fire("onConferenceCallHasBeenCreated", conference);
			}
		});
		addToConference(conference, new IVoIPCall[] { initiator });
		if (calls != null) {
			addToConference(conference, calls);
		}
		if (uris != null) {
			addToConference(conference, uris);
		}
		return conference;
	}

	static boolean addToConference(final BSVoIPConferenceCall conference, IVoIPCall[] calls) {
		for (IVoIPCall call : calls) {
			final Line joined = call != null ? s_lines.get(call.getCallID()) : null;
			if (s_client == null || joined == null) {
				continue;
			}
			later(NETWORK_TIME, new Runnable() {
				@Override
				public void run() {
					s_client.fire("onConferenceCallParticipantHasBeenAdded", conference, joined.uri);
					s_client.close(joined, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
				}
			});
		}
		return s_client != null;
	}

	static boolean addToConference(final BSVoIPConferenceCall conference, URI[] uris) {
		for (final URI uri : uris) {
			if (s_client == null || uri == null) {
				continue;
			}
			later(NETWORK_TIME + RING_TIME, new Runnable() {
				@Override
				public void run() {
					s_client.fire("onConferenceCallParticipantHasBeenAdded", conference, uri);
				}
			});
		}
		return s_client != null;
	}

	@Override
	public void changeSecurityClassificationLevel(String level) {
		m_securityLevel = level;
		fire("onSecurityClassificationUpdated");
	}

	@Override
	public String[] getSecurityClassificationAllowedLevels() {
		return new String[0];
	}

	@Override
	public String getSecurityClassificationLevel() {
		return m_securityLevel;
	}
}
