package galrolor.renlalor.renlalor.imageloader;

import android.content.Context;

import java.io.File;

/**
 * Downloaded pictures on disk, one file per URL in the app's cache directory.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();
    }

    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
