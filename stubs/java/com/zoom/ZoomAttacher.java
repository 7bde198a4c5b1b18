package com.zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Replacement for the pinch-zoom helper library that the image tabs use, which can't be had here:
 * a pinch scales the image between minScale and maxScale, a drag moves the zoomed image, a single
 * tap is reported, and every change reports the displayed rectangle.
 */
public class ZoomAttacher implements View.OnTouchListener {
    public static float maxScale = 3.0f;
    public static float minScale = 1.0f;

    public interface MatrixChangeListener {
        void onMatrixChanged(RectF rect);
    }

    public interface ViewTapCallback {
        void onViewTap(View view, float x, float y);
    }

    private final ImageView imageView;
    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private MatrixChangeListener matrixChangeListener;
    private ViewTapCallback viewTapListener;

    public ZoomAttacher(ImageView imageView) {
        this.imageView = imageView;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // the image as FIT_CENTER shows it, which the zoom then scales
            fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(fitMatrix);
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = Math.max(minScale, Math.min(maxScale, getScale() * detector.getScaleFactor()));
                        float factor = scale / getScale();
                        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        update();
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > minScale) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    update();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(ZoomAttacher.this.imageView, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setOnMatrixChangeListener(MatrixChangeListener listener) {
        matrixChangeListener = listener;
    }

    public void setOnViewTapListener(ViewTapCallback listener) {
        viewTapListener = listener;
    }

    public float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // while zooming or zoomed the pager and pull-to-refresh leave the gesture to the image
        view.getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || getScale() > minScale);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void update() {
        if (getScale() <= minScale) {
            // back at rest the image is centred again
            zoomMatrix.reset();
        }
        Matrix matrix = new Matrix(fitMatrix);
        matrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(matrix);
        Drawable drawable = imageView.getDrawable();
        if (matrixChangeListener != null && drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            matrixChangeListener.onMatrixChanged(rect);
        }
    }
}
