/*
 * Checks four custom view types under Robolectric, using one activity built per test instance. It
 * covers the sliding panel's duration attribute and its hide-on-fade listener, the scrolling text
 * view keeping focus, and the divider decoration choosing rows by their holders. It also covers
 * the three scrim-inset layouts, which should start drawing only after window insets arrive.
 * Private members are reached by reflection, and RecordingCanvas notes each rectangle a drawing
 * call targets, keeping both the whole rectangle and its top edge for the assertions.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up activity and
     * never sees views another test attached.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelTakesItsDurationAndHidesWhenTheFadeEnds() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "750").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // The fade animation is private, so it is read by reflection to check the duration parsed
        // from the 750 attribute.
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertEquals(750, fade.getDuration());

        // The fade is started, then its end listener is called by hand rather than waiting for the
        // animation to run, so no clock needs advancing.
        panel.startAnimation(fade);
        panel.hideListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void scrollingTextViewKeepsFocusAfterLosingIt() {
        ScrollingTextView view = new ScrollingTextView(activity, Robolectric.buildAttributeSet().build());
        // The view is made focusable in touch mode and attached to the decor view so that
        // requestFocus can succeed.
        view.setFocusableInTouchMode(true);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view);
        assertTrue(view.requestFocus());
        // Focus is cleared and the window is reported as unfocused, yet the view is expected to
        // still report itself focused.
        view.clearFocus();
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void dividerIsDrawnOnlyForHoldersThatAskForIt() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Rows 1 and 3 ask for a divider, row 2 does not, row 4 is not DividerAware.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                // Type 2 gives a plain holder that is not DividerAware; types 1 and 0 give Holder
                // with the divider shown or hidden.
                if (viewType == 2) {
                    return new RecyclerView.ViewHolder(row) { };
                }
                boolean visible = viewType == 1;
                return new Holder(row, visible);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                // Position 4 maps to type 2, other odd positions to 1 and even ones to 0. So rows
                // 1 and 3 ask for a divider and rows 0 and 2 do not.
                return position == 4 ? 2 : position % 2;
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // Measured and laid out at 300 by 600, so all five 40-pixel rows are attached and
        // getChildAt(i) returns row i.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The expected offsets are built from the theme's listDivider drawable height and the
        // material_padding dimension.
        TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int dividerHeight = theme.getDrawable(0).getIntrinsicHeight();
        theme.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        int[] tops = new int[5];
        for (int i = 0; i < 5; i++) {
            Rect out = new Rect();
            // Only the top offset of each row is kept; row 0 is gathered but not asserted.
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            tops[i] = out.top;
        }
        // Row 1 expects one padding more than row 3, though both ask for a divider. Row 2 gets no
        // offset because its holder hides the divider, and row 4 because its holder is not
        // DividerAware.
        assertEquals(padding + padding + dividerHeight, tops[1]);
        assertEquals(0, tops[2]);
        assertEquals(padding + dividerHeight, tops[3]);
        assertEquals(0, tops[4]);

        RecordingCanvas canvas = new RecordingCanvas();
        decoration.onDraw(canvas, list, new RecyclerView.State());
        List<Integer> drawnAbove = new ArrayList<>();
        for (int i = 1; i < 5; i++) {
            // A divider counts as drawn above row i when some recorded top sits exactly
            // dividerHeight above the row's top; a row at top 40 needs a recorded top of 40 minus
            // dividerHeight.
            if (canvas.drawn.contains(list.getChildAt(i).getTop() - dividerHeight)) {
                drawnAbove.add(i);
            }
        }
        assertEquals(List.of(1, 3), drawnAbove);
    }

    @Test
    public void scrimInsetsLayoutsDrawTheirScrimOnceInsetsArrive() throws Exception {
        // Each layout class is built through its public (Context, AttributeSet) constructor with
        // the same insetForeground colour attribute.
        for (Class<? extends ViewGroup> type : List.of(ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.insetForeground, "#80000000").build();
            Constructor<? extends ViewGroup> constructor =
                    type.getConstructor(android.content.Context.class, AttributeSet.class);
            ViewGroup layout = constructor.newInstance(activity, attrs);
            layout.layout(0, 0, 200, 400);
            // Before any insets arrive, the layout is expected to skip drawing and leave the
            // canvas empty.
            assertTrue(type.getSimpleName(), layout.willNotDraw());

            RecordingCanvas before = new RecordingCanvas();
            layout.draw(before);
            assertTrue(before.drawn.isEmpty());

            // fitSystemWindows is protected on View, so it is called by reflection; a true result
            // means the layout took the insets.
            java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            // Insets of top 24 and bottom 48 on a 200 by 400 layout should give a top band from y
            // 0 to 24 and a bottom band from y 400 - 48 = 352 to 400, both full width.
            assertTrue((Boolean) fit.invoke(layout, new Rect(0, 24, 0, 48)));
            assertFalse(type.getSimpleName(), layout.willNotDraw());

            RecordingCanvas after = new RecordingCanvas();
            layout.draw(after);
            assertTrue(type.getSimpleName(), after.rects.contains(new Rect(0, 0, 200, 24)));
            assertTrue(type.getSimpleName(), after.rects.contains(new Rect(0, 352, 200, 400)));
        }
    }

    /**
     * Fixes its divider flag at construction and returns it from isDividerVisible.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        private final boolean visible;

        Holder(View row, boolean visible) {
            super(row);
            this.visible = visible;
        }

        @Override
        public boolean isDividerVisible() {
            return visible;
        }
    }

    /** Records the rectangles that drawables draw into it. */
    static class RecordingCanvas extends Canvas {
        /**
         * drawn keeps only each rectangle's top edge in draw order, for the divider check; rects
         * keeps whole rectangles, for the scrim check.
         */
        final List<Integer> drawn = new ArrayList<>();
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas() {
            // Backed by a 400 by 800 bitmap, which is larger than every layout or list drawn in
            // these tests.
            super(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Copied so that later changes to the caller's Rect do not alter the recorded one.
            record(new Rect(r));
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            Rect rect = new Rect();
            // Float rectangles are rounded to whole pixels so they compare equal to the integer
            // Rects used in the assertions.
            r.round(rect);
            record(rect);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // The int casts truncate toward zero, unlike the rounding used for RectF.
            record(new Rect((int) left, (int) top, (int) right, (int) bottom));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // For bitmaps only the destination rectangle is recorded, since that is where the
            // pixels land on the canvas.
            record(new Rect(dst));
        }

        private void record(Rect rect) {
            rects.add(rect);
            drawn.add(rect.top);
        }
    }
}
