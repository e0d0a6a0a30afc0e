package org.belrito.common.application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.TestLifecycleApplication;

import com.belrito.android.common.chat.ChatManager;

/**
 * The app as Robolectric starts it for each test (its "Test" + application class convention). Each test
 * is to begin as a new process would: after a test, its XMPP connection is closed and the process-wide
 * singletons and flags it left are dropped (Robolectric keeps static state from test to test).
 */
public class TestClientCommonApplication extends ClientCommonApplication implements TestLifecycleApplication {

    private static final String[][] SINGLETONS = {
        { "com.belrito.android.common.calls.controller.CallController", "instance" },
        { "com.belrito.xmpp.android.service.XmppManager", "instance" },
        { "com.belrito.android.common.invite.LicenseManager", "instance" },
        { "com.belrito.android.common.invite.XsiCallFunctionManager", "instance" },
        { "com.belrito.android.common.calls.history.CallHistoryManager", "instance" },
        { "com.belrito.android.groupchat.ChatMessageProcessor", "instance" },
        { "com.belrito.voipclient.BSVoIPClient", "s_client" },
        { "org.belrito.common.application.ClientCommonApplication", "loggedIn" },
        { "org.belrito.common.application.ClientCommonApplication", "shownScreens" },
    };

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // closed while the call layer still stands: the stop's callbacks ask for it
            getXmppManager().closeConnection();
            for (int i = 0; i < 30 && getXmppManager().isSessionActive(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
        } catch (RuntimeException | InterruptedException e) {
            // not connected
        }
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == int.class ? (Object) 0 : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // ChatManager's one instance is final: the screens a test left (never destroyed) stay on its
        // listener lists and would act on the next test's chats (a chat page marking them read)
        for (Field field : ChatManager.class.getDeclaredFields()) {
            try {
                if (field.getType() == CopyOnWriteArrayList.class) {
                    field.setAccessible(true);
                    ((CopyOnWriteArrayList<?>) field.get(ChatManager.getInstance())).clear();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
