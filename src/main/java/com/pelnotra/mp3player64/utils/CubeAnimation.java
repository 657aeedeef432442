package com.pelnotra.mp3player64.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a fragment's view like the face of a cube when the fragments are switched.
 * <p>Directions: 1 up, 2 down, 3 left, 4 right (the way the content moves).</p>
 */
public class CubeAnimation extends Animation {

    private static final int UP = 1;
    private static final int LEFT = 3;
    private static final int RIGHT = 4;

    private final int mDirection;
    private final boolean mEnter;
    private final Camera mCamera = new Camera();
    private int mWidth;
    private int mHeight;

    private CubeAnimation(int direction, boolean enter, long duration) {
        mDirection = direction;
        mEnter = enter;
        setDuration(duration);
    }

    /**
     * Creates the cube animation of an entering or exiting view.
     *
     * @param direction 1 up, 2 down, 3 left, 4 right
     * @param enter     true for the view coming in, false for the view going out
     * @param duration  duration in milliseconds
     * @return the animation
     */
    public static CubeAnimation create(int direction, boolean enter, long duration) {
        return new CubeAnimation(direction, enter, duration);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Position of the face: 0 is in front, -1 before it (left or above), 1 after it (right or below)
        float position;
        if (mDirection == LEFT || mDirection == UP) {
            position = mEnter ? 1 - interpolatedTime : -interpolatedTime;
        } else {
            position = mEnter ? interpolatedTime - 1 : interpolatedTime;
        }

        boolean horizontal = mDirection == LEFT || mDirection == RIGHT;
        float pivotX = 0, pivotY = 0, dx = 0, dy = 0;

        mCamera.save();
        if (horizontal) {
            // turn around the edge shared with the front face
            pivotX = position < 0 ? mWidth : 0;
            pivotY = mHeight / 2f;
            dx = position * mWidth;
            mCamera.rotateY(90 * position);
        } else {
            pivotX = mWidth / 2f;
            pivotY = position < 0 ? mHeight : 0;
            dy = position * mHeight;
            mCamera.rotateX(-90 * position);
        }
        Matrix matrix = t.getMatrix();
        mCamera.getMatrix(matrix);
        mCamera.restore();

        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX + dx, pivotY + dy);
    }
}
