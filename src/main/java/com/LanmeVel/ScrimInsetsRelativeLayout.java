/*
 * A RelativeLayout that keeps the most recent system window insets and draws a scrim drawable over
 * the four edge regions they describe, after the children are drawn. init loads the drawable
 * through the ScrimInsetsFrameLayout styleable and disables drawing. Each fitSystemWindows call
 * copies the insets, re-enables drawing when a drawable exists, and schedules a redraw. draw sizes
 * the top, bottom, left and right rectangles from those insets. The drawable's callback points at
 * this view only while it is attached, so an animated scrim can request redraws.
 */
package com.LanmeVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link android.widget.RelativeLayout} layout that allows you to
 * specify a {@link Drawable} that will be placed in areas where
 * the system insets of the window have been set.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

        public static interface InsetsCallback {

        }

        private InsetsCallback insetsCallback;

        private Drawable scrimDrawable;

        private Rect scrimBounds;

        private Rect lastInsets;

        public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
                super(context, attrs);
                init(context, attrs, 0);
        }

        public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                init(context, attrs, defStyle);
        }

        private void init(Context context, AttributeSet attrs, int defStyle) {

                scrimBounds = new Rect();

                // The same ScrimInsetsFrameLayout attribute set is used here. Index 0 of it
                // supplies the scrim drawable.
                TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
                if (attributes == null) {
                        return;
                }

                scrimDrawable = attributes.getDrawable(0);

                attributes.recycle();

                // Drawing is off until both insets and a drawable are known. fitSystemWindows then
                // decides whether it is turned back on.
                setWillNotDraw(true);

        }

        @Override
        protected boolean fitSystemWindows(Rect insets) {

                // The insets are copied for use in later draw passes. Returning true consumes
                // them, so the children do not receive them as padding.
                lastInsets = new Rect(insets);
                setWillNotDraw(scrimDrawable == null);
                ViewCompat.postInvalidateOnAnimation(this);

                return true;

        }

        @Override
        protected void onAttachedToWindow() {

                super.onAttachedToWindow();
                if (scrimDrawable != null) {
                        scrimDrawable.setCallback(this);
                }

        }

        @Override
        protected void onDetachedFromWindow() {

                super.onDetachedFromWindow();
                if (scrimDrawable != null) {
                        scrimDrawable.setCallback(null);
                }

        }

        @Override
        public void draw(Canvas canvas) {

                super.draw(canvas);

                int width = getWidth();
                int height = getHeight();

                if (lastInsets != null && scrimDrawable != null) {
                        final int saveCount = canvas.save();
                        // The canvas is offset by the current scroll so each band lands on the
                        // view's on-screen edge.
                        canvas.translate(getScrollX(), getScrollY());

                        // Top
                        scrimBounds.set(0, 0, width, lastInsets.top);
                        scrimDrawable.setBounds(scrimBounds);
                        scrimDrawable.draw(canvas);

                        // Bottom
                        scrimBounds.set(0, height - lastInsets.bottom, width, height);
                        scrimDrawable.setBounds(scrimBounds);
                        scrimDrawable.draw(canvas);

                        // Left
                        scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
                        scrimDrawable.setBounds(scrimBounds);
                        scrimDrawable.draw(canvas);

                        // Right
                        scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
                        scrimDrawable.setBounds(scrimBounds);
                        scrimDrawable.draw(canvas);

                        canvas.restoreToCount(saveCount);
                }

        }

        /**
         * Set an insets listener on this view.
         *
         * @param insetsCallback The insets listener.
         */
        public void setOnInsetsCallback(InsetsCallback insetsCallback) {
                this.insetsCallback = insetsCallback;
        }

}
