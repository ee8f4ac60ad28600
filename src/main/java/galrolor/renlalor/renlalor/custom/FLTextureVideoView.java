/*
 * Plays one video clip onto a TextureView's surface through a MediaPlayer that the view creates,
 * replaces and frees itself. setDataSource builds a fresh player and prepares it asynchronously.
 * play then either starts it at once or sets playWhenPrepared so that the prepared listener starts
 * it. The surface and the player can arrive in either order, and whichever comes second attaches
 * the surface. Size changes of the view or the video rerun the CENTER_CROP transform.
 */
package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView playing a video clip with a MediaPlayer, cropped to fill the view.
 */
public class FLTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        CENTER_CROP
    }

    public interface MediaPlayerListener {

        void onVideoPrepared();

        void onVideoEnd();
    }

    /**
     * Null until setDataSource runs, and again after stopPlayer or a failed source; each method
     * that uses it checks for null first.
     */
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ScaleType scaleType;
    private MediaPlayerListener listener;
    /**
     * Set only by the prepared listener and cleared by stopPlayer; start and pause are called only
     * when it is true.
     */
    private boolean prepared;
    /**
     * Holds a play request made before preparation ends; stop and stopPlayer cancel it.
     */
    private boolean playWhenPrepared;

    public FLTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTransform();
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * A null or unreadable source leaves the view without a player.
     */
    public void setDataSource(AssetFileDescriptor afd) {
        try {
            initPlayer();
            // The start offset and length pick out the clip inside a larger file, such as an asset
            // packed in the app.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    public void setDataSource(Context context, Uri uri) {
        try {
            initPlayer();
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    public void setLooping(boolean looping) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Starts now if the clip is ready, else as soon as it is.
     */
    public void play() {
        if (mediaPlayer == null) {
            return;
        }
        if (prepared) {
            mediaPlayer.start();
        } else {
            playWhenPrepared = true;
        }
    }

    public void stop() {
        playWhenPrepared = false;
        // Pausing and then seeking to 0 rewinds, so the next play starts from the beginning; a
        // clip that is not prepared or not playing is left alone.
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    /**
     * Frees the player; a new setDataSource is needed to play again.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playWhenPrepared = false;
    }

    private void initPlayer() {
        // Releases any previous player first, so the view owns at most one player at a time.
        stopPlayer();
        mediaPlayer = new MediaPlayer();
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (listener != null) {
                    listener.onVideoPrepared();
                }
                if (playWhenPrepared) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onVideoEnd();
                }
            }
        });
        // The video size is known only once the stream is read, so the crop is recomputed here as
        // well as when the view is resized.
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                updateTransform();
            }
        });
    }

    /**
     * The texture is stretched to the view by default; CENTER_CROP scales it back to the video's
     * ratio, large enough to cover the view, around the view's centre.
     */
    private void updateTransform() {
        if (mediaPlayer == null || scaleType != ScaleType.CENTER_CROP) {
            return;
        }
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a view of 1080 by 1920 and a video of 1920 by 1080 give scale = max(0.5625,
        // 1.778) = 1.778. The matrix scales x by 1920 × 1.778 / 1080 ≈ 3.16 and y by 1, so the
        // height fits and both sides overflow equally and are cut off.
        float scale = Math.max(getWidth() / videoWidth, getHeight() / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture; a new Surface is made on
        // the next onSurfaceTextureAvailable.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
