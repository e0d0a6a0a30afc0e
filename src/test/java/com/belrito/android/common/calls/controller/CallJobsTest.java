package com.belrito.android.common.calls.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.android.common.calls.Call;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xsi.XsiServer;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private static XsiServer xsi;
    private static String config;
    private CallController controller;

    @BeforeClass
    public static void servers() throws Exception {
        xsi = new XsiServer(new File("stubs/xsi/data.xml")).start(0);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + xsi.getPort() + "/dms/bc/mobile-config.xml").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice@127.0.0.1:alice1234".getBytes()));
        try (InputStream in = c.getInputStream()) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @AfterClass
    public static void stop() {
        xsi.stop();
    }

    @Before
    public void signIn() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        app.setConfigData(config);
        controller = CallController.getInstance();
        controller.getSipConnectionManager().initSip(config);
        await(() -> controller.getVoipManager().isSipConnected());
    }

    /** Runs the main looper and the engine's clock until the condition holds, for at most 5 s. */
    static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void g1_registerToSipFromDownloadedConfig() {
        assertTrue(controller.getVoipManager().isSipConnected());
    }

    @Test
    public void g2_placeVoiceCall() {
        controller.getSipCallManager().makeCall(false, "+6495550102", false, new ArrayList<String>(), false, "+6495550102");
        await(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isAccepted());
    }
}
