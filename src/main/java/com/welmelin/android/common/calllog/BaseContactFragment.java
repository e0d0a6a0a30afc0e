/*
 * Abstract base for contact-list tab fragments that keeps the fragment registered as a contacts
 * listener and turns contact actions into calls, chats, roster requests or a confirmed removal.
 * Reload and expand callbacks are posted to a `MessageHandler`, which calls the subclass's
 * `refreshWithExpand` only while an activity is attached. Subclasses call `initialize` to register
 * and load with groups expanded. The `dialog` field holds the removal confirmation: it blocks list
 * taps while showing and is dismissed on pause. Confirmed removals run in a `RemoveContactTask`,
 * whose result is reported to the host activity.
 */
package com.welmelin.android.common.calllog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.listeners.ContactRemovalHost;
import com.belrito.android.common.listeners.ContactsListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.xmpp.android.service.model.Contact;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public abstract class BaseContactFragment extends FocusFragment implements ContactsListener, TabContent {

    private static final String TAG = Logger.getTag(BaseContactFragment.class);

    /**
     * Holds the last dialog this class created; null until the first removal prompt.
     */
    protected ButtonDialog dialog;

    /**
     * Created with the fragment, so it uses the looper of the thread that constructs the fragment.
     */
    protected MessageHandler handler = new MessageHandler();

    @Override
    public void onPause() {
        // Closes the removal prompt so it does not stay on screen after the fragment pauses.
        dismissDialog();
        super.onPause();
    }

    @Override
    public final void onTabSelected() {
        // do nothing
    }

    @Override
    public void onTabUnselected() {
        // do nothing
    }

    @Override
    public final void refreshCallHistory() {
        // Only an added fragment registers and reloads; before attachment or after removal the
        // call does nothing.
        if (isAdded()) {
            ClientCommonApplication.getInstance().getXmppContactManager().addContactsListener(this);
            // `false` reloads the list without expanding its groups, unlike `initialize`.
            refreshWithExpand(false);
        }
    }

    @Override
    public void onTabReselected() {
        // Reselecting the tab only unregisters; the next `refreshCallHistory` or `initialize`
        // registers again.
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactsListener(this);
    }

    @Override
    public void onDestroyView() {
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactsListener(this);
        super.onDestroyView();
    }

    public final void reloadContacts() {
        refreshWithExpand(false);
    }

    @Override
    public final void onReloadRequested() {
        // Code 2 makes `MessageHandler` call `reloadContacts`. Posting defers the reload to the
        // handler's looper instead of running it inside the listener callback.
        handler.sendEmptyMessage(2);
    }

    @Override
    public final void onExpandRequested() {
        // Code 0 makes `MessageHandler` call `refreshWithExpand(true)`.
        handler.sendEmptyMessage(0);
    }

    /**
     * Registers for contact updates and loads the list with its groups expanded.
     */
    protected final void initialize() {
        ClientCommonApplication.getInstance().getXmppContactManager().addContactsListener(this);
        refreshWithExpand(true);
    }

    /**
     * Taps on the list are ignored while the contact's options dialog is open.
     */
    protected final boolean isClickBlocked() {
        return isDialogShowing();
    }

    protected final void hideKeyboard() {
        // Does nothing when the fragment has no activity or no view.
        if (getActivity() != null && getView() != null) {
            ContactUtils.hideKeyboard(getActivity(), getView());
        }
    }

    protected final boolean isDialogShowing() {
        return dialog != null &&
                dialog.isShowing();
    }

    protected final void dismissDialog() {
        if (isDialogShowing()) {
            dialog.dismiss();
        }
    }

    protected abstract void refreshWithExpand(final boolean expand);

    /**
     * Dispatches on `msg.what`: 2 reloads without expanding, 1 re-registers this fragment as a
     * contacts listener, 0 reloads with groups expanded. Any other code is ignored.
     */
    protected final class MessageHandler extends Handler {
        @Override
        public final void handleMessage(final Message msg) {
            // Messages still queued after the fragment loses its activity or is detached are
            // dropped, so the subclass never refreshes a list with no host.
            if (getActivity() == null ||
                    isDetached()) {
                return;
            }
            if (msg.what == 2) {
                reloadContacts();
            } else if (msg.what == 1) {
                ClientCommonApplication.getInstance().getXmppContactManager().addContactsListener(BaseContactFragment.this);
            } else if (msg.what == 0) {
                refreshWithExpand(true);
            }
        }
    }

    protected final void onContactCommand(final Contact contact, int action) {
        Logger.debug(TAG, "onContactCommand()#started   contact=" + contact);
        // One helper serves both voice and video cases.
        final CallHelper callHelper = new CallHelper(getActivity());
        switch (action) {
            case 1000:
                // Extended contacts are called on their default number. Any other contact reaching
                // this case must be an `XmppContact`, or the cast below throws.
                if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                    final String num = ((com.belrito.xmpp.android.extended.Contact) contact).getDefaultNumber();
                    callHelper.makeVoiceCall(num);
                } else {
                    callHelper.makeVoiceCall(((XmppContact) contact).getPhoneNumber());
                }
                break;

            case 1002:
                // Opening a chat needs a host activity implementing `ChatHost`; otherwise the
                // action does nothing.
                if (getActivity() instanceof ChatHost) {
                    ((ChatHost) getActivity()).openChat(contact);
                }
                break;

            case 1005:
                // Removal is asked first. Only the positive button starts the background task, and
                // storing the dialog in the field makes `isClickBlocked` true while it shows.
                dialog = new ButtonDialog.Builder(getActivity()).setMessageById(R.string.removecontactremind)
                        .setTitleById(R.string.contact_remove)
                        .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // `execute` runs `onPreExecute` at once, so the progress dialog is
                                // up before the host is told about the removal.
                                new RemoveContactTask(contact).execute();

                                FragmentActivity activity = getActivity();
                                // The host is told removal is starting only if it is still alive
                                // and implements `ContactRemovalHost`.
                                if (activity != null &&
                                    !activity.isFinishing()) {
                                    if (activity instanceof ContactRemovalHost) {
                                        ((ContactRemovalHost) activity).onContactRemoving(contact);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.call_cancel, null)
                        .create();
                dialog.show();
                break;

            case 1012:
                if (contact instanceof com.belrito.xmpp.android.extended.Contact) {
                    final String num = ((com.belrito.xmpp.android.extended.Contact) contact).getDefaultNumber();
                    callHelper.makeVideoCall(num);
                } else {
                    callHelper.makeVideoCall(((XmppContact) contact).getPhoneNumber());
                }
                break;

            case 1014:
                // Cases 1002 and 1014 to 1023 cast to XmppContact, so callers must offer these
                // actions only for such contacts.
                ClientCommonApplication.getInstance().getXmppManager().requestSubscription(((XmppContact) contact).getJid());
                break;

            case 1015:
                ClientCommonApplication.getInstance().getXmppManager().unsubscribeContact(((XmppContact) contact).getJid());
                break;

            case 1021:
                ClientCommonApplication.getInstance().getXmppManager().joinRoom(((XmppContact)contact).getRoomJid());
                break;

            case 1022:
                callHelper.makeVoiceCall(((XmppContact) contact).getPhoneNumber());
                break;

            case 1023:
                callHelper.makeVideoCall(((XmppContact) contact).getPhoneNumber());
                break;

            default:
                break;
        }
    }

    protected abstract void addDirectoryEntry(com.belrito.android.xsilibrary.model.Contact entry);

    /**
     * Removes one contact off the main thread between a progress dialog and a result callback. The
     * result is `true` whenever the fragment was still attached when the work began, even if
     * individual removal calls did nothing.
     */
    private class RemoveContactTask extends AsyncTask<Object, Object, Object> {

        private final String TAG = Logger.getTag(RemoveContactTask.class);

        protected ProgressDialog progressDialog;
        /**
         * Starts `true` and nothing here clears it, so the progress dialog is always shown.
         */
        private boolean showProgress = true;
        private Contact contact;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean res = (Boolean) result;
            Logger.debug(TAG, "onPostExecute()#started");

            // Closes the progress dialog before reporting.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Failure shows a toast only when an activity is present. With no activity the else
            // branch runs, but its own null check skips the host callback.
            if (!res &&
                    getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null &&
                        !isDetached()) {
                    if (activity instanceof ContactRemovalHost) {
                        ((ContactRemovalHost) activity).onContactRemoved(contact);
                    }
                }
            }
        }

        public RemoveContactTask(Contact contact) {
            super();
            this.contact = contact;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses `getActivity()` without a check, so the task must be started while the fragment
            // is attached, as the positive-button handler does.
            String message = getActivity().getString(R.string.processing);
            if (showProgress) {
                progressDialog = ProgressDialog.show(getActivity(), "", message, true);
            }
        }

        private Boolean loadInBackground() {
            Logger.debug(TAG, "doInBackground()#started");
            Boolean res = false;

            // With no activity, or once detached, nothing is removed and the result stays `false`.
            if (getActivity() != null &&
                    !isDetached()) {
                // A plain `XmppContact` is removed by its JID, and its chat history is cleared.
                if ( contact instanceof XmppContact ){
                    ClientCommonApplication.getInstance().getXmppManager().removeContact(((XmppContact) contact).getJid());
                    ChatManager.getInstance().clearHistory(((XmppContact) contact).getJid());

                }
                if ( contact instanceof com.belrito.xmpp.android.extended.Contact ) {
                    com.belrito.xmpp.android.extended.Contact xmppContact = (com.belrito.xmpp.android.extended.Contact) contact;
                    // Only the first JID of an extended contact is removed. A contact with no JIDs
                    // skips straight to the address book removal.
                    if (!xmppContact.getJids().isEmpty()) {
                        String jid = (String) xmppContact.getJids().get(0);
                        ClientCommonApplication.getInstance().getXmppManager().removeContact(jid);
                        ChatManager.getInstance().clearHistory(jid);
                        // wait up to a minute until the roster entry is gone
                        int waitTime = 0;
                        // Polls every 5000 ms while the roster still returns the JID. Sleeps
                        // happen while waitTime is 0 through 55000, so at most 12 sleeps, about 60
                        // s, before the loop gives up and continues anyway.
                        while (ClientCommonApplication.getInstance().getXmppManager().getContact(jid) != null) {
                            if (waitTime < 60000) {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                }
                                waitTime += 5000;
                            } else {
                                break;
                            }
                        }
                    }
                    // The contact leaves the local address book first, and that updated book is
                    // then passed to the server-side removal.
                    ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook().removeContact((com.belrito.xmpp.android.extended.Contact) contact);
                    ClientCommonApplication.getInstance().getXmppManager().removeContactFromAddressbook(
                        (com.belrito.xmpp.android.extended.Contact) contact,
                        ClientCommonApplication.getInstance().getXmppContactManager().getAddressBook());

                    // Tells contacts listeners, including this fragment, that the list changed.
                    ClientCommonApplication.getInstance().getXmppContactManager().notifyContactsChanged();
                }
                res = true;
            }
            return res;
        }
    }
}
