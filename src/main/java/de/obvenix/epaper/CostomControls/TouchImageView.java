package de.obvenix.epaper.CostomControls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture can be zoomed with two fingers or a double tap and, while zoomed,
 * moved with one finger. The picture starts fitted into the view and centred; it is never made
 * smaller than that and never moved off the view's edges. A single tap is a click.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix mMatrix;
    private final float[] mValues = new float[9];
    /** Zoom relative to the fitted picture, MIN_SCALE..MAX_SCALE. */
    private float mScale = MIN_SCALE;
    /** Size of the picture when fitted (zoom 1). */
    private float mFitWidth;
    private float mFitHeight;
    private int mViewWidth;
    private int mViewHeight;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setClickable(true);
        fitImageToView();
    }

    /**
     * Every way of setting the picture (resource, bitmap, Picasso) ends here.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImageToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        fitImageToView();
    }

    /**
     * Scales the picture to fit the view, centres it and resets the zoom.
     */
    private void fitImageToView() {
        // The ImageView constructor may set a picture before init has run.
        if (mMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || mViewWidth == 0 || mViewHeight == 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float fit = Math.min(mViewWidth / dw, mViewHeight / dh);
        mFitWidth = fit * dw;
        mFitHeight = fit * dh;
        mScale = MIN_SCALE;
        mMatrix.setScale(fit, fit);
        mMatrix.postTranslate((mViewWidth - mFitWidth) / 2f, (mViewHeight - mFitHeight) / 2f);
        setImageMatrix(mMatrix);
    }

    /**
     * Multiplies the zoom by factor (kept within MIN_SCALE..MAX_SCALE) around the point px, py.
     */
    private void zoomBy(float factor, float px, float py) {
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
        factor = newScale / mScale;
        mScale = newScale;
        mMatrix.postScale(factor, factor, px, py);
        keepInView();
        setImageMatrix(mMatrix);
    }

    /**
     * Moves the picture back so that no gap opens at an edge; a picture smaller than the view is
     * centred in that direction.
     */
    private void keepInView() {
        mMatrix.getValues(mValues);
        float dx = correction(mValues[Matrix.MTRANS_X], mViewWidth, mFitWidth * mScale);
        float dy = correction(mValues[Matrix.MTRANS_Y], mViewHeight, mFitHeight * mScale);
        if (dx != 0 || dy != 0) {
            mMatrix.postTranslate(dx, dy);
        }
    }

    private static float correction(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - trans;
        }
        float minTrans = viewSize - contentSize;
        if (trans < minTrans) {
            return minTrans - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return 0;
    }

    /**
     * true while the zoomed picture can still be moved horizontally: direction < 0 towards its
     * left edge, direction > 0 towards its right edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mMatrix == null) {
            return false;
        }
        float contentWidth = mFitWidth * mScale;
        if (contentWidth <= mViewWidth) {
            return false;
        }
        mMatrix.getValues(mValues);
        float x = mValues[Matrix.MTRANS_X];
        if (direction < 0) {
            return x < -1f;
        }
        return x + contentWidth > mViewWidth + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float target = mScale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE;
            zoomBy(target / mScale, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mScale <= MIN_SCALE || mScaleDetector.isInProgress()) {
                return false;
            }
            mMatrix.postTranslate(-distanceX, -distanceY);
            keepInView();
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
