/*
 * Runs MainActivity under Robolectric with native graphics on a 360x640dp xhdpi screen and saves
 * what it ends up showing as text and as an image. start first sets up Host and reports an
 * unmetered Wi-Fi network with internet. If the start.link system property is set, it launches the
 * activity with an ACTION_VIEW link. It then advances the main looper in 100 ms steps until the
 * visible text and dialog summary stay the same for ten rounds, or 200 rounds pass. Next it
 * records toolbar titles, list rows, any showing dialog and the next started intent into out, and
 * draws the window plus any dialog onto a bitmap. Finally it writes target/start-screen.png and
 * target/start-screen.txt. find, texts and dialog walk the view tree to collect the strings.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sagacom.lazer1033.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

/** The start command's runner (build/start [jav4-link]): not a test, run only by name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    /**
     * Collects the report lines in memory; they go to disk only at the end of start.
     */
    private final StringBuilder out = new StringBuilder();

    @Test
    public void start() throws Exception {
        Host.setUp();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance(); // the host's network: Wi-Fi with internet
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Attaches these capabilities to the active network, so the app's checks through
        // ConnectivityManager see Wi-Fi with internet and no metering.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The default is the empty string, which launches the activity without a link.
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View decor = activity.getWindow().getDecorView();
        String last = "";
        // same counts consecutive unchanged snapshots. Ten in a row means about one second without
        // change; otherwise the loop stops after 200 rounds, about 20 seconds. idleFor advances
        // Robolectric's clock so delayed posts run, and the sleep gives other threads real time.
        for (int i = 0, same = 0; i < 200 && same < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Only shown views count, so hidden text changing does not keep the loop going.
            String now = texts(decor, true) + dialog();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
        for (View v : find(decor, Toolbar.class)) line("Toolbar: " + ((Toolbar) v).getTitle());
        for (View v : find(decor, ListView.class)) {
            ListAdapter a = ((ListView) v).getAdapter();
            // A list without an id (getId() not above 0) is labelled "list" instead of a resource
            // name.
            line("Menu rows (" + (v.getId() > 0 ? activity.getResources().getResourceEntryName(v.getId()) : "list") + "):");
            // Each row is built fresh with no parent attached, and such a view is never isShown,
            // so shownOnly is false here.
            for (int i = 0; a != null && i < a.getCount(); i++) line("  " + texts(a.getView(i, null, (ViewGroup) v), false));
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) line("Dialog: " + dialog());
        // peek leaves the intent queued, unlike nextStartedActivity.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) line("Started: " + next);
        // The bitmap takes the decor's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            // This draws a translucent black scrim (alpha 0x99 of 0xFF) over the screen behind the
            // dialog.
            canvas.drawColor(0x99000000);
            // Centres the dialog on the screen; for example, a 720 px wide decor and a 600 px wide
            // dialog give an x offset of 60.
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // The relative target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        line("Screen: target/start-screen.png");
        Files.writeString(Paths.get("target/start-screen.txt"), out);
    }

    private void line(String s) {
        out.append(s).append('\n');
    }

    /**
     * This gives "title / message" for an alert layout, all shown text for other dialogs, and ""
     * when no dialog is showing, so the settle loop can compare snapshots.
     */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        View dv = d.getWindow().getDecorView();
        TextView title = dv.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dv.findViewById(android.R.id.message);
        if (title == null && message == null) return texts(dv, true);
        return (title != null ? title.getText() : "") + " / " + (message != null ? message.getText() : "");
    }

    /**
     * This joins the non-empty texts with " | " in tree order. shownOnly drops views that are not
     * on screen.
     */
    private static String texts(View root, boolean shownOnly) {
        List<String> t = new ArrayList<>();
        for (View v : find(root, TextView.class)) {
            CharSequence s = ((TextView) v).getText();
            if ((!shownOnly || v.isShown()) && s != null && s.length() > 0) t.add(s.toString());
        }
        return String.join(" | ", t);
    }

    /**
     * Depth-first and pre-order: the root comes first when it matches, and each parent comes
     * before its children.
     */
    private static List<View> find(View v, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }
}
