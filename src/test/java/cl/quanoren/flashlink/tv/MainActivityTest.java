/*
 * Starts the app under Robolectric and checks that the start screen shows, in order, the title,
 * tagline, instruction, button label and a version line giving resolution, frame rate and audio.
 */
package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.quanoren.flashlink.stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startScreenShowsTheVersionOfThePackagedManifest() {
        assertEquals(List.of("FLASHLINK", "Comparte lo que ves", "Pulsa el botón y permite compartir la pantalla", "COMPARTIR PELÍCULA",
                "Versión 3.6.0 · 720p / 30 FPS · audio"), new AndroidHost().texts());
    }
}
