/*
 * Displays one picture through a single image matrix that starts as a centred fit and is then
 * changed in place. Pinches scale the matrix around the fingers' focus within the zoom range, and
 * one-finger moves translate it. After each change, keepInView shifts the picture so it stays
 * centred or covers the view. A new bitmap or a new view size resets the matrix to the fit.
 */
package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView fitting its picture, which two fingers zoom (up to maxZoom) and one finger moves.
 */
public class FLTouchImageView extends ImageView {

    private Matrix matrix = new Matrix();
    /** Zoom over the fitted size, from 1 to maxZoom. */
    private float zoom = 1f;
    private float maxZoom = 3f;
    private float lastX;
    private float lastY;
    private int lastPointerCount;
    private ScaleGestureDetector scaleDetector;

    public FLTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: zoom 2.5 with a pinch factor of 1.5 gives 3.75, clamped to 3, so the
                // matrix scales by 3 / 2.5 = 1.2. At zoom 1, a pinch in gives a ratio of 1 and
                // nothing shrinks.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                keepInView();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // One finger moves the picture; a change in the number of fingers only takes the new position.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && lastPointerCount == 1 && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            keepInView();
        }
        lastX = event.getX();
        lastY = event.getY();
        // After a finger lifts, the event's first pointer may be a different finger, so storing 0
        // here makes the next move only record the position instead of jumping.
        lastPointerCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : event.getPointerCount();
        return true;
    }

    /**
     * Shows the whole picture centred, at zoom 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // With no picture or no size yet this does nothing; onSizeChanged calls it again once the
        // view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Centres the picture on a side where it is smaller than the view, else keeps the view covered.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private float correction(float start, float end, float size) {
        // Example on a view 1000 wide: a picture from 100 to 600 fits, so it moves by 500 / 2 −
        // 100 = 150 and is centred. One from 50 to 2050 moves by −50, so its edge meets the view's
        // edge. One from −1500 to 500 moves by 500.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
