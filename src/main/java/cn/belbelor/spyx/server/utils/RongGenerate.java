/*
 * Renders a 96-pixel square PNG into the cache directory and returns its file URI, or null when
 * the file can't be written.
 */
package cn.belbelor.spyx.server.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import cn.belbelor.spyx.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a default avatar: the first letter of the name on a colour chosen by the id. */
public class RongGenerate {

    private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFF9575CD};

    public static String generateDefaultAvatar(String name, String id) {
        // One file per id, overwritten on each call; it needs App's instance to be set.
        File file = new File(App.getInstance().getCacheDir(), "avatar_" + id + ".png");
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The colour index is the absolute value of the hash modulo 5, e.g. a hash of 7 picks
        // index 2; a null id hashes as the text "null".
        canvas.drawColor(COLORS[Math.abs(String.valueOf(id).hashCode()) % COLORS.length]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        // Null or empty names draw a question mark.
        String letter = name == null || name.isEmpty() ? "?" : name.substring(0, 1);
        canvas.drawText(letter, 48, 64, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file).toString();
    }
}
