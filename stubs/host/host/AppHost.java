/*
 * Stand-in for the phone that hosts the app (no device can be had): the README's start. It runs
 * the app in Robolectric as a phone would: the application class from the manifest, the device of
 * Device.setUp, the stand-in services of stubs/server on the port that strings.xml names, and the
 * launcher activity that the manifest declares. Each screen that the app opens is brought up and
 * printed with its visible texts, until the login screen waits for input.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrovan.ipai.R;
import com.syrovan.ipai.activity.LoginActivity;

import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** How long a screen may stay without opening another before it counts as waiting. */
    private static final Duration WAIT = Duration.ofSeconds(5);

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceStub.start(URI.create(app.getString(R.string.server)).getPort(),
                ServiceStub.load("stubs/server/services.properties"));
        Device.setUp(app);

        Activity screen = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (true) {
            Intent next = null;
            for (Duration waited = Duration.ZERO; next == null && waited.compareTo(WAIT) < 0;
                    waited = waited.plusMillis(100)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            screen = show(next);
        }
        System.out.println(screen instanceof LoginActivity ? "login screen waits for input"
                : screen.getClass().getSimpleName() + " waits");
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("screen " + type.getSimpleName() + ":" + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    /** The visible texts under a view, each in quotes, and the hints of empty fields in brackets. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            texts.append(" [").append(((EditText) view).getHint()).append(']');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
