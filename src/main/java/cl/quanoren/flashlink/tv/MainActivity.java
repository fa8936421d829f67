/*
 * Drives a one-screen TV flow for sharing the screen: the button first asks for microphone
 * permission, then for the system screen-capture consent, and hands the granted result to
 * ShareService with a START action. ShareService reports back through broadcasts on the STATUS
 * action, and statusReceiver turns them into the code display, a connected note, the start screen
 * or an error. The sharing flag decides whether the button stops or starts, and each show method
 * sets it along with the texts and button label. DiagnosticServer is started on create and told
 * about each step.
 */
package cl.quanoren.flashlink.tv;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Request codes that route onActivityResult and onRequestPermissionsResult; any other code
     * makes both handlers return early.
     */
    private static final int CAPTURE_REQUEST = 41, AUDIO_PERMISSION_REQUEST = 42;
    private TextView title, code, help;
    private Button action;
    /**
     * True from the moment capture consent is granted until showStart runs; the click handler
     * reads it to choose between stopping and a new capture request.
     */
    private boolean sharing;
    /**
     * Runs on the main thread for each STATUS broadcast while the activity is started. An unknown
     * state that carries a message only replaces the help text, and a ready broadcast without a
     * code shows an empty code.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(ShareService.EXTRA_STATE), value = intent.getStringExtra(ShareService.EXTRA_CODE), message = intent.getStringExtra(ShareService.EXTRA_MESSAGE);
        if ("ready".equals(state)) showCode(value);
        else if ("connected".equals(state)) { help.setText("La otra persona ya está viendo"); help.setTextColor(Color.rgb(53,224,183)); }
        else if ("stopped".equals(state)) showStart();
        else if ("error".equals(state)) showError(message);
        else if (message != null) help.setText(message);
    }};

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        DiagnosticServer.start();
        // The app_open event is reported only when no share is running, so recreating the screen
        // mid-share does not report it again.
        if (!ShareService.isSharing()) DiagnosticServer.update("app_open", null);
        buildUi();
    }

    @Override protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts sent while the activity is in the
        // background are missed; the re-broadcast request below covers that gap on return, and a
        // share that ended meanwhile returns the screen to the start.
        registerReceiver(statusReceiver, new IntentFilter(ShareService.ACTION_STATUS));
        // Ask a running share to re-broadcast its current state
        if (ShareService.isSharing()) { Intent intent = new Intent(this, ShareService.class); intent.setAction(ShareService.ACTION_STATUS); startService(intent); }
        else if (sharing) showStart();
    }

    /**
     * Must pair with the registration in onStart, because unregistering a receiver that is not
     * registered throws.
     */
    @Override protected void onStop() { unregisterReceiver(statusReceiver); super.onStop(); }

    /**
     * Shared builder for centred text views; the size is in sp, as setTextSize takes it by
     * default.
     */
    private TextView label(String value, float size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER); return view;
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(48), dp(34), dp(48), dp(34)); root.setBackgroundColor(Color.rgb(7,11,18));
        TextView brand = label("FLASHLINK", 20, Color.rgb(53,224,183)); brand.setTypeface(Typeface.DEFAULT_BOLD); root.addView(brand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        title = label("Comparte lo que ves", 38, Color.WHITE); title.setTypeface(Typeface.DEFAULT_BOLD); root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(65)));
        // The code view starts hidden and is only made visible by showCode.
        code = label("", 72, Color.WHITE); code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); code.setLetterSpacing(0.13f); code.setVisibility(View.GONE); root.addView(code, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(105)));
        help = label("Pulsa el botón y permite compartir la pantalla", 21, Color.rgb(190,200,214)); root.addView(help, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62)));
        action = new Button(this); action.setText("COMPARTIR PELÍCULA"); action.setTextSize(21); action.setTextColor(Color.rgb(7,11,18)); action.setTypeface(Typeface.DEFAULT_BOLD); action.setBackgroundColor(Color.rgb(53,224,183)); action.setMinHeight(dp(74));
        // The same button starts or stops depending on sharing.
        action.setOnClickListener(view -> { if (sharing) stopSharing(); else requestCapture(); });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(420), dp(78)); buttonParams.topMargin = dp(16); root.addView(action, buttonParams);
        // versionName falls back to an empty string when the lookup throws, and the line then
        // shows a blank version.
        TextView version = label("Versión " + versionName() + " · 720p / 30 FPS · audio", 13, Color.rgb(115,128,146));
        LinearLayout.LayoutParams v = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)); v.topMargin=dp(12); root.addView(version, v);
        setContentView(root);
    }
    private String versionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return ""; } }

    private void requestCapture() {
        // Without RECORD_AUDIO the flow pauses here and resumes in onRequestPermissionsResult;
        // with it, the capture consent opens straight away.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST); return; }
        openCapturePermission();
    }
    private void openCapturePermission() { MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE); startActivityForResult(manager.createScreenCaptureIntent(), CAPTURE_REQUEST); }
    /**
     * Only the first result is checked because only one permission is requested; a denial or an
     * empty result array ends on the start screen with an error.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); if (request != AUDIO_PERMISSION_REQUEST) return; if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openCapturePermission(); else showError("Permite el audio para compartir la película con sonido"); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data); if (request != CAPTURE_REQUEST) return;
        if (result == RESULT_OK && data != null) {
            // The button stays disabled while the service prepares and is enabled again only by
            // showCode, showStart or showError.
            sharing = true; DiagnosticServer.update("permission_granted", null); code.setVisibility(View.GONE); title.setText("Preparando…"); help.setText("Creando tu código"); action.setText("DETENER"); action.setEnabled(false);
            // The consent result code and its Intent are both passed to the service as extras.
            Intent intent = new Intent(this, ShareService.class); intent.setAction(ShareService.ACTION_START); intent.putExtra(ShareService.EXTRA_RESULT_CODE, result); intent.putExtra(ShareService.EXTRA_RESULT_DATA, data); startService(intent);
        } else showError("Debes elegir Iniciar ahora");
    }

    /**
     * Sets sharing again so that a screen rebuilt mid-share still offers DETENER when the ready
     * state arrives.
     */
    private void showCode(String value) { DiagnosticServer.update("ready", null); sharing = true; title.setText("Tu código es"); code.setText(value == null ? "" : value); code.setVisibility(View.VISIBLE); help.setText("Dile este código a la otra persona"); help.setTextColor(Color.rgb(190,200,214)); action.setText("DETENER"); action.setEnabled(true); }
    private void showStart() { sharing = false; title.setText("Comparte lo que ves"); code.setVisibility(View.GONE); help.setText("Pulsa el botón y permite compartir la pantalla"); help.setTextColor(Color.rgb(190,200,214)); action.setText("COMPARTIR PELÍCULA"); action.setEnabled(true); }
    /**
     * Resets to the start screen first, then overrides the help text and colour; a null message
     * shows the generic fallback text.
     */
    private void showError(String value) { DiagnosticServer.update("error", value); showStart(); help.setText(value == null ? "No se pudo iniciar" : value); help.setTextColor(Color.rgb(255,115,128)); }
    /**
     * The UI returns to the start screen immediately, without waiting for a stopped broadcast.
     */
    private void stopSharing() { Intent intent = new Intent(this, ShareService.class); intent.setAction(ShareService.ACTION_STOP); startService(intent); showStart(); }
    /**
     * Rounds density-scaled pixels to the nearest integer: at density 1.5, 48 gives 72.0 + 0.5 =
     * 72.5, which becomes 72, and 65 gives 97.5 + 0.5 = 98.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
