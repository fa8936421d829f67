package cl.quanoren.flashlink.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test public void startScreenShowsTheVersionOfThePackagedManifest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("FLASHLINK", "Comparte lo que ves", "Pulsa el botón y permite compartir la pantalla", "COMPARTIR PELÍCULA",
                "Versión 3.6.0 · 720p / 30 FPS · audio"), texts(activity.getWindow().getDecorView()));
        assertTrue(activity.getResources().getIdentifier("isrgrootyr", "raw", activity.getPackageName()) != 0);
    }
}
