/*
 * Drives the app under Robolectric for the tests and for Start. Proxy system properties send the
 * app's HTTP to the Panel's plain port and its HTTPS to the tunnel port, and the default TLS
 * factory trusts the panel's certificate. The shared OpenVpnService is bound, and MainActivity is
 * built. Callers issue text commands through run, wait for background work with settle, and read
 * the view tree back as lines with screenText. settle is needed after anything that makes a
 * request, because answers come back through the main looper, which settle idles. screenText
 * remembers how many toasts it has already printed, so each toast appears in one call only.
 */
package com.elroro.mavpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.Application;
import app.openconnect.core.OpenVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import vpnpanel.Panel;

/** Plays the phone's part for the start and the tests: Robolectric hosts the app, its HTTP and HTTPS go to the panel. */
class Phone {
    final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * One service per Phone; the binding below makes every VPNConnector reach this instance.
     */
    final OpenVpnService vpn = Robolectric.buildService(OpenVpnService.class).create().get();
    ActivityController<MainActivity> screen;
    private int toastsShown;

    Phone(Panel panel) {
        // These properties are JVM-wide, so each new Phone repoints all later connections to its
        // own panel; they are set before the activity is built so its first requests use them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(panel.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(panel.tunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(panel.tls.getSocketFactory());
        // Robolectric hands out this binder when the app binds OpenVpnService, instead of creating
        // another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), vpn.onBind(null));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    Home_Fragment home() {
        // MainActivity adds the fragment under android.R.id.content, so it is found by that id.
        return (Home_Fragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    <T extends View> T view(String id) {
        // Views are named by their resource entry names, the same names screenText prints.
        return screen.get().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    /** Runs one command of the start: type, tap, pick or restart; then lets the app settle. */
    void run(String command) throws Exception {
        // The limit of 3 keeps spaces in typed text: "type username alice smith" types "alice
        // smith", and "type username" clears the field.
        String[] words = command.trim().split(" ", 3);
        if (words[0].equals("type")) {
            this.<TextView>view(words[1]).setText(words.length > 2 ? words[2] : "");
        } else if (words[0].equals("tap") && view(words[1]).isEnabled()) {
            view(words[1]).performClick();
        } else if (words[0].equals("pick")) {
            this.<Spinner>view(words[1]).setSelection(Integer.parseInt(words[2]));
        } else if (words[0].equals("restart")) {
            // The new activity gets no saved instance state, so MainActivity adds a fresh
            // fragment; only what the app stored survives.
            screen.pause().stop().destroy();
            screen = Robolectric.buildActivity(MainActivity.class).setup();
        }
        settle();
    }

    /** Idles the main looper until Volley's network answers have arrived, and starts what the app started. */
    void settle() throws Exception {
        // quiet counts 10 ms rounds in a row with nothing to do; any work sets it to -1, which the
        // increment makes 0, so settle ends after three idle rounds, about 30 ms.
        for (int quiet = 0; quiet < 3; quiet++) {
            Thread.sleep(10);
            if (!shadowOf(Looper.getMainLooper()).isIdle() || volleyBusy()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = -1;
            }
            // Each explicit activity the app started is built and run while the home screen is
            // paused, and a result request it makes, such as a VPN consent, is answered RESULT_OK;
            // intents without a component are taken and dropped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; quiet = -1) {
                if (intent.getComponent() != null) {
                    screen.pause();
                    Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup().get();
                    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
                    if (consent != null) {
                        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
                    }
                    screen.resume();
                }
            }
            // Robolectric does not run started services, so every start intent goes to this one
            // service, with startId 1.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; quiet = -1) {
                vpn.onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * A Volley thread blocked in socket I/O still reports RUNNABLE, so a request waiting on the
     * network counts as busy.
     */
    private static boolean volleyBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.android.volley") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The home screen, a line a view, then each toast shown since the last call. */
    String screenText() {
        StringBuilder text = new StringBuilder();
        print(screen.get().findViewById(android.R.id.content), text);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The shadow keeps the toast text in a private field named text, which is read by
            // reflection.
            text.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text")).append('\n');
        }
        return text.toString();
    }

    private void print(View view, StringBuilder text) {
        // A view with an id prints one line and its children are not walked; views without an id,
        // and the content root, print nothing but are searched. An example line is "btn_login:
        // Connect on rounded_border8 [disabled]".
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            text.append(app.getResources().getResourceEntryName(view.getId())).append(": ");
            // CheckBox extends TextView, so it must be tested first or it would print its label
            // instead of checked or unchecked.
            if (view instanceof CheckBox) {
                text.append(((CheckBox) view).isChecked() ? "checked" : "unchecked");
            } else if (view instanceof TextView) {
                text.append(((TextView) view).getText());
            } else if (view instanceof Spinner) {
                Adapter items = ((Spinner) view).getAdapter();
                text.append(((Spinner) view).getSelectedItem()).append(" of [");
                for (int i = 0; items != null && i < items.getCount(); i++) {
                    text.append(i == 0 ? "" : ", ").append(items.getItem(i));
                }
                text.append(']');
            }
            int background = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
            // A top byte of 0x7f marks the app's own resources, so only app drawables are named;
            // framework drawables and no background print nothing.
            if (background >>> 24 == 0x7f) {
                text.append(" on ").append(app.getResources().getResourceEntryName(background));
            }
            text.append(view.isEnabled() ? "" : " [disabled]").append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
