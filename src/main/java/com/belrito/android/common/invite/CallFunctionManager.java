/*
 * Keeps the in-call function ids for voice, video and tablet screens and splits them for each call
 * into a menu part and an overflow part. The constructor fills three order lists, gated by the
 * transfer and conference configuration flags, then applies the default key-to-function map.
 * Applying a map sorts its ids into the voice, filtered (video) and tablet sets. Each update
 * method copies one of these sets, drops ids that the current call state and controller queries
 * rule out, and rebuilds its menu and overflow maps. Every getter is synchronized and returns a
 * copy.
 */
package com.belrito.android.common.invite;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Function ids are plain integers. Every map here is keyed by a position whose ascending order is
 * the display order, so TreeMap iteration yields entries in menu order.
 */
public class CallFunctionManager implements CallFunctionProvider {

	private static final String TAG = Logger.getTag(CallFunctionManager.class);

	/**
	 * Created eagerly when the class loads, so the constructor and its reads of the controller's
	 * configuration run then. The order lists built there do not change afterwards.
	 */
	private static CallFunctionManager INSTANCE = new CallFunctionManager();

	/**
	 * Key-to-function map last applied; its keys set the order of the voice set.
	 */
	private TreeMap<Integer, Integer> functionMap = new TreeMap<Integer, Integer>();

	/**
	 * Used only as a membership test in applyFunctionMap. Its sequence does not affect voice menu
	 * order, which follows the applied map's keys.
	 */
	private ArrayList<Integer> voiceFunctionOrder = new ArrayList<Integer>();
	/**
	 * A function's position in this list becomes its key in filteredFunctions, so this sequence is
	 * the video menu order.
	 */
	private ArrayList<Integer> allFunctionOrder = new ArrayList<Integer>();
	/**
	 * A function's position in this list becomes its key in tabletFunctions, so this sequence is
	 * the tablet menu order.
	 */
	private ArrayList<Integer> tabletFunctionOrder = new ArrayList<Integer>();

	/**
	 * Voice ids keyed by the applied map's own keys.
	 */
	private TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();
	/**
	 * Video ids keyed by their index in allFunctionOrder.
	 */
	private TreeMap<Integer, Integer> filteredFunctions = new TreeMap<Integer, Integer>();
	/**
	 * Tablet ids keyed by their index in tabletFunctionOrder.
	 */
	private TreeMap<Integer, Integer> tabletFunctions = new TreeMap<Integer, Integer>();

	/**
	 * Per-call results rebuilt by the update methods. Each menu/overflow pair splits what survived
	 * filtering for the last non-null call.
	 */
	private TreeMap<Integer, Integer> voiceMenuFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> voiceOverflowFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> videoMenuFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> videoOverflowFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> tabletMenuFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> tabletOverflowFunctions = new TreeMap<Integer, Integer>();

	private CallFunctionManager() {
		Logger.log(TAG, "CallFunctionManager()#");

		// These flags gate which ids enter the three order lists. For example, with transfer off,
		// 9 is in none of them, so it never reaches any menu even if the applied map lists it.
		boolean transferEnabled = CallController.getInstance()
				.getUCConfiguration().isTransferEnabled();
		boolean conferenceEnabled = CallController.getInstance()
				.getUCConfiguration().isConferenceEnabled();

		{
			// Voice call function ids in menu order
			voiceFunctionOrder.add(0);
			voiceFunctionOrder.add(1);
			voiceFunctionOrder.add(2);
			voiceFunctionOrder.add(4);
			voiceFunctionOrder.add(3);
			voiceFunctionOrder.add(6);
			voiceFunctionOrder.add(5);

			if (transferEnabled) {
				voiceFunctionOrder.add(9);
			}

			if (conferenceEnabled) {
				voiceFunctionOrder.add(10);
				voiceFunctionOrder.add(11);
				voiceFunctionOrder.add(8);
				voiceFunctionOrder.add(7);
			}
		}

		// All supported function ids in menu order
		// THESE MUST BE UNIQUE KEYS, NO REPEATED VALUES
		{
			allFunctionOrder.add(18); // Chat
			allFunctionOrder.add(1);
			allFunctionOrder.add(0);
			allFunctionOrder.add(2);
			allFunctionOrder.add(13);
			allFunctionOrder.add(6);
			allFunctionOrder.add(4);
			allFunctionOrder.add(12);
			allFunctionOrder.add(5);

			if (conferenceEnabled) {
				allFunctionOrder.add(7);
				allFunctionOrder.add(8);
			}

			if (transferEnabled) {
				allFunctionOrder.add(9);
			}

			if (conferenceEnabled) {
				allFunctionOrder.add(10);
				allFunctionOrder.add(11);
			}

		}

		// Keep the entries of the function map whose function is supported
		for (Map.Entry<Integer, Integer> entry : functionMap.entrySet()) {
			if (allFunctionOrder.contains(entry.getValue())) {
				filteredFunctions.put(entry.getKey(), entry.getValue());
			}
		}

		// Tablet call function ids in menu order
		tabletFunctionOrder.add(1);
		tabletFunctionOrder.add(0);
		tabletFunctionOrder.add(2);
		tabletFunctionOrder.add(3);
		tabletFunctionOrder.add(12);
		tabletFunctionOrder.add(4);
		tabletFunctionOrder.add(6);
		tabletFunctionOrder.add(5);

		if (transferEnabled) {
			tabletFunctionOrder.add(9);
		}

		if (conferenceEnabled) {
			tabletFunctionOrder.add(10);
			tabletFunctionOrder.add(11);
			tabletFunctionOrder.add(8);
			tabletFunctionOrder.add(7);
		}

		// A null map applies the default function map
		applyFunctionMap(null);
	}

