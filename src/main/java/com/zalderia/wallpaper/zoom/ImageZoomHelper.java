/*
 * Becomes the ImageView's touch listener and feeds every touch to a ScaleGestureDetector. At zoom
 * 1 the view uses the fit scale type. Once a pinch goes above 1, it switches to MATRIX mode,
 * starting from the matrix that the fit type produced and post-scaling it around the pinch focus.
 * zoom tracks the total factor clamped to 1..4, so pinching back to 1 restores the fit scale type.
 */
package com.zalderia.wallpaper.zoom;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom of an ImageView, from 1x (the fit scale type) up to 4x.
 */
public class ImageZoomHelper implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final float MAX_ZOOM = 4f;
    private final ImageView imageView;
    private final ScaleGestureDetector detector;
    private ImageView.ScaleType fitType = ImageView.ScaleType.FIT_CENTER;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * The total scale over the fit size; exactly 1 means unzoomed, which update and onScaleBegin
     * test for.
     */
    private float zoom = 1f;

    public ImageZoomHelper(ImageView imageView) {
        this.imageView = imageView;
        this.detector = new ScaleGestureDetector(imageView.getContext(), this);
        // Replaces any touch listener the view already had.
        imageView.setOnTouchListener(this);
    }

    /**
     * The scale type the picture is shown with while not zoomed.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        fitType = scaleType;
        resetZoom();
    }

    /**
     * Refits after a new picture: back to the fit scale type, which sizes it anew.
     */
    public void update() {
        // A zoomed picture keeps its matrix; only an unzoomed one is refitted.
        if (zoom == 1f) {
            imageView.setScaleType(fitType);
        }
    }

    public void resetZoom() {
        zoom = 1f;
        imageView.setScaleType(fitType);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
        if (zoom == 1f) {
            // The fit matrix is captured only when starting from 1x, so a later pinch continues
            // from the current zoom instead of restarting.
            baseMatrix.set(imageView.getImageMatrix());
            zoomMatrix.set(baseMatrix);
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleDetector) {
        // From zoom 3, a gesture factor of 1.5 would give 4.5, which is clamped to 4; factor
        // becomes 4/3, so the matrix grows only by what the clamp allows.
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * scaleDetector.getScaleFactor()));
        float factor = next / zoom;
        zoom = next;
        if (zoom == 1f) {
            imageView.setScaleType(fitType);
        } else {
            // Post-scaling by the step ratio keeps the matrix equal to the fit matrix times the
            // total zoom, anchored at the fingers.
            zoomMatrix.postScale(factor, factor, scaleDetector.getFocusX(), scaleDetector.getFocusY());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(zoomMatrix);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleDetector) {
    }
}
