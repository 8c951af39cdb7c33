/*
 * Static helpers for a libGDX game: pulling one named entry out of a zip stream into a directory,
 * testing an angle's direction, logging native heap use, hashing a string to MD5 hex, and drawing
 * text aligned to a point. The helpers are independent, except that every drawAlignedText call
 * measures text with the single shared textMeasurer layout.
 */
package app.bridge;

import android.os.Debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class GameUtils {

    /**
     * Shared by all drawAlignedText calls and overwritten on each one.
     */
    public static final GlyphLayout textMeasurer = new GlyphLayout();

    /**
     * Walks every entry and copies each one named exactly woodbridges.xml to targetDir plus that
     * name; no separator is added, so targetDir must end with one, and a later duplicate entry
     * overwrites an earlier one. Closing the zip stream in the finally block also closes the
     * caller's inputStream.
     */
    public static void extractWoodbridgesXml(InputStream inputStream, String targetDir) throws IOException {
        int read;
        byte buffer[] = new byte[1024];
        ZipInputStream zipStream = new ZipInputStream(inputStream);
        ZipEntry entry;
        FileOutputStream outputStream;
        try {
        while((entry = zipStream.getNextEntry()) != null) {
            if("woodbridges.xml".compareTo(entry.getName()) == 0) {
                outputStream = new FileOutputStream((new StringBuilder()).append(targetDir).append("woodbridges.xml").toString());
                try {
                // read returns -1 at the end of the current entry, so only that entry's bytes are
                // copied.
                while((read = zipStream.read(buffer, 0, 1024)) > -1)  {
                    outputStream.write(buffer, 0, read);
                }
                } finally {
                outputStream.close();
                }
            }
            zipStream.closeEntry();
        }
        } finally {
        zipStream.close();
        }
    }

    /**
     * Strips whole turns of 2π until the angle lies strictly between -2π and 2π, then reports
     * whether its magnitude is at least π/2. For example, 7.0 reduces to about 0.717 and gives
     * false, while -2.0 gives true.
     */
    public static boolean isAngleBeyondRight(float angle) {
        while(angle >= 6.2831855F)  {
            angle -= 6.2831855F;
        }
        while(angle <= -6.2831855F)  {
            angle += 6.2831855F;
        }
        return angle >= 1.5707964F || angle <= -1.5707964F;
    }

    public static void logMemoryUsage() {
        // Native heap bytes divided by 1048576 give mebibytes, printed with three decimals.
        Gdx.app.log("RAM", String.format("%.3f MB", new Object[] {
            Float.valueOf((float)Debug.getNativeHeapAllocatedSize() / 1048576F)
        }));
    }

    public static String md5Hex(String input) {
        StringBuilder stringbuilder = new StringBuilder();
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(input.getBytes("UTF-8"));
            for(byte value : messagedigest.digest())  {
                // Masking with 0xf after the shift drops the sign extension of negative bytes, so
                // the byte 0xA5 (-91) becomes "a" then "5".
                stringbuilder.append(Character.forDigit(value >> 4 & 0xf, 16));
                stringbuilder.append(Character.forDigit(value & 0xf, 16));
            }
        }
		catch(NoSuchAlgorithmException noSuchAlgorithmException) {
            // returns whatever was built so far
        }
		catch(UnsupportedEncodingException unsupportedEncodingException) {
            // returns whatever was built so far
        }
        return stringbuilder.toString().toLowerCase();
    }

    public static void drawAlignedText(SpriteBatch spriteBatch, BitmapFont bitmapFont, String text, float height, float x, float y, int horizontalAlign, int verticalAlign) {
        // lineHeight already includes the current scale, so this picks the scale at which one line
        // is exactly height tall. For example, a lineHeight of 20 at scale 1 with height 40 gives
        // scale 2.
        bitmapFont.getData().setScale(height * bitmapFont.getData().scaleY / bitmapFont.getData().lineHeight);
        float scale = bitmapFont.getData().scaleY;
        // measure at a large scale for precision, then restore the scale
        bitmapFont.getData().setScale(scale * 1000F);
        GlyphLayout layout = textMeasurer;
        layout.setText(bitmapFont, text, bitmapFont.getColor(), 0, Align.left, false);
        // Dividing by 1000 turns the width measured at 1000 times the scale back into the width at
        // the real scale.
        float width = layout.width / 1000F;
        bitmapFont.getData().setScale(scale);
        // horizontal: 1 left, 2 center, 3 right; anything else draws nothing
        switch(horizontalAlign) {
        case 1:
            break;

        case 2:
            x -= width / 2F;
            break;

        case 3:
            x -= width;
            break;

        default:
            return;
        }
        // vertical: 4, 5 and 6 shift by none, half and one line height; anything else draws nothing
        switch(verticalAlign) {
        case 4:
            break;

        case 5:
            y += bitmapFont.getData().lineHeight / 2F;
            break;

        case 6:
            y += bitmapFont.getData().lineHeight;
            break;

        default:
            return;
        }
        bitmapFont.draw(spriteBatch, text, x, y);
    }
}
