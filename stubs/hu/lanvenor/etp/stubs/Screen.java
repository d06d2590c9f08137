/*
 * Reads and drives a screen that is built in code, as a person would: fields are found by their
 * hint or label, buttons by their text. Used by the start (Launch) and by the tests.
 */
package hu.lanvenor.etp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class Screen {
    private Screen() { }

    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) if (all.get(i) instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) all.get(i);
            for (int j = 0; j < group.getChildCount(); j++) all.add(group.getChildAt(j));
        }
        return all;
    }

    /** The view whose text, hint or content description is the label, in the activity's window. */
    public static <T extends View> T find(Activity activity, Class<T> type, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (!type.isInstance(view) || view.getVisibility() != View.VISIBLE) continue;
            if (label.equals(String.valueOf(view.getContentDescription()))) return type.cast(view);
            if (view instanceof TextView && (label.contentEquals(((TextView) view).getText()) || label.equals(String.valueOf(((TextView) view).getHint())))) return type.cast(view);
        }
        throw new AssertionError("Nincs ilyen elem: " + label + "\n" + texts(activity));
    }

    public static void type(Activity activity, String label, String value) { find(activity, EditText.class, label).setText(value); }

    public static void click(Activity activity, String label) {
        find(activity, Button.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void choose(Activity activity, String label, String option) {
        Spinner spinner = find(activity, Spinner.class, label);
        for (int i = 0; i < spinner.getCount(); i++) if (option.equals(String.valueOf(spinner.getItemAtPosition(i)))) { spinner.setSelection(i); return; }
        throw new AssertionError("Nincs ilyen választás: " + option);
    }

    /** Every text that the activity's window shows, one a line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }
}
