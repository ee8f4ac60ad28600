package galrolor.renlalor.renlalor.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows pictures from their URL: downloaded off the main thread, kept in memory and in the FileCache.
 */
public class ImageLoader {

    private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * The last URL asked for each view, so a recycled view only shows its latest picture. Main thread only.
     */
    private static Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

    private FileCache fileCache;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    /**
     * Shows the placeholder (0 = none) until the picture is there. A null or empty url keeps the placeholder.
     */
    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        imageViews.put(imageView, url);
        Bitmap bitmap = (url == null || url.length() == 0) ? null : memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholder);
        if (url == null || url.length() == 0) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = getBitmap(url);
                if (loaded == null) {
                    return;
                }
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    /**
     * Full size picture, from the file cache or the network. Blocks: call it off the main thread.
     */
    public Bitmap getBitmapForZoom(String url) {
        return getBitmap(url);
    }

    private Bitmap getBitmap(String url) {
        File file = fileCache.getFile(url);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        // Written aside then renamed, so two downloads of the same url never mix in one file.
        File part = new File(file.getPath() + "." + Thread.currentThread().getId());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            connection.disconnect();
            part.renameTo(file);
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            part.delete();
            return null;
        }
    }
}
