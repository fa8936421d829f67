/*
 * The start: runs FlashLink TV under Robolectric, its host here (not a test, and not among them).
 * It starts the room stand-in and prints its base URL and the diagnostics URL, opens MainActivity,
 * grants RECORD_AUDIO, presses the button, accepts the screen-capture consent, and shares for
 * -Dshare.seconds seconds (60 by default), printing the screen each time it changes, so that a person
 * can meanwhile act as the viewer with curl. Then it presses DETENER and prints the start screen.
 *   mvn -q test -Dtest=FlashLinkStart -Dshare.seconds=120
 */
package cl.quanoren.flashlink.tv;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.quanoren.flashlink.stubs.AndroidHost;
import cl.quanoren.flashlink.stubs.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class FlashLinkStart {
    private List<String> shown;

    @Test public void run() throws Exception {
        try (RoomServer rooms = new RoomServer("https://web.example")) {
            System.setProperty("flashlink.room.base", rooms.base());
            System.out.println("Sala (stand-in): " + rooms.base());
            System.out.println("Diagnóstico: http://127.0.0.1:47831/");
            AndroidHost host = new AndroidHost(); show(host);
            host.grantAudio(); host.press(); show(host); host.answerConsent(true); show(host);
            long end = System.currentTimeMillis() + 1000L * Long.getLong("share.seconds", 60);
            while (System.currentTimeMillis() < end) { host.await(() -> false, 100); show(host); }
            if (ShareService.isSharing()) { System.out.println("> DETENER"); host.press(); }
            host.await(() -> !ShareService.isSharing() && "COMPARTIR PELÍCULA".equals(host.button().getText().toString()), 10_000); show(host);
        }
    }

    private void show(AndroidHost host) {
        List<String> texts = host.texts();
        if (!texts.equals(shown)) System.out.println("[pantalla] " + String.join(" | ", texts));
        shown = texts;
    }
}
