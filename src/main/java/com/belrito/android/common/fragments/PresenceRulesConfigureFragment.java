/*
 * Configures the call rule for one presence mode. The mode comes from the "extra_mode" argument
 * and offers four choices: none, forward to number, forward to voicemail and silent alert.
 * onViewCreated builds the four choice views, with tags that double as rule action strings. It
 * then registers as the XMPP manager's rules listener and calls resetSession, showing a progress
 * layout until onRulesLoaded checks the choice matching this mode. A click sends a one-rule list
 * and hides the form again. onSaveFailed redraws the last loaded rules. Connection callbacks only
 * show toasts while the activity is alive.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.listeners.XmppConnectionListener;
import com.belrito.android.common.view.PresenceRulesAction;
import com.belrito.android.groupchat.ConnectionErrorListener;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.groupchat.PresenceRulesListener;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Toaster;
import com.belrito.xmpp.android.service.PresenceRule;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class PresenceRulesConfigureFragment extends FocusFragment implements View.OnClickListener,
    XmppConnectionListener, PresenceRulesListener, ConnectionErrorListener
{
    /**
     * Each choice view's tag is both the action string sent in a rule and the key onRulesLoaded
     * uses to find the view again with findViewWithTag.
     */
    private PresenceRulesAction       noneAction;
    private PresenceRulesAction       forwardToNumberAction;
    private PresenceRulesAction       forwardToVoicemailAction;
    private PresenceRulesAction       silentAlertAction;
    private Toolbar                    toolbar;
    /**
     * Presence mode from the arguments, null without arguments. It is written into every rule sent
     * and compared case-insensitively with the mode of each loaded rule.
     */
    private String                     mode;
    private int                        presenceType;

    /**
     * Display text for presenceType, used for the toolbar title and the bold part of the info
     * text.
     */
    private String                     presenceLabel;

    private RelativeLayout             progressLayout;
    private LinearLayout               configureLayout;

    private PresenceManager  presenceService = ClientCommonApplication.getInstance()
                                                .getPresenceManager();

    /**
     * Last non-null list passed to onRulesLoaded. onSaveFailed replays it to restore the form.
     */
    private ArrayList<PresenceRule>   presenceRules;

    private TextView                   infoText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Registers for connection events for the fragment's lifetime. The listener is removed in
        // onDestroy.
        ClientCommonApplication.getInstance().getConnectionManager().addListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater
                   .inflate(R.layout.presence_rules_configure_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // This presence listener is removed again in onDestroyView.
        presenceService.addListener(PresenceRulesConfigureFragment.this);

        Bundle arguments = getArguments();

        // Without arguments, mode and presenceLabel stay null, and the toolbar title is set to
        // null.
        if (arguments != null)
        {
            mode = arguments.getString("extra_mode");
            presenceType = arguments.getInt("extra_presence");

            presenceLabel = PresenceUi.getPresenceText(getActivity(), presenceType);
        }

        toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        onReady();
        toolbar.collapseActionView();
        toolbar.setTitle(presenceLabel);
        toolbar
            .setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                }
            });

        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();

        progressLayout = (RelativeLayout)view.findViewById(R.id.progress);
        // The progress layout is shown and the form hidden until onRulesLoaded delivers a non-null
        // list.
        progressLayout.setVisibility(View.VISIBLE);
        
        configureLayout = (LinearLayout)view.findViewById(R.id.presence_configure);
        configureLayout.setVisibility(View.GONE);

        infoText = (TextView)view.findViewById(R.id.configure_presence_info);

        // getActivity() may be null here. In that case the info text keeps its layout default.
        if (activity != null)
        {
            // The label is wrapped in bold tags and rendered through Html.fromHtml.
            String info = activity
                              .getString(R.string.configure_presence_info_2,
                                         "<b>" + presenceLabel + "</b>");

            infoText.setText(Html.fromHtml(info));
        }

        noneAction = (PresenceRulesAction)view.findViewById(R.id.none);
        noneAction.setTitle(R.string.presence_rule_none);
        noneAction.setMode(4);
        // "clear" is the action string sent when the none choice is picked.
        noneAction.setTag("clear");
        noneAction.setOnClickListener(this);

        forwardToNumberAction = (PresenceRulesAction)view
                                                          .findViewById(R.id.forward_to_number);
        forwardToNumberAction.setTitle(R.string.presence_rule_forward_to_number);
        forwardToNumberAction.setMode(0);
        forwardToNumberAction.setTag("forwardtonumber");
        forwardToNumberAction.setOnClickListener(this);

        forwardToVoicemailAction = (PresenceRulesAction)view
                                                            .findViewById(R.id.forward_to_voicemail);
        forwardToVoicemailAction.setTitle(R.string.presence_rule_forward_to_voicemail);
        forwardToVoicemailAction.setMode(1);
        forwardToVoicemailAction.setTag("forwardtovoice");
        forwardToVoicemailAction.setOnClickListener(this);

        silentAlertAction = (PresenceRulesAction)view.findViewById(R.id.silent_alert);
        silentAlertAction.setTitle(R.string.presence_rule_silent_alert);
        silentAlertAction.setMode(2);
        silentAlertAction.setTag("silentalert");
        silentAlertAction.setOnClickListener(this);

        // The listener is set before resetSession is called, so any rules callback that follows
        // reaches this fragment.
        ClientCommonApplication.getInstance().getXmppManager().setRulesListener(this);
        ClientCommonApplication.getInstance().getXmppManager().resetSession();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (toolbar != null)
        {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(),
                                     toolbar.getTitle());
        }
    }

    @Override
    public void onReady()
    {
        if (getActivity() != null && !isDetached())
            getActivity().supportInvalidateOptionsMenu();

        if (toolbar != null)
            onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    public void onDestroyView()
    {
        presenceService.removeListener(PresenceRulesConfigureFragment.this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {

        ClientCommonApplication.getInstance().getConnectionManager().removeListener(this);
        // Undoes setRulesListener from onViewCreated.
        ClientCommonApplication.getInstance().getXmppManager().clearRulesListener();
        super.onDestroy();

    }

    @Override
    public void onClick(View v)
    {
        if (v instanceof PresenceRulesAction)
        {
            PresenceRulesAction action = (PresenceRulesAction)v;

            // Only the four choice views are handled. Other views are ignored.
            if (action.equals(noneAction) || action.equals(forwardToNumberAction)
                || action.equals(forwardToVoicemailAction) || action.equals(silentAlertAction))
            {
                // Forwarding needs a number before the rule can be sent
                if (action.equals(forwardToNumberAction) && !forwardToNumberAction.hasPhoneNumber())
                {
                    // Nothing is sent on this click. The rule is built only when the view already
                    // has a number.
                    action.showNumberDialog();
                }
                else
                {
                    // Builds a one-element list from mode, the view's tag and the view's phone
                    // number. For example, picking silent alert with mode "away" sends mode "away"
                    // and action "silentalert".
                    ArrayList<PresenceRule> rules = new ArrayList<PresenceRule>();
                    PresenceRule rule = new PresenceRule();
                    rule.setMode(mode);
                    rule.setAction((String)action.getTag());
                    rule.setForwardNumber(action.getPhoneNumber());
                    rules.add(rule);

                    // The form stays hidden until onRulesLoaded or onSaveFailed. If no list was
                    // ever loaded, onSaveFailed replays null and the progress layout stays shown.
                    progressLayout.setVisibility(View.VISIBLE);
                    configureLayout.setVisibility(View.GONE);
                    
                    ClientCommonApplication.getInstance().getXmppManager().sendRules(rules);
                }
            }
        }
    }

    @Override
    public void onStatusChanged()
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

    public void onIdle()
    {
    }

    @Override
    protected View getDefaultFocusView()
    {
        return null;
    }

    /**
     * The work is posted to the UI thread. A null list is ignored. Otherwise the loop walks the
     * rules until the first one whose mode matches: each non-matching rule before it checks none,
     * and the match checks its own view and sets its number. For example, with mode "away" and
     * rules [busy/silentalert, away/forwardtonumber], the first pass checks none and the second
     * checks forward-to-number, then stops. If no rule matches, or the list is empty, none stays
     * checked.
     */
    @Override
    public void onRulesLoaded(final ArrayList<PresenceRule> rules)
    {
        if (isActive())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (rules != null)
                    {
                        presenceRules = rules;
                    
                        progressLayout.setVisibility(View.GONE);
                        configureLayout.setVisibility(View.VISIBLE);
                        
                        if (!rules.isEmpty())
                        {
                            for (PresenceRule rule : rules)
                            {
                                if (rule.getMode().equalsIgnoreCase(mode))
                                {
                                    // Searches the whole fragment view for a view tagged with the
                                    // rule's action string. An unknown action finds nothing and
                                    // leaves all four choices unchecked.
                                    PresenceRulesAction action = (PresenceRulesAction)getView()
                                                                                                 .findViewWithTag(rule
                                                                                                                      .getAction());
                    
                                    noneAction.setChecked(false);
                                    forwardToNumberAction.setChecked(false);
                                    forwardToVoicemailAction.setChecked(false);
                                    silentAlertAction.setChecked(false);
                    
                                    if (action != null)
                                        action.setChecked(true);
                                    
                                    if (action != null)
                                        action.setPhoneNumber(rule.getForwardNumber());
                                break;
                                }
                                else
                                {
                                    noneAction.setChecked(false);
                                    forwardToNumberAction.setChecked(false);
                                    forwardToVoicemailAction.setChecked(false);
                                    silentAlertAction.setChecked(false);
                    
                                    if (noneAction != null)
                                        noneAction.setChecked(true);
                                }
                            }
                        }
                        else
                        {
                            noneAction.setChecked(false);
                            forwardToNumberAction.setChecked(false);
                            forwardToVoicemailAction.setChecked(false);
                            silentAlertAction.setChecked(false);
                            
                            if (noneAction != null)
                                noneAction.setChecked(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the error toast, then redraws the form from the last loaded rules. This brings the
     * form back and restores the previous choice.
     */
    @Override
    public void onSaveFailed()
    {
        if (isActive())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), R.string.presence_rules_save_error,
                                   Toast.LENGTH_SHORT).show();                    
                    onRulesLoaded(presenceRules);
                }
            });
        }        
    }

}
