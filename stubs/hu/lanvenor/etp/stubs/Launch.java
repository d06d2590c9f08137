/*
 * The start: launches MainActivity under Robolectric with the stand-ins in this folder, as the
 * launcher would. With -Detp.profile=NAME and -Detp.password=PASSWORD it first creates that profile
 * through the screen and locks it again. It prints the texts of the screen that the app then shows
 * and leaves a picture of it in target/etp-screen.png.
 */
package hu.lanvenor.etp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import hu.lanvenor.etp.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String name = System.getProperty("etp.profile");
        if (name != null) {
            Screen.type(activity, "Profil neve", name);
            Screen.type(activity, "Jelszó (legalább 12 karakter)", System.getProperty("etp.password", ""));
            Screen.click(activity, "Profil létrehozása");
            shadowOf(activity).clickMenuItem(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/etp-screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("--- E.T.P. képernyő (target/etp-screen.png) ---\n" + Screen.texts(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("--- Üzenet ---\n" + shadowOf(dialog).getMessage());
    }
}
