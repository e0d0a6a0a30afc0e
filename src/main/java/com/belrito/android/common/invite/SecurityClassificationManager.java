package com.belrito.android.common.invite;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.xsilibrary.core.SecurityData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Manager for security classification.
 *
 */
public class SecurityClassificationManager {

    private static final String TAG = Logger.getTag(SecurityClassificationManager.class);

    private SecurityData securityData;
    /**
     * Never null. It stays empty until levels or an override are applied.
     */
    private String currentLevel = "";

    private SecurityClassificationListener listener = null;
    // true only once security classification levels have been received
    private boolean levelsAvailable = false;

    /**
     * Assign a listener for security classification events.
     *
     * @param listener A listener object
     */
    public final void setListener(final SecurityClassificationListener listener) {
        this.listener = listener;
    }

    /**
     * Clear the listener.
     */
    public final void clearListener() {
        this.listener = null;
    }

    /**
     * Check if Security Classification is enabled.
     *
     * @return True if Security Classification is enabled
     */
    public final boolean isSecurityEnabled() {
        UcConfiguration ucConfig = CallController.getInstance().getUCConfiguration();
        return ucConfig != null && ucConfig.isSecurityClassificationSupported() && levelsAvailable;
    }

    /**
     * Apply the list of available levels and update the current level accordingly.
     *
     * @param levels An array of possible levels
     * @param overrideLevel the current active level if it has been overridden, or empty if not overridden
     */
    public final void applyLevels(final String[] levels, final String overrideLevel) {
        SecurityData newSecurityData = new SecurityData();
        // The levels array must not be null. It is copied into a modifiable list.
        newSecurityData.setLevels(new ArrayList<String>(Arrays.asList(levels)));
        newSecurityData.setOverrideLevel(overrideLevel);
        // Also recomputes currentLevel: the override if it is not empty, otherwise the lowest
        // level. For example, levels [A, B, C] with an empty override give A.
        setSecurityData(newSecurityData);
        // securityData was just set to a new object, so only an empty list makes this false.
        levelsAvailable = (securityData != null && !securityData.getLevels().isEmpty());

        if (this.listener != null) {
            if (levelsAvailable) {
                listener.onLevelsAvailable();
            } else {
                // An empty levels array is reported the same way as clearLevels.
                listener.onLevelsCleared();
            }
        }
    }

    /**
     * Clear the list of available levels.
     */
    public final void clearLevels() {
        // With no levels, currentLevel becomes the empty string.
        setSecurityData(new SecurityData());
        levelsAvailable = false;
        if (listener != null) {
            listener.onLevelsCleared();
        }
    }

    /**
     * Notify the listeners that the SCV levels need to be requested again.
     */
    public final void notifyRefresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Notify the listeners that the security level has changed.
     *
     * @param newSecurityClassificationLevel the new security classification level
     */
    public final void notifyLevelChanged(final String newSecurityClassificationLevel) {
        if (listener != null) {
            listener.onLevelChanged(newSecurityClassificationLevel);
        }
    }

    /**
     * Return the lowest possible level.
     *
     * @return The lowest possible level, or an empty string if no levels are assigned
     */
    public final String getLowestLevel() {
        String retValue = "";

        if (securityData != null && !securityData.getLevels().isEmpty()) {
            // Levels are taken as ordered lowest first: index 0 is the lowest and the last entry
            // the highest.
            retValue = securityData.getLevels().get(0);
        }

        return retValue;
    }

    public final ArrayList<String> getLevels() {
        // Null, not an empty list, when there are no levels.
        return (securityData != null && !securityData.getLevels().isEmpty()) ? securityData.getLevels() : null;
    }

    /**
     * Return the highest possible level.
     *
     * @return The highest possible level, or an empty string if no levels are assigned
     */
    public final String getHighestLevel() {
        String retValue = "";

        if (securityData != null && !securityData.getLevels().isEmpty()) {
            retValue = securityData.getLevels().get(securityData.getLevels().size() - 1);
        }

        return retValue;
    }

    /**
     * The currently assigned security level.
     *
     * @return Returns the currently assigned security level
     */
    public final String getCurrentLevel() {
        return this.currentLevel;
    }

    /**
     * Requests a change of the current level on a background thread.
     * 
     * @param newSecurityClassificationLevel new security classification level
     */
    public final void requestLevelChange(final String newSecurityClassificationLevel) {
        // Empty requests, and requests equal to the current level ignoring case, are dropped.
        // currentLevel is not changed here, only by applyLevels or clearLevels.
        if (!TextUtils.isEmpty(newSecurityClassificationLevel) && !currentLevel.equalsIgnoreCase(newSecurityClassificationLevel)) {
            // Each request runs on its own new thread, so two quick requests have no guaranteed
            // order.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    CallController.getInstance().getVoipManager().changeSecurityClassificationLevel(newSecurityClassificationLevel);
                }
            };
            thread.start();
        }
    }

    private void setSecurityData(final SecurityData securityData) {
        this.securityData = securityData;
        // For example, levels [A, B, C] with override B give B.
        this.currentLevel = (this.securityData == null || TextUtils.isEmpty(securityData.getOverrideLevel())) ? getLowestLevel() : securityData.getOverrideLevel();
    }

}
