/*
 * Checks under Robolectric that a bitmap saved through BitmapUtil lands as a non-empty app file,
 * and that the asynchronous loader later shows it in an ImageView with its size and colour intact.
 */
package ir.cyvidor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import ir.cyvidor.app.utils.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
    @Test
    public void savedBitmapLoadsIntoImageView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapUtil.saveBitmap(app, bitmap, "pic.png");
        assertTrue(app.getFileStreamPath("pic.png").length() > 0);

        ImageView view = new ImageView(app);
        BitmapUtil.loadToImageViewAsync("pic.png", view);
        // Polls at most 100 times, 20 ms apart (about two seconds), draining the main looper each
        // round so the loader's posted result can reach the view.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Layer 1 of the TransitionDrawable holds the loaded bitmap; the 4x3 red image must come
        // back 4 wide and red at pixel (1, 1).
        Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1)).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));
    }
}
