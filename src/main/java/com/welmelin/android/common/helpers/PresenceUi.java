/*
 * Turns an integer presence code into a colored icon, a display string and an accessibility
 * description, and applies them to a TextView for an XmppContact. Both applyPresence overloads go
 * through applyPresenceInternal. It checks, in order, whether the contact is null, whether the
 * application is disconnected, and whether the contact is pending or subscribed, and only then
 * falls back to the switches on the code. Icons are a tinted glyph layered over a background; size
 * 1 selects medium resources and any other size selects large ones. mapPresenceType produces the
 * codes from Smack presence data, and resolveResId looks up resource ids from "@type/name"
 * strings.
 */
package com.welmelin.android.common.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.util.ContactUtils;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

/**
 * Holds only static helpers and keeps no state of its own; each lookup gets its Context from
 * ClientCommonApplication.getInstance().
 */
public final class PresenceUi {

    /**
     * Returns the color resource id, not a resolved color value, so a caller wanting the color int
     * still has to resolve it, e.g. through ContextCompat.getColor.
     */
    public static int getPrimaryIconColor() {
        return R.color.PrimaryIcon;
    }

    /**
     * Picks glyph and tint per presence code. The away codes get orange, the busy and
     * do-not-disturb codes red, and the available codes green. -75 and every unlisted code,
     * including -500 and -1000, get the gray offline glyph. For example, code 60 with size 1 gives
     * presence_busy_medium tinted SymbolicRed over presence_background_medium.
     */
    public static Drawable getPresenceDrawable(int presenceType, int presenceSize) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        int presenceDrawableId;
        int presenceColorId;
        switch (presenceType) {
            // -100 and -30 share the away glyph; only the text helpers tell them apart.
            case -100:
            case -30:
                if (1 == presenceSize) {
                    presenceDrawableId = R.drawable.presence_away_medium;
                } else {
                    presenceDrawableId = R.drawable.presence_away_large;
                }
                presenceColorId = R.color.SymbolicOrange;
                break;
            case -75:
                presenceDrawableId = getOfflineDrawable(presenceSize);
                presenceColorId = R.color.SymbolicGray;
                break;
            // -20 is grouped with busy here and in getPresenceText, but getTextForList gives it no
            // text.
            case -20:
            case 58:
            case 60:
            case 78:
            case 80:
            case 98:
            case 100:
            case 108:
            case 110:
                if (1 == presenceSize) {
                    presenceDrawableId = R.drawable.presence_busy_medium;
                } else {
                    presenceDrawableId = R.drawable.presence_busy_large;
                }
                presenceColorId = R.color.SymbolicRed;
                break;
            // -10, -5 and 0 share the green available glyph; the text helpers single out -10 with
            // the mobile string.
            case -10:
            case -5:
            case 0:
                if (1 == presenceSize) {
                    presenceDrawableId = R.drawable.presence_available_medium;
                } else {
                    presenceDrawableId = R.drawable.presence_available_large;
                }
                presenceColorId = R.color.SymbolicGreen;
                break;
            default:
                presenceDrawableId = getOfflineDrawable(presenceSize);
                presenceColorId = R.color.SymbolicGray;
                break;
        }
        // The application instance serves as the Context for loading the drawables and colors.
        return buildPresenceDrawable(app, presenceDrawableId, presenceColorId, getBackgroundDrawable(presenceSize));
    }

    /**
     * Stacks the background under the tinted glyph in a LayerDrawable. Layer 0 is drawn first, so
     * the glyph sits on top. Only the glyph is tinted; the background is wrapped but keeps its own
     * colors.
     */
    private static Drawable buildPresenceDrawable(Context ctx, int presenceDrawableId, int presenceColorId, int backgroundDrawableId) {
        Drawable presenceDrawable = ContextCompat.getDrawable(ctx, presenceDrawableId);
        Drawable presenceBackground = DrawableCompat.wrap(ContextCompat.getDrawable(ctx, backgroundDrawableId));

        // Before Lollipop the color is set as a SRC_ATOP color filter on the drawable itself; from
        // Lollipop on the drawable is wrapped and tinted through DrawableCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            presenceDrawable.setColorFilter(ContextCompat.getColor(ctx, presenceColorId), PorterDuff.Mode.SRC_ATOP);
        } else {
            presenceDrawable = DrawableCompat.wrap(presenceDrawable);
            DrawableCompat.setTint(presenceDrawable, ContextCompat.getColor(ctx, presenceColorId));
        }

        Drawable drawables[] = new Drawable[]{
                presenceBackground,
                presenceDrawable
        };
        return new LayerDrawable(drawables);
    }

    // Size 1 uses the medium icons, any other size the large ones.
    private static int getBackgroundDrawable(int presenceSize) {
        int backgroundDrawableId;
        if (1 == presenceSize) {
            backgroundDrawableId = R.drawable.presence_background_medium;
        } else {
            backgroundDrawableId = R.drawable.presence_background_large;
        }
        return backgroundDrawableId;
    }

    /**
     * Used for -75, for the default case of getPresenceDrawable and for the disconnected state in
     * getDrawable.
     */
    private static int getOfflineDrawable(int presenceSize) {
        final int presenceDrawableId;
        if (1 == presenceSize) {
            presenceDrawableId = R.drawable.presence_offline_medium;
        } else {
            presenceDrawableId = R.drawable.presence_offline_large;
        }
        return presenceDrawableId;
    }

    /**
     * Maps a code to its display string without looking at connection or subscription state, and
     * falls back to the offline string for unlisted codes. Unlike the icon switch, it separates
     * -100 from -30, -10 from 0, and the busy variants: 78 and 80 give
     * presence_state_busy_in_call, while 98 and 100 give plain presence_state_busy.
     */
    public static String getPresenceText(Context context, int presenceType) {
        final String presenseString;

        switch (presenceType) {
            case -1000:
            case -500:
                presenseString = context.getString(R.string.presence_state_offline);
                break;
            case -100:
                presenseString = context.getString(R.string.presence_state_away_mobile);
                break;
            case -75:
                presenseString = context.getString(R.string.presence_state_offline_in_call);
                break;
            case -30:
                presenseString = context.getString(R.string.presence_state_away);
                break;
            case -5:
            case 0:
                presenseString = context.getString(R.string.presence_state_available);
                break;
            case -10:
                presenseString = context.getString(R.string.presence_state_available_mobile);
                break;
            case 58:
            case 60:
                presenseString = context.getString(R.string.presence_state_busy_meeting);
                break;
            case 78:
            case 80:
                presenseString = context.getString(R.string.presence_state_busy_in_call);
                break;
            case -20:
            case 98:
            case 100:
                presenseString = context.getString(R.string.presence_state_busy);
                break;
            case 108:
            case 110:
                presenseString = context.getString(R.string.presence_state_busy_dnd);
                break;
            default:
                presenseString = context.getString(R.string.presence_state_offline);
                break;
        }

        return presenseString;
    }

    /**
     * Resolves colorResId to a color int with the application Context and hands the tinting to
     * ContactUtils.tintDrawable.
     */
    public static Drawable getTintedDrawable(final int drawableResId, final int colorResId) {
        return ContactUtils.tintDrawable(ClientCommonApplication.getInstance(), drawableResId, ContextCompat.getColor(ClientCommonApplication.getInstance(), colorResId));
    }

    /**
     * mutate() gives this drawable its own state, so the color filter does not carry over to other
     * drawables loaded from the same resource.
     */
    public static Drawable getTintedDrawableMutable(final int drawableResId, final int colorResId) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        Drawable drawable = ContextCompat.getDrawable(app, drawableResId).mutate();
        drawable.setColorFilter(ContextCompat.getColor(app, colorResId), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }


    /**
     * List form: large icon (size 2) on the right and the shortened list text from getTextForList.
     */
    public static boolean applyPresence(final XmppContact contact, final TextView view) {
        return applyPresenceInternal(contact, view, 2, false, true);
    }

    /**
     * The caller chooses icon size and side, and the full status text from getText is used.
     */
    public static boolean applyPresence(final XmppContact contact, final TextView view, final int presenceSize, final boolean presenceOnLeft) {
        return applyPresenceInternal(contact, view, presenceSize, presenceOnLeft, false);
    }

    /**
     * Returns whether an icon was shown. Description, text and icon are worked out separately, but
     * all three test the same states in the same order: null contact, disconnected, pending,
     * subscribed. A subscribed contact that the XmppContactManager no longer finds by JID still
     * gets text and a description but no icon, so the view is hidden and false is returned.
     */
    private static boolean applyPresenceInternal(final XmppContact contact, final TextView view, final int presenceSize, final boolean presenceOnLeft, final boolean forList) {

        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        final String description;
        if (contact != null) {
            // Being disconnected overrides the contact's own presence code, so every contact reads
            // as offline.
            if (!application.isConnected()) {
                description = application.getString(R.string.accessibility_presence_state_offline);
            } else if (contact.isPending()) {
                description = application.getString(R.string.accessibility_presence_state_pending);
            } else if (contact.isSubscribed()) {
                switch (contact.getPresence()) {
                    case -1000:
                    case -500:
                        description = application.getString(R.string.accessibility_presence_state_offline);
                        break;
                    case -100:
                        description = application.getString(R.string.accessibility_presence_state_away_mobile);
                        break;
                    case -75:
                        description = application.getString(R.string.accessibility_presence_state_offline_in_call);
                        break;
                    case -30:
                        description = application.getString(R.string.accessibility_presence_state_away);
                        break;
                    case -5:
                    case 0:
                        description = application.getString(R.string.accessibility_presence_state_available);
                        break;
                    case -10:
                        description = application.getString(R.string.accessibility_presence_state_available_mobile);
                        break;
                    case 58:
                    case 60:
                        description = application.getString(R.string.accessibility_presence_state_busy_meeting);
                        break;
                    case 78:
                    case 80:
                        description = application.getString(R.string.accessibility_presence_state_busy_in_call);
                        break;
                    case -20:
                    case 98:
                    case 100:
                        description = application.getString(R.string.accessibility_presence_state_busy);
                        break;
                    case 108:
                    case 110:
                        description = application.getString(R.string.accessibility_presence_state_busy_dnd);
                        break;
                    default:
                        description = application.getString(R.string.accessibility_presence_state_offline);
                        break;
                }
            } else {
                // An unsubscribed contact gets an empty description, which matches the empty text
                // and missing icon it also gets.
                description = "";
            }
        } else {
            description = "";
        }
        view.setContentDescription(description);

        final String text;
        if (forList) {
            text = getTextForList(contact);
        } else {
            text = getText(contact);
        }
        view.setText(text);

        final Drawable presenceDrawable = getDrawable(contact, presenceSize);

        final boolean show;
        if (presenceDrawable == null) {
            // INVISIBLE rather than GONE keeps the view's space in the layout.
            view.setVisibility(View.INVISIBLE);
            show = false;
        } else {
            view.setVisibility(View.VISIBLE);

            // Only one side receives the drawable and the other three slots are set to null;
            // intrinsic bounds size it from the layered resources.
            if (presenceOnLeft) {
                view.setCompoundDrawablesWithIntrinsicBounds(presenceDrawable, null, null, null);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, presenceDrawable, null);
            }

            show = true;
        }

        return show;
    }

    /**
     * Full text: empty for a null contact, offline when disconnected, the pending string for a
     * pending contact, the code's string through getPresenceText for a subscribed one, and empty
     * otherwise.
     */
    private static String getText(final XmppContact contact) {
        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        final String text;
        if (contact == null) {
            text = "";
        } else if (!application.isConnected()) {
            text = application.getString(R.string.presence_state_offline);
        } else if (contact.isPending()) {
            text = application.getString(R.string.presence_state_pending);
        } else if (contact.isSubscribed()) {
            text = getPresenceText(application, contact.getPresence());
        } else {
            text = "";
        }

        return text;
    }

    /**
     * Shorter list text. All four state checks must pass, and then only the qualified states get
     * words: away mobile, offline in call, available mobile, meeting, in call and do not disturb.
     * Plain offline, away, available and busy codes, and unlisted ones, leave the text empty; for
     * example, -30 gives an empty string here but the away string in getText.
     */
    private static String getTextForList(final XmppContact contact) {
        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        final String text;

        if (contact != null && application.isConnected() && !contact.isPending() && contact.isSubscribed()) {
            switch (contact.getPresence()) {
                case -1000:
                case -500:
                    text = "";
                    break;
                case -100:
                    text = application.getString(R.string.presence_state_away_mobile);
                    break;
                case -75:
                    text = application.getString(R.string.presence_state_offline_in_call);
                    break;
                case -30:
                    text = "";
                    break;
                case -20:
                case -5:
                case 0:
                    text = "";
                    break;
                case -10:
                    text = application.getString(R.string.presence_state_available_mobile);
                    break;
                case 58:
                case 60:
                    text = application.getString(R.string.presence_state_busy_meeting);
                    break;
                case 78:
                case 80:
                    text = application.getString(R.string.presence_state_busy_in_call);
                    break;
                case 98:
                case 100:
                    text = "";
                    break;
                case 108:
                case 110:
                    text = application.getString(R.string.presence_state_busy_dnd);
                    break;
                default:
                    text = "";
                    break;
            }
        } else {
            text = "";
        }

        return text;
    }

    /**
     * Returns null for a null or unsubscribed contact, which makes applyPresenceInternal hide the
     * view. The disconnected and pending states get gray glyphs built here. Only subscribed
     * contacts that the contact manager still holds by JID go through the presence-code switch.
     */
    private static Drawable getDrawable(final XmppContact contact, final int presenceSize) {
        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        final Drawable presenceDrawable;
        if (contact == null) {
            presenceDrawable = null;
        } else if (!application.isConnected()) {
            presenceDrawable = buildPresenceDrawable(application, getOfflineDrawable(presenceSize), R.color.SymbolicGray, getBackgroundDrawable(presenceSize));
        } else if (contact.isPending()) {
            presenceDrawable = buildPresenceDrawable(application, 1 == presenceSize ? R.drawable.presence_pending_medium : R.drawable.presence_pending_large, R.color.SymbolicGray, getBackgroundDrawable(presenceSize));
        } else if (contact.isSubscribed() && application.getXmppContactManager().getContact(contact.getJid()) != null) {
            presenceDrawable = PresenceUi.getPresenceDrawable(contact.getPresence(), presenceSize);
        } else {
            presenceDrawable = null;
        }

        return presenceDrawable;
    }

    public static int resolveResId(final Context ctx, final String resourceName) {
        int result = 0;
        if (resourceName != null && resourceName.length() > 1) {
            if (resourceName.length() > 0 && resourceName.charAt(0) == '@') {
                String[] parts = resourceName.substring(1).split("/");
                if (parts.length == 2) {
                    Resources res = ctx.getResources();
                    String thePackage = ctx.getPackageName();
                    int resid = res.getIdentifier(parts[1], parts[0], thePackage);
                    if (resid == 0) {
                        result = 0;
                    } else {
                        result = resid;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Array of presence allowed priorities.
     */
    private static final int[] knownPriorities = {
            110,
            108,
            100,
            98,
            80,
            78,
            60,
            58,
            0,
            -10,
            -20,
            -30,
            -75,
            -100,
            -500
    };

    /**
     * Maps Smack's presence priority, type and mode to a presence priority.
     * @param priority - presence priority on smack terminology
     * @param type  -  presence state on smack terminology
     * @param mode - presence mode on smack terminology
     * @return the priority if it is a known one, otherwise a priority derived from type and mode
     */
    public static int mapPresenceType(final int priority, final String type, final int mode) {
        // Linear search of knownPriorities. That list holds -500 but neither -1000 nor -5, so
        // those priorities take the derived branch; for example, priority -5 with type "available"
        // and a mode other than away, xa or dnd gives 0.
        boolean found = false;
        int result;

        //we want to check if this priority is in the allowed list or not
        for (int i = 0; i < knownPriorities.length; i++) {
            if (priority == knownPriorities[i]) {
                found = true;
                break;
            }
        }

        /**
         * if this priority is allowed we just return as it is
         * if this priority is not allowed we use the state and the mode
         * to return an available, away, busy or offline priority
         */
        if (found) {
            result = priority;
        } else {
            // An empty or "unavailable" type gives -1000 whatever the mode. Otherwise away and xa
            // give -30, dnd gives 100 and any other mode gives 0. Because mode is compared with
            // the ordinal of Smack's Presence.Mode constants, it is expected to be such an
            // ordinal; for example, priority 5, type "available" and the dnd ordinal give 100.
            if (TextUtils.isEmpty(type) || type.equals("unavailable")) {
                result = -1000;
            } else if (mode == Presence.Mode.away.ordinal() || mode == Presence.Mode.xa.ordinal()) {
                result = -30;
            } else if (mode == Presence.Mode.dnd.ordinal()) {
                result = 100;
            } else {
                result = 0;
            }
        }
        return result;
    }

}