	public static CallFunctionManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Parses the given map of call functions into the voice, filtered and tablet
	 * function sets. A null or empty map applies the default map.
	 * @param functionMap
	 */
	private synchronized void applyFunctionMap(
			TreeMap<Integer, Integer> functionMap) {

		// A non-empty map replaces the stored one and is sorted into the three sets. A null or
		// empty map makes the else branch build the default map and recurse once with it, which
		// then takes this branch. The order lists must already be filled, since each set is a
		// membership test against them; the constructor fills them before calling here.
		if ((functionMap != null) && !functionMap.isEmpty()) {
			this.functionMap = functionMap;

			for (Map.Entry<Integer, Integer> entry : this.functionMap
					.entrySet()) {
				// Voice entries keep the map's own key. With the default map and both flags on,
				// the voice set is {1:0, 2:1, 3:2, 5:6, 6:4, 7:3, 9:5, 10:7, 11:8, 12:9, 13:10}.
				// Here 18, 13 and 12 are not voice ids, and 11 is excluded by this test.
				if (voiceFunctionOrder.contains(entry.getValue())
						&& !(entry.getValue() == 11)) {
					voiceFunctions.put(entry.getKey(), entry.getValue());
				}
			}

			// Iterate through all functions
			for (int i = 0; i < allFunctionOrder.size(); i++) {

				// Test if the map contains this function
				if (this.functionMap.containsValue(allFunctionOrder.get(i))) {
					// The key is the position in allFunctionOrder, so the map decides only
					// membership, not order. With both flags the default map yields {0:18, 1:1,
					// 2:0, 3:2, 4:13, ...}. Its 3 is dropped because allFunctionOrder lacks it.
					filteredFunctions.put(i, allFunctionOrder.get(i));
				}
			}

			// Iterate through all tablet functions
			for (int i = 0; i < tabletFunctionOrder.size(); i++) {

				// Test if the map contains this function
				if (this.functionMap.containsValue(tabletFunctionOrder.get(i))) {
					// Same position keying as the video set. With the default map, key 0 holds 1,
					// key 1 holds 0, key 2 holds 2, key 3 holds 3 and key 4 holds 12.
					tabletFunctions.put(i, tabletFunctionOrder.get(i));
				}
			}
			
		// Default function map
		} else {
			// The default map covers every id that appears in the three order lists. Each set
			// therefore takes all the ids its order list allows, less 11 for voice.
			TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
			map.put(0, 18);
			map.put(1, 0);
			map.put(2, 1);
			map.put(3, 2);
			map.put(4, 13);
			map.put(5, 6);
			map.put(6, 4);
			map.put(7, 3);
			map.put(8, 12);
			map.put(9, 5);
			map.put(10, 7);
			map.put(11, 8);
			map.put(12, 9);
			map.put(13, 10);
			map.put(14, 11);
			applyFunctionMap(map);
		}
	}

	@Override
	public final synchronized TreeMap<Integer, Integer> getVoiceFunctions() {
		// Getters return copies, so callers and the update methods can edit the result without
		// changing the shared sets.
		return new TreeMap<Integer, Integer>(voiceFunctions);
	}

