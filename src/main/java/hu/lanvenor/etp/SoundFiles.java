/*
 * The user's own reminder sounds. copy takes a picked audio file into the app's files under a
 * choice of the form "custom:<uuid>" and remembers the file's name; this read-only provider serves
 * the copy as content://hu.lanvenor.etp.sounds/<uuid>, so the notification system can play it.
 */
package hu.lanvenor.etp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SoundFiles extends ContentProvider {
    private static final String PREFIX = "custom:";

    static boolean valid(String choice) { return choice != null && choice.matches("custom:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"); }
    private static File file(Context context, String choice) { return new File(new File(context.getFilesDir(), "sounds"), choice.substring(PREFIX.length())); }
    static boolean exists(Context context, String choice) { return valid(choice) && file(context, choice).isFile(); }
    static Uri uri(Context context, String choice) { return Uri.parse("content://" + context.getPackageName() + ".sounds/" + choice.substring(PREFIX.length())); }
    static String label(Context context, String choice) { return context.getSharedPreferences("sounds", Context.MODE_PRIVATE).getString(choice, "Saját hang"); }
    /** The copied sounds that are still there, for the sound pickers. */
    static List<String> list(Context context) {
        List<String> out = new ArrayList<>();
        for (String choice : context.getSharedPreferences("sounds", Context.MODE_PRIVATE).getAll().keySet()) if (exists(context, choice)) out.add(choice);
        return out;
    }
    /** Copies the picked file in, at most 50 MB, and returns its choice. */
    static String copy(Context context, Uri source) throws Exception {
        String choice = PREFIX + UUID.randomUUID(), name = source.getLastPathSegment();
        byte[] data;
        try (InputStream in = context.getContentResolver().openInputStream(source)) { data = VaultStore.readAll(in, 50 * 1024 * 1024); }
        try (Cursor cursor = context.getContentResolver().query(source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        }
        File target = file(context, choice); target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) { out.write(data); }
        context.getSharedPreferences("sounds", Context.MODE_PRIVATE).edit().putString(choice, name).apply();
        return choice;
    }

    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String choice = PREFIX + uri.getLastPathSegment();
        if (!"r".equals(mode) || !exists(getContext(), choice)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(getContext(), choice), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) { return "audio/*"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
