package hu.lanvenor.etp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import hu.lanvenor.etp.stubs.Screen;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity as a person would; each test starts the app afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class App {
    static final String PASS = "jelszo-jelszo-12";
    MainActivity activity;

    @Before public void launch() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    void type(String label, String value) { Screen.type(activity, label, value); }
    void click(String label) { Screen.click(activity, label); }
    void choose(String label, String option) { Screen.choose(activity, label, option); }
    String texts() { return Screen.texts(activity); }
    VaultStore store() { return ReflectionHelpers.getField(activity, "store"); }
    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    String message() { AlertDialog d = dialog(); return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage()); }
    void dismiss() { if (dialog() != null) dialog().dismiss(); }
    void lock() { shadowOf(activity).clickMenuItem(2); }

    void create(String name) {
        type("Profil neve", name); type("Jelszó (legalább 12 karakter)", PASS); click("Profil létrehozása");
    }
    void open(String name, String pass) { click(name); type("Jelszó", pass); click("Megnyitás"); }

    /** Answers the picker that the app started last with the given file. */
    void pick(File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("Nem teljesült időben", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20);
        }
    }
}