	@Override
	public final synchronized TreeMap<Integer, Integer> getVoiceMenuFunctions() {
		return new TreeMap<Integer, Integer>(voiceMenuFunctions);
	}

	public final synchronized TreeMap<Integer, Integer> getVoiceOverflowFunctions() {
		return new TreeMap<Integer, Integer>(voiceOverflowFunctions);
	}

	private synchronized TreeMap<Integer, Integer> getFilteredFunctions() {
		return new TreeMap<Integer, Integer>(filteredFunctions);
	}
	
	public final synchronized TreeMap<Integer, Integer> getVideoMenuFunctions() {
		return new TreeMap<Integer, Integer>(videoMenuFunctions);
	}

	public final synchronized TreeMap<Integer, Integer> getVideoOverflowFunctions() {
		return new TreeMap<Integer, Integer>(videoOverflowFunctions);
	}

	public final synchronized TreeMap<Integer, Integer> getTabletMenuFunctions() {
		return new TreeMap<Integer, Integer>(tabletMenuFunctions);
	}

	private synchronized TreeMap<Integer, Integer> getTabletFunctions() {
		return new TreeMap<Integer, Integer>(tabletFunctions);
	}

	public final synchronized TreeMap<Integer, Integer> getTabletOverflowFunctions() {
		return new TreeMap<Integer, Integer>(tabletOverflowFunctions);
	}

	
	/**
	 * Updates the voice menu and overflow functions for the current call.
	 * @param currentCall
	 * @param hasBackgroundCalls
	 */
	public final synchronized void updateVoiceFunctions(Call currentCall,
			boolean hasBackgroundCalls) {

		// Copy of the current functions, adjusted below for the current call
		TreeMap<Integer, Integer> addFunctions = new TreeMap<Integer, Integer>(
				getVoiceFunctions());
		// Iterate through all of the possible functions
		TreeMap<Integer, Integer> allFunctions = new TreeMap<Integer, Integer>(
				getVoiceFunctions());

		// allFunctions is iterated while addFunctions is edited, so no map is modified under its
		// own iteration. Because addFunctions starts as a full copy, setting add only keeps an
		// entry. Only remove changes the result, and ids with no case or an empty case are kept. A
		// null call leaves the previous menu and overflow maps as they were.
		if (currentCall != null) {

			// In a conference, 3 stays only if the controller can add video, 5 only without
			// background calls, and 6 only with background calls on a non-FAC call. Ids 7, 9 and
			// 10 are always dropped and 8 is always kept.
			if (currentCall.isConference()) {

				// Iterate through every function
				for (Entry<Integer, Integer> entry : allFunctions.entrySet()) {
					boolean add = false;
					boolean remove = false;

					int val = entry.getValue().intValue();

					// Determining which functions to add or remove for an active call, based on the current functions
					switch (val) {
					case 0:
						break;

					case 1:
						break;

					case 2:
						break;

					case 3:
						if (!CallController.getInstance().canAddVideo()) {
							remove = true;
						} else {
							add = true;
						}
						break;

					case 4:
						break;

					case 5: {
						if (hasBackgroundCalls) {
							remove = true;
						} else {
							add = true;
						}
						break;
					}

					case 6: {
						// If there is a bg call, add this entry
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 7:
						remove = true;
						break;

					case 8:
						add = true;
						break;

					case 9:
						remove = true;
						break;

					case 10:
						remove = true;
						break;

					case 11:
						add = true;
						break;
					}

					// Do the removals and additions of all of the entries
					if (add) {
						addFunctions.put(entry.getKey(), entry.getValue());
					}

					if (remove) {
						addFunctions.remove(entry.getKey());
					}
				}
			} else {
				// Read on every update; it gates case 9 together with the absence of a pending
				// transfer.
				boolean transferEnabled = CallController.getInstance()
						.getUCConfiguration().isTransferEnabled();

				for (Entry<Integer, Integer> entry : allFunctions.entrySet()) {
					boolean add = false;
					boolean remove = false;

					int val = entry.getValue().intValue();

					switch (val) {

					case 0:
						break;

					case 1:
						break;

					case 2:
						break;

					case 3:
						if (CallController.getInstance().canAddVideo()) {
							add = true;
						} else {
							remove = true;
						}
						break;

					case 4:
						break;

					case 5: {
						// Unlike the conference branch, 5 is also dropped for a
						// transfer-talk-first call.
						if (!currentCall.isTransferTalkFirst()
								&& !hasBackgroundCalls) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 6: {
						// If there is a bg call, add this entry
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 7: {
						// 7 needs conference enabled, a non-FAC call, and either multiple calls or
						// a pending transfer; any other combination removes it.
						if (CallController.getInstance().getUCConfiguration()
								.isConferenceEnabled() && !currentCall.isFAC()) {
							if (CallController.getInstance()
									.getSipCallManager().hasMultipleCalls()) {
								add = true;
							}
							else if (CallController.getInstance()
									.getSipCallManager().hasPendingTransfer()) {
								add = true;
							} else {
								remove = true;
							}
						} else {
							remove = true;
						}
						break;
					}

					case 8:
						remove = true;
						break;

					case 9: {
						if (transferEnabled
								&& !CallController.getInstance()
										.getSipCallManager().hasPendingTransfer()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 10:
						// 10 needs all three conditions: not transfer-talk-first, conference
						// enabled, and no background calls.
						if (!currentCall.isTransferTalkFirst()
								&& CallController.getInstance()
										.getUCConfiguration().isConferenceEnabled()
								&& !hasBackgroundCalls) {
							add = true;
						} else {
							remove = true;
						}
						break;

					case 11:
						remove = true;
						break;
					}

					if (add) {
						addFunctions.put(entry.getKey(), entry.getValue());
					}

					if (remove) {
						addFunctions.remove(entry.getKey());
					}
				}
			}

			// Both maps are cleared before refilling, so entries from the previous call never
			// carry over.
			voiceMenuFunctions.clear();
			voiceOverflowFunctions.clear();

			// Up to 6 functions go to the menu, the rest to the overflow
			if (addFunctions.size() <= 6) {
				voiceMenuFunctions = addFunctions;
			} else {
				for (Entry<Integer, Integer> entry : addFunctions.entrySet()) {
					if (voiceMenuFunctions.size() < 6) {
						voiceMenuFunctions.put(entry.getKey(), entry.getValue());
					} else {
						voiceOverflowFunctions.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}

	/**
	 * Updates the video menu and overflow functions for the current call.
	 */
	public final synchronized void updateVideoFunctions(Call currentCall,
			boolean hasBackgroundCalls) {

		// Copy of the current functions, adjusted below for the current call
		TreeMap<Integer, Integer> addFunctions = new TreeMap<Integer, Integer>(
				getFilteredFunctions());
		// Iterate through all of the possible functions
		TreeMap<Integer, Integer> allFunctions = new TreeMap<Integer, Integer>(
				getFilteredFunctions());

		// When the call is not video, neither switch runs and every filtered id passes to the menu
		// split unchanged, chat included. A null call leaves the video maps as they were.
		if (currentCall != null) {

			if (currentCall.isVideo()) {

				if (currentCall.isConference()) {

					// Iterate through every function
					for (Entry<Integer, Integer> entry : allFunctions
							.entrySet()) {
						boolean add = false;
						boolean remove = false;

						int val = entry.getValue().intValue();

						// Determining which functions to add or remove for an active call, based on the current functions
						switch (val) {

						case 3:
							remove = true;
							break;

						case 5: {
							if (hasBackgroundCalls) {
								remove = true;
							} else {
								add = true;
							}
							break;
						}

						case 6: {
							// If there is a bg call, add this entry
							if (hasBackgroundCalls && !currentCall.isFAC()) {
								add = true;
							} else {
								remove = true;
							}
							break;
						}

						case 7:
							remove = true;
							break;

						case 8:
							add = true;
							break;

						case 9:
							remove = true;
							break;

						case 10:
							remove = true;
							break;

						case 11:
							add = true;
							break;

						// Chat is kept only when the device is not a tablet and the controller
						// reports the chat function.
						case 18: // Chat (phones only)
							if (CallController.getInstance().isTablet()
									|| !CallController.getInstance()
											.hasFunctionChat()) {
								remove = true;
							} else {
								add = true;
							}
							break;

						default:
							break;
						}

						// Do the removals and additions of all of the entries
						if (add) {
							addFunctions.put(entry.getKey(), entry.getValue());
						}

						if (remove) {
							addFunctions.remove(entry.getKey());
						}
					}
				} else {
					boolean transferEnabled = CallController.getInstance()
							.getUCConfiguration().isTransferEnabled();

					for (Entry<Integer, Integer> entry : allFunctions
							.entrySet()) {
						boolean add = false;
						boolean remove = false;

						int val = entry.getValue().intValue();

						switch (val) {

						case 5: {
							// Here 5 depends only on transfer-talk-first; background calls do not
							// remove it, unlike in the voice path.
							if (currentCall.isTransferTalkFirst()) {
								remove = true;
							} else {
								add = true;
							}
							break;
						}

						case 6: {
							// If there is a bg call, add this entry
							if (hasBackgroundCalls && !currentCall.isFAC()) {
								add = true;
							} else {
								remove = true;
							}
							break;
						}

						case 7: {
							if (CallController.getInstance()
									.getUCConfiguration().isConferenceEnabled()
									&& !currentCall.isFAC()) {
								if (!currentCall.isConference()) {
									if (CallController.getInstance()
											.getSipCallManager().hasMultipleCalls()) {
										add = true;
									}
									else if (CallController.getInstance()
											.getSipCallManager().hasPendingTransfer()) {
										add = true;
									} else {
										remove = true;
									}
								} else {
									remove = true;
								}
							} else {
								remove = true;
							}
							break;
						}

						case 8:
							remove = true;
							break;

						case 9: {
							if (transferEnabled
									&& !CallController.getInstance()
											.getSipCallManager().hasPendingTransfer()) {
								add = true;
							} else {
								remove = true;
							}
							break;
						}

						case 10: {
							// Besides the conditions used for 10 in the voice path, this also
							// requires UVS audio to be off or UVS video to be on.
							if (!currentCall.isTransferTalkFirst()
									&& CallController.getInstance()
											.getUCConfiguration().isConferenceEnabled()
									&& !hasBackgroundCalls
									&& (!CallController.getInstance()
											.isUvsAudioEnabled() || CallController
											.getInstance().isUvsVideoEnabled())) {
								add = true;
							} else {
								remove = true;
							}
							break;
						}

						case 11:
							remove = true;
							break;

						case 12:
							// 12 follows only whether video is enabled.
							if (CallController.getInstance().isVideoEnabled()) {
								add = true;
							} else {
								remove = true;
							}
							break;

						case 18: // Chat (phones only)
							if (CallController.getInstance().isTablet()
									|| !CallController.getInstance()
											.hasFunctionChat()) {
								remove = true;
							} else {
								add = true;
							}
							break;

						}

						if (add) {
							addFunctions.put(entry.getKey(), entry.getValue());
						}

						if (remove) {
							addFunctions.remove(entry.getKey());
						}
					}
				}
			}

			// Populate menus from list generated above

			videoMenuFunctions.clear();
			videoOverflowFunctions.clear();

			// Up to 5 functions go to the menu until function 13 is in it, the rest to the overflow
			for (Entry<Integer, Integer> entry : addFunctions.entrySet()) {

				// Worked case with both flags and the default map. If chat stays, keys 0 to 4 put
				// 18, 1, 0, 2 and 13 in the menu. If chat is removed, keys 1 to 4 put 1, 0, 2 and
				// 13 there instead. In both cases, once 13 is in the menu, 6 and every later
				// survivor go to the overflow.
				if (!videoMenuFunctions.containsValue(13)) {
					if (videoMenuFunctions.size() < 5) {
						videoMenuFunctions.put(entry.getKey(), entry.getValue());
					}
				} else {
					videoOverflowFunctions.put(entry.getKey(),
							entry.getValue());
				}
			}
		}
	}

	/**
	 * Updates the tablet call control menu and overflow functions for the current call.
	 */
	public final synchronized void updateTabletFunctions(Call currentCall,
			boolean hasBackgroundCalls) {

		// Copy of the current functions, adjusted below for the current call
		TreeMap<Integer, Integer> addFunctions = new TreeMap<Integer, Integer>(
				getTabletFunctions());

		// Iterate through all of the possible functions
		TreeMap<Integer, Integer> allFunctions = new TreeMap<Integer, Integer>(
				getTabletFunctions());

		// Works like the voice update but on tabletFunctions, with its own rules for 3 and 12 and
		// a four-entry menu. A null call leaves the tablet maps unchanged.
		if (currentCall != null) {

			if (currentCall.isConference()) {

				// Iterate through every function
				for (Entry<Integer, Integer> entry : allFunctions.entrySet()) {
					boolean add = false;
					boolean remove = false;

					int val = entry.getValue().intValue();

					// Determining which functions to add or remove for an active call, based on the current functions
					switch (val) {
					case 0:
						break;

					case 1:
						break;

					case 2:
						break;

					case 3:
						// 3 stays only for an audio call and 12 only for a video call, both with
						// video enabled, so at most one of the two survives. The non-conference
						// branch applies the same split.
						if (CallController.getInstance().isVideoEnabled()
								&& !currentCall.isVideo()) {
							add = true;
						} else {
							remove = true;
						}
						break;

					case 4:
						break;

					case 5: {
						if (hasBackgroundCalls) {
							remove = true;
						} else {
							add = true;
						}
						break;
					}

					case 6: {
						// If there is a bg call, add this entry
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 7:
						remove = true;
						break;

					case 8:
						add = true;
						break;

					case 9:
						remove = true;
						break;

					case 10:
						remove = true;
						break;

					case 11:
						add = true;
						break;

					case 12:
						if (CallController.getInstance().isVideoEnabled()
								&& currentCall.isVideo()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					// Do the removals and additions of all of the entries
					if (add) {
						addFunctions.put(entry.getKey(), entry.getValue());
					}

					if (remove) {
						addFunctions.remove(entry.getKey());
					}
				}
			} else {
				boolean transferEnabled = CallController.getInstance()
						.getUCConfiguration().isTransferEnabled();

				for (Entry<Integer, Integer> entry : allFunctions.entrySet()) {
					boolean add = false;
					boolean remove = false;

					int val = entry.getValue().intValue();

					switch (val) {

					case 0:
						break;

					case 1:
						break;

					case 2:
						break;

					case 3:

						String roomNumber = CallController.getInstance()
								.getMyRoomInfoData().getRoomNumber();
						// Dont allow video calls to my room when video support is
						// disabled
						if (CallController.getInstance().isVideoEnabled()
								&& !currentCall.isVideo()
								&& (!currentCall.isOutgoing()
										|| !(currentCall
												.getOriginalDialedNumber()
												.equals(roomNumber)) || CallController
											.getInstance().isUvsVideoEnabled())) {
							add = true;
						} else {
							remove = true;
						}
						break;

					case 4:
						break;

					case 5: {
						if (!currentCall.isTransferTalkFirst()
								&& !hasBackgroundCalls) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 6: {
						// If there is a bg call, add this entry
						if (hasBackgroundCalls && !currentCall.isFAC()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 7: {
						if (CallController.getInstance().getUCConfiguration()
								.isConferenceEnabled() && !currentCall.isFAC()) {
							if (CallController.getInstance()
									.getSipCallManager().hasMultipleCalls()) {
								add = true;
							}
							else if (CallController.getInstance()
									.getSipCallManager().hasPendingTransfer()) {
								add = true;
							} else {
								remove = true;
							}
						} else {
							remove = true;
						}
						break;
					}

					case 8:
						remove = true;
						break;

					case 9: {
						if (transferEnabled
								&& !CallController.getInstance()
										.getSipCallManager().hasPendingTransfer()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					case 10:
						// Same four conditions as for 10 on a non-conference call in
						// updateVideoFunctions.
						if (!currentCall.isTransferTalkFirst()
								&& CallController.getInstance()
										.getUCConfiguration().isConferenceEnabled()
								&& !hasBackgroundCalls
								&& (!CallController.getInstance()
										.isUvsAudioEnabled() || CallController
										.getInstance().isUvsVideoEnabled())) {
							add = true;
						} else {
							remove = true;
						}
						break;

					case 11:
						remove = true;
						break;

					case 12:
						if (CallController.getInstance().isVideoEnabled()
								&& currentCall.isVideo()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					}

					if (add) {
						addFunctions.put(entry.getKey(), entry.getValue());
					}

					if (remove) {
						addFunctions.remove(entry.getKey());
					}
				}
			}

			tabletMenuFunctions.clear();
			tabletOverflowFunctions.clear();

			// Up to 4 functions go to the menu, the rest to the overflow
			for (Entry<Integer, Integer> entry : addFunctions.entrySet()) {
				// With both flags, tabletFunctions keys 0 to 3 hold 1, 0, 2 and 3. On an audio
				// call where 3 survives, the menu gets those four and the surviving 4, 6, 5 and
				// later ids go to the overflow. On a video call, 3 is dropped and 12 at key 4
				// takes the fourth menu place.
				if (tabletMenuFunctions.size() < 4) {
					tabletMenuFunctions.put(entry.getKey(), entry.getValue());
				} else {
					tabletOverflowFunctions.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}
}
