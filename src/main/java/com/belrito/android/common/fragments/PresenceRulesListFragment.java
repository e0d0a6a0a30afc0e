/*
 * Lists four presence modes (online, away, busy and offline), each shown with its presence icon. A
 * tap hands that row's tag string to the host activity through PresenceSelectionListener.
 * Connection events are listened to from onCreate to onDestroy and presence events from
 * onViewCreated to onDestroyView. Connection success and failure show toasts while the activity is
 * alive.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.listeners.XmppConnectionListener;
import com.belrito.android.groupchat.ConnectionErrorListener;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Toaster;
import com.welmelin.android.common.helpers.PresenceUi;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment for selecting to which presence type apply a rule.
 */
public final class PresenceRulesListFragment extends FocusFragment implements View.OnClickListener,
    XmppConnectionListener, ConnectionErrorListener
{
    /**
     * Listens for presence mode selections.
     */
    public interface PresenceSelectionListener
    {
        /**
         * Called when a presence is selected.
         * 
         * @param mode the presence
         */
        void onPresenceSelected(String mode);
    }

    /**
     * The tag of each row is the mode string passed to onPresenceSelected.
     */
    private TextView            awayText;
    private TextView            busyText;
    private TextView            offlineText;

    private TextView            onlineText;
    private Toolbar             toolbar;
    /**
     * Used only to choose between the tablet and mobile wording of the online label.
     */
    private ClientCommonApplication  application = ClientCommonApplication
                                                                        .getInstance();
    
    private PresenceManager  presenceService = ClientCommonApplication.getInstance()
    .getPresenceManager();

    /**
     * Registers for connection events.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        // Registers for connection events. The listener is removed in onDestroy.
        ClientCommonApplication.getInstance().getConnectionManager().addListener(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the fragment view.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.presence_rules_list_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.configure);
        // Invalidates the activity's options menu and prepares the toolbar menu.
        onReady();
        toolbar.collapseActionView();
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
        
        // Registration that onDestroyView undoes.
        presenceService.addListener(PresenceRulesListFragment.this);

        onlineText = (TextView)view.findViewById(R.id.online);
        onlineText
            .setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getPresenceDrawable(0, 2),
                                                 null, null, null);
        // Tablets get the standard "available" wording, and other devices get the mobile variant.
        if (application.isTablet())
        {
            onlineText.setText(R.string.presence_state_available);
        }
        else
        {
            onlineText.setText(R.string.presence_state_available_mobile);
        }
        onlineText
            .setTag(PresenceRulesActivity.PresenceModes.availableMode);
        onlineText.setOnClickListener(this);

        awayText = (TextView)view.findViewById(R.id.away);
        awayText
            .setCompoundDrawablesWithIntrinsicBounds(PresenceUi
                                                                   .getPresenceDrawable(-30, 2),
                                                 null, null, null);
        awayText.setTag(PresenceRulesActivity.PresenceModes.awayMode);
        awayText.setOnClickListener(this);

        busyText = (TextView)view.findViewById(R.id.busy);
        busyText
            .setCompoundDrawablesWithIntrinsicBounds(PresenceUi.getPresenceDrawable(100, 2),
                                                 null, null, null);
        busyText.setTag(PresenceRulesActivity.PresenceModes.dndMode);
        busyText.setOnClickListener(this);

        offlineText = (TextView)view.findViewById(R.id.offline);
        offlineText
            .setCompoundDrawablesWithIntrinsicBounds(PresenceUi
                                                                   .getPresenceDrawable(-1000, 2),
                                                 null, null, null);
        // The offline row uses the literal string "offline" as its mode instead of a PresenceModes
        // constant.
        offlineText.setTag("offline");
        offlineText.setOnClickListener(this);
    }
    
    @Override
    public final void onResume()
    {
        super.onResume();

        if (toolbar != null)
        {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(),
                                     toolbar.getTitle());
        }
    }

    @Override
    public final void onReady()
    {
        if (getActivity() != null && !isDetached())
            getActivity().supportInvalidateOptionsMenu();

        if (toolbar != null)
            onPrepareOptionsMenu(toolbar.getMenu());
    }

    /**
     * Unregisters from presence events added in onViewCreated.
     */
    @Override
    public final void onDestroyView()
    {
        presenceService.removeListener(PresenceRulesListFragment.this);
        super.onDestroyView();
    }

    /**
     * Unregisters from connection events.
     */
    @Override
    public final void onDestroy()
    {
        ClientCommonApplication.getInstance().getConnectionManager().removeListener(this);

        super.onDestroy();
    }

    /**
     * Passes the selected presence to the activity.
     */
    @Override
    public final void onClick(final View v)
    {
        // The host activity must implement PresenceSelectionListener, otherwise this cast throws
        // ClassCastException. Only the four rows are forwarded.
        if (v.equals(onlineText) || v.equals(awayText) || v.equals(busyText)
            || v.equals(offlineText))
        {
            ((PresenceSelectionListener)getActivity()).onPresenceSelected((String)v.getTag());
        }
    }


    public final void onIdle()
    {
    }


    @Override
    public final void onStatusChanged()
    {
    }

    private boolean isActive()
    {
        return (getActivity() != null && !getActivity().isFinishing());
    }

    private void runOnUiIfActive()
    {
        if (isActive())
        {
            getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                }
            });
        }
    }

    @Override
    public void onXmppReconnecting()
    {
        runOnUiIfActive();
    }

    @Override
    public void onXmppDisconnected()
    {
    }

    public void onSyncComplete()
    {
    }

    public void onAuthenticated()
    {
        
    }

    /**
     * When the activity is alive, shows a failed-to-connect toast on the UI thread.
     */
    @Override
    public void onXmppConnectionFailed()
    {
        runOnUiIfActive();
        if (isActive())
        {
            getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                     Toaster.show(getActivity(),
                                        getString(R.string.xmpp_failed_to_connect));
                }
            });
        }
    }

    /**
     * When the activity is alive, shows a connected toast on the UI thread.
     */
    @Override
    public void onXmppConnected()
    {
        runOnUiIfActive();
        if (isActive())
        {
            getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Toaster.show(getActivity(), getString(R.string.xmpp_connected));
                }
            });
        }
    }
    
    /**
     * Returns null, so no view is named as the default focus.
     */
    @Override
    protected View getDefaultFocusView()
    {
        return null;
    }  
}
