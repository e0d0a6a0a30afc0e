package com.belrito.android.common.invite;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UcConfiguration;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps track of the various function the user is allowed to do, and functions which can be done during a call.
 */
public class XsiCallFunctionManager implements CallFunctionProvider {
    private static XsiCallFunctionManager instance;

    private static final String TAG = Logger.getTag(XsiCallFunctionManager.class);

    // functions available for user
    private ArrayList<Integer> activeFunctions = new ArrayList<Integer>();
    /**
     * Position to function id. The TreeMap keeps iteration in ascending position order.
     */
    private TreeMap<Integer, Integer> allFunctions = new TreeMap<Integer, Integer>();
    /**
     * The entries of allFunctions whose id is active, under the same positions.
     */
    private TreeMap<Integer, Integer> availableFunctions = new TreeMap<Integer, Integer>();

    /**
     * Instantiate a new CallFunctionManager.
     */
    private XsiCallFunctionManager() {
        Logger.debug(TAG, "CallFunctionManager()#");
        // position -> function id
        allFunctions.put(0, 1);
        allFunctions.put(1, 6);
        allFunctions.put(2, 7);
        allFunctions.put(3, 10);
        allFunctions.put(4, 9);
        allFunctions.put(5, 8);
        // The configuration must exist when the first instance is created, because
        // updateFromConfig dereferences it.
        this.updateFromConfig();
        this.rebuildAvailable();
    }

    private void updateFromConfig() {
        // Outside a call, function 1 is always active. 10 and 9 depend on the configuration.
        activeFunctions.clear();
        activeFunctions.add(1);
        UcConfiguration ucConfig = CallController.getInstance().getUCConfiguration();
        if (ucConfig.isPremiumFunctionsEnabled()) {
            activeFunctions.add(10);
        }
        if (ucConfig.isVoiceFunctionsEnabled()) {
            activeFunctions.add(9);
        }
    }

    /**
     * Instantiate a new {@link XsiCallFunctionManager} instance, if it doesn't already exist.
     *
     * @return a {@link XsiCallFunctionManager} object
     */
    public static XsiCallFunctionManager getInstance() {
        if (null == instance) {
            instance = new XsiCallFunctionManager();
        }

        return instance;
    }

    /**
     * Updates the object state on a call update.
     *
     * @param isInConf if there is a conference active
     * @param hasHeldCall if there is a secondary active call
     * @param sessionHasFunctions if this call object has call control
     */
    public final void updateForCall(final boolean isInConf, final boolean hasHeldCall, final boolean sessionHasFunctions) {
        activeFunctions.clear();

        UcConfiguration ucConfig = CallController.getInstance().getUCConfiguration();
        // A conference takes precedence over a held call. Function 8 is always active in a
        // conference.
        if (isInConf) {
            if (sessionHasFunctions) {
                activeFunctions.add(1);
            }
            if (hasHeldCall && ucConfig.isVoiceFunctionsEnabled()) {
                activeFunctions.add(9);
            }
            activeFunctions.add(8);
        } else if (hasHeldCall) {
            if (sessionHasFunctions) {
                activeFunctions.add(1);
                activeFunctions.add(6);
            }
            if (ucConfig.isPremiumFunctionsEnabled()) {
                activeFunctions.add(7);
            }
            if (ucConfig.isVoiceFunctionsEnabled()) {
                activeFunctions.add(9);
            }
        } else {
            // No conference and no held call give the same set as outside a call.
            this.updateFromConfig();
        }

        // Must run after every change to activeFunctions, or getAvailableFunctions returns a stale
        // set.
        this.rebuildAvailable();
    }

    /**
     * Rebuilds the available functions based on what we have enabled.
     */
    private void rebuildAvailable() {
        availableFunctions.clear();

        for (final Map.Entry<Integer, Integer> function : allFunctions.entrySet()) {
            if (activeFunctions.contains(function.getValue())) {
                availableFunctions.put(function.getKey(), function.getValue());
            }
        }
    }

    @Override
    public final TreeMap<Integer, Integer> getAllFunctions() {
        // Returns the stored maps themselves. availableFunctions is cleared and refilled on each
        // update, so a caller holding it sees those changes.
        return allFunctions;
    }

    @Override
    public final TreeMap<Integer, Integer> getAvailableFunctions() {
        return availableFunctions;
    }
}
