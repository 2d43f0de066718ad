package bible.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's shared helper: preferences, the text encoding of the bundled data, dates, and the
 * screens' common actions.
 */
public enum AppHelper {
    INSTANCE;

    /** The key that the bundled texts and the stored purchase record are encoded with. */
    private static final String DEFAULT_KEY = "DEFAULT";

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * Decodes a text of the bundled data: Base64 of its UTF-8 bytes, each XORed with the key's
     * bytes in turn (the key is the preference gmevobNazaret, "DEFAULT" by default).
     */
    public String decrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        return new String(xor(Base64.decode(text, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
    }

    /** The counterpart of {@link #decrypt} with the default key. */
    public String encode(String text) {
        return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), DEFAULT_KEY), Base64.NO_WRAP);
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return out;
    }

    /** Turns a stored note date ("yyyy-MM-dd HH:mm:ss") into the device's medium date. */
    public String formatDate(String date) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
