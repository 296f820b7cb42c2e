/*
 * A LinearLayout that records the system window insets and paints a scrim drawable over the top,
 * bottom, left and right strips they cover, after its children have drawn. The drawable comes from
 * the ScrimInsetsFrameLayout styleable in init, and drawing starts switched off. fitSystemWindows
 * keeps a copy of the insets, enables drawing only when a drawable was found, and posts an
 * invalidate for the next animation frame. draw uses the stored insets to size each band. The
 * drawable's callback is bound to this view between attach and detach.
 */
package com.LanmeVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} layout that allows you to
 * specify a {@link Drawable} that will be placed in areas where
 * the system insets of the window have been set.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

        public static interface InsetsCallback {

        }

        private InsetsCallback insetsCallback;

        private Drawable scrimDrawable;

        private Rect scrimBounds;

        private Rect lastInsets;

        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
                super(context, attrs);
                init(context, attrs, 0);
        }

        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                init(context, attrs, defStyle);
        }

        private void init(Context context, AttributeSet attrs, int defStyle) {

                scrimBounds = new Rect();

                // Attributes are read through the ScrimInsetsFrameLayout declare-styleable, so XML
                // for this layout uses that styleable's attribute names.
                TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
                if (attributes == null) {
                        return;
                }

                scrimDrawable = attributes.getDrawable(0);

                attributes.recycle();

                // With drawing disabled, draw is not called at all until insets arrive and a
                // drawable is present.
                setWillNotDraw(true);

        }

        @Override
        protected boolean fitSystemWindows(Rect insets) {

                // Returning true marks the insets as consumed, so children are not padded for
                // them. The copy keeps the values after the call returns.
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
                        // The canvas is shifted by the scroll position so the bands stay pinned to
                        // the visible edges, not to the scrolled content.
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

                        // Restores the canvas to the state saved before the translation, so later
                        // drawing on the canvas is not shifted.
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
