package com.LanmeVel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * <p>A TextView that always reports itself as focused. This permits scrolling text displays
 * through {@link #isFocused()}.</p>
 * <p/>
 * <p>A note on the implementation: to achieve the permanent focus, we override
 * {@link #onFocusChanged(boolean, int, android.graphics.Rect)} and
 * {@link #onWindowFocusChanged(boolean)} to ignore losing focus.
 */
public class ScrollingTextView extends TextView {

    /**
     * Initialize the view
     *
     * @param context The context
     */
    public ScrollingTextView(final Context context) {

        super(context);

    }

    /**
     * {@inheritDoc}
     */
    public ScrollingTextView(final Context context, final AttributeSet attrs) {

        super(context, attrs);

    }

    /**
     * {@inheritDoc}
     */
    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

    }

    /**
     * Always reporting focus lets the text keep scrolling without real focus.
     */
    @Override public boolean isFocused() {

        return true;

    }

    /**
     * Override {@link #onFocusChanged(boolean, int, android.graphics.Rect)} to ignore
     * the event when focus is lost.
     */
    @Override protected void onFocusChanged(final boolean focused, final int direction,
            final Rect previouslyFocusedRect) {

        // Gaining focus goes to super, while losing it is dropped, so the view never leaves its
        // focused state.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }

    }

    /**
     * Override {@link #onWindowFocusChanged(boolean)} to ignore
     * the event when window focus is lost.
     */
    @Override public void onWindowFocusChanged(final boolean hasWindowFocus) {

        // Losing window focus is dropped for the same reason, so scrolling continues when another
        // window comes to the front.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }

    }

}
