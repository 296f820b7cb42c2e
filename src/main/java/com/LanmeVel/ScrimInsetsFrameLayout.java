/*
 * A FrameLayout that remembers the window insets it is given and paints a scrim drawable over
 * those edge strips on top of its children. init reads the drawable and turns drawing off.
 * fitSystemWindows stores the insets, turns drawing back on only when a drawable exists, and
 * schedules a redraw. draw then paints the four bands. Attaching and detaching link the drawable's
 * callback to this view, so an animated drawable can invalidate it only while the view is in a
 * window.
 */
package com.LanmeVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link android.widget.FrameLayout} layout that allows you to
 * specify a {@link Drawable} that will be placed in areas where
 * the system insets of the window have been set.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private InsetsCallback insetsCallback;

    private Drawable scrimDrawable;

    private Rect scrimBounds;

    private Rect lastInsets;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        scrimBounds = new Rect();

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }

        // Reads index 0 of the styleable array. The result is null when the attribute is not set,
        // and draw then skips the scrim.
        scrimDrawable = attributes.getDrawable(0);

        attributes.recycle();

        // Drawing stays off until fitSystemWindows has supplied insets, because before that there
        // is nothing to paint.
        setWillNotDraw(true);

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // The insets are copied rather than stored by reference. Returning true consumes them, so
        // the insets are not applied to the children.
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
            // Translating by the scroll offset keeps the bands on the view's visible edges even
            // when the content is scrolled.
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

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface InsetsCallback {

    }

}
