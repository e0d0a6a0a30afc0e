/*
 * The start of the program here (README): the host's part only. It starts the XSI server stand-in
 * (stubs/xsi) and Prosody (stubs/xmpp) on 127.0.0.1, boots the app under Robolectric from its manifest
 * (the Application class, then the launcher activity from the launcher intent), follows each activity
 * the app itself starts, saves a PNG of each screen (and of a dialog it shows) to target/screens/, and
 * stops the servers.
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import xsi.XsiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        XsiServer xsi = new XsiServer(new File("stubs/xsi/data.xml"));
        xsi.start(Integer.getInteger("xsi.port", 8880));
        Process xmpp = new ProcessBuilder("bash", "stubs/xmpp/start.sh").inheritIO().start();
        xmpp.waitFor();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            File screens = new File("target/screens");
            screens.mkdirs();
            for (int shown = 0; next != null && shown < 10; shown++) {
                ComponentName component = next.getComponent() != null ? next.getComponent()
                        : next.resolveActivity(app.getPackageManager());
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                save(activity.getWindow().getDecorView(), new File(screens, shown + "-" + type.getSimpleName() + ".png"));
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    save(dialog.getWindow().getDecorView(), new File(screens, shown + "-" + type.getSimpleName() + "-dialog.png"));
                }
                next = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            new ProcessBuilder("bash", "stubs/xmpp/stop.sh").inheritIO().start().waitFor();
            xsi.stop();
        }
    }

    private static void save(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
