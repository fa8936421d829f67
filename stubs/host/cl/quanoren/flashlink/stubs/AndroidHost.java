/*
 * Stand-in for the part of Android that Robolectric leaves to its caller: it opens MainActivity,
 * grants or denies RECORD_AUDIO, answers the screen-capture consent (through ScreenConsent), hands
 * each Intent that the app sends with startService to ShareService as Android would (one instance,
 * created on demand and destroyed once it stops itself), and idles the main looper.
 */
package cl.quanoren.flashlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import cl.quanoren.flashlink.tv.MainActivity;
import cl.quanoren.flashlink.tv.ShareService;

public final class AndroidHost {
    private ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    private ServiceController<ShareService> service;
    private int startId;

    public MainActivity activity() { return screen.get(); }

    /** Closes the screen and opens it again, as the user leaving and coming back. */
    public void reopen() { leave(); screen.destroy(); screen = Robolectric.buildActivity(MainActivity.class).setup(); pump(); }

    /** Sends the screen to the background, as the user pressing HOME. */
    public void leave() { screen.pause().stop(); }
    /** Brings the screen back from the background. */
    public void back() { screen.restart().resume(); pump(); }

    public void grantAudio() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); }

    /** Presses the screen's button. */
    public void press() { button().performClick(); pump(); }

    /** Answers the permission dialog that the screen opened. */
    public void answerAudio(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (granted) grantAudio();
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        pump();
    }

    /** Answers the consent dialog that the screen opened: accepted with ScreenConsent's result, or cancelled. */
    public void answerConsent(boolean accepted) {
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        shadowOf(activity()).receiveResult(request.intent, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, accepted ? ScreenConsent.grant() : null);
        pump();
    }

    /** Runs what the main looper holds and delivers the services that were started. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(ShareService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    }

    /** Pumps until the condition holds; false after the timeout. */
    public boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) { pump(); if (condition.getAsBoolean()) return true; if (System.currentTimeMillis() > deadline) return false; Thread.sleep(25); }
    }

    public Button button() { return find(activity().getWindow().getDecorView(), Button.class); }

    /** The visible texts of the screen, top to bottom. */
    public List<String> texts() { List<String> out = new ArrayList<>(); collect(activity().getWindow().getDecorView(), out); return out; }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = find(((ViewGroup) view).getChildAt(i), type); if (found != null) return found; }
        return null;
    }
}
