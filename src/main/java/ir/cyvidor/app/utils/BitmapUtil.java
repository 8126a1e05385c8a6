/*
 * Stores bitmaps as PNG files in the app's private storage and reads them back, either directly or
 * through an AsyncTask that decodes the file off the main thread and fades it into an ImageView.
 * loadToImageViewAsync starts the task, doInBackground calls loadBitmap with the view's context,
 * and onPostExecute on the UI thread wraps the result in a TransitionDrawable. The task holds the
 * view only weakly, so each stage quietly gives up when the view is gone or nothing was decoded.
 */
package ir.cyvidor.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";
    private static final int FADE_IN_DURATION = 200;

    /**
     * Writes the bitmap as a PNG into a file of that name in the app's private storage, replacing
     * any earlier file. A file-not-found error is only logged, and the finally block closes the
     * stream whether or not compression succeeded.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String picName) {
        FileOutputStream fOutputStream = null;
        try {
            fOutputStream = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } finally {
            try {
                if (fOutputStream != null)
                    fOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or BitmapFactory cannot decode it, so callers
     * must check the result.
     */
    private static Bitmap loadBitmap(Context context, String picName) {
        Bitmap b = null;
        FileInputStream fStream = null;
        try {
            fStream = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fStream);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } finally {
            if (fStream != null) {
                try {
                    fStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }

    /**
     * Returns at once; the decode runs in the background, and the view is updated later, or not at
     * all if it is gone by then.
     */
    public static void loadToImageViewAsync(String picName, ImageView imageView) {
        new LoadToImageViewTask(imageView).execute(picName);
    }

    /**
     * load a picture from internal storage and put in an image view
     */
    private static class LoadToImageViewTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so a pending task does not keep a discarded view, and its context, from
         * being garbage collected.
         */
        private WeakReference<ImageView> mImageViewReference;

        LoadToImageViewTask(ImageView imageView) {
            mImageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            ImageView imageView = mImageViewReference.get();

            if (imageView == null)
                return null;

            Context context = imageView.getContext();
            if (context == null)
                return null;

            // Only the first name passed to execute is used.
            return BitmapUtil.loadBitmap(context, strings[0]);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Fetched again because the view may have been collected while the decode ran.
            ImageView imageView = mImageViewReference.get();

            if (imageView == null || bitmap == null)
                return;

            Context context = imageView.getContext();
            if (context == null)
                return;

            // A new ARGB_8888 bitmap starts fully transparent, so the transition fades the picture
            // in from nothing over FADE_IN_DURATION milliseconds.
            Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = new BitmapDrawable(context.getResources(), bmp);
            arrayDrawable[1] = new BitmapDrawable(context.getResources(), bitmap);

            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(FADE_IN_DURATION);
        }
    }
}
