/*
 * Lets the user choose contacts for a group chat and returns the choice to the caller as an
 * activity result. createIntent builds the launch intent from the current chat: a one-to-one chat
 * passes the contact id, and a group chat passes its session id and participants. onCreate reads
 * those extras to decide how the fragment is built. The fragment reports back through
 * onGroupChatCreated, which sets RESULT_OK with the session id and selected buddies and finishes.
 * Without a connection the screen backs out with a toast.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.listeners.GroupCreationListener;
import com.belrito.android.common.fragments.CreateGroupChatFragment;
import com.belrito.android.util.StringUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Group Chat Chooser Activity that Presents Add to Group Chat Fragment List of Contacts to Add
 **/
public class GroupChatChooserActivity extends BaseActivity implements GroupCreationListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!ClientCommonApplication.getInstance().isConnected())
        {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                  WindowManager.LayoutParams.FLAG_SECURE);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        
        CreateGroupChatFragment chatFragment;
        
        Bundle extras = this.getIntent().getExtras();
        if(extras!=null)
        {
            String buddyJid = extras.getString("BUDDY_JID_EXTRA");
            String groupChatId = extras.getString("SESSION_ID_EXTRA");
            ArrayList<String> buddies = extras.getStringArrayList("IN_CHAT_BUDDIES");
            // A non-blank buddy JID takes priority over a session id. If both are blank, the
            // fragment starts empty and the participant list is ignored.
            if(!StringUtils.isBlank(buddyJid))
            {
                chatFragment = CreateGroupChatFragment.newInstanceForBuddy(buddyJid);
            }
            else if(!StringUtils.isBlank(groupChatId))
            {
                chatFragment = CreateGroupChatFragment.newInstanceForSession(groupChatId,buddies);
            }
            else
            {
                chatFragment = new CreateGroupChatFragment();
            }
        }
        else
        {
            chatFragment = new CreateGroupChatFragment();
        }
        
        // Registers this activity as the fragment's listener.
        chatFragment.setDoneListener(this);
        
        trans.replace(android.R.id.content, chatFragment);
        trans.commit();
        
        
    }

    @SuppressWarnings("boxing")
    @Override
    public final void onGroupChatCreated(String sessionId, ArrayList<String> buddiesToAdd)
    {
        Intent data = new Intent();
        data.putExtra("SESSION_ID_EXTRA", sessionId);
        data.putExtra("SELECTED_BUDDIES_EXTRA", buddiesToAdd);
        // The result uses the same session id key as the launch intent.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
    
    /**
     * Any other bean type, or null, gives an intent with no extras, which onCreate turns into an
     * empty chooser.
     */
    public static Intent createIntent(Context ctx, ChatBean currentChatBean)
    {
        Intent intent = new Intent(ctx, GroupChatChooserActivity.class);
        if (currentChatBean instanceof ContactChatBean)
        {
            intent.putExtra("BUDDY_JID_EXTRA", currentChatBean.getId());
        }
        else if (currentChatBean instanceof GroupChatBean)
        {
            intent.putExtra("SESSION_ID_EXTRA", currentChatBean.getId());
            intent.putExtra("IN_CHAT_BUDDIES", ((GroupChatBean) currentChatBean).getParticipants());
        }
        return intent;
    }
}
