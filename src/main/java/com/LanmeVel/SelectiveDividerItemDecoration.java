/*
 * A RecyclerView item decoration that reserves space and draws a divider before each item, except
 * the item at adapter position 0, in a vertical or horizontal list. Each item decides for itself:
 * a view holder that implements DividerAware answers, and any other holder falls back to
 * defaultVisible. getItemOffsets adds edge spacing at the first content item and the last item.
 * Where a divider applies, it also adds the padding plus the divider's own size. onDraw then
 * paints the divider into that reserved gap, just above or to the left of each visible child. The
 * constructor always sets hasHeader, so the first content item is taken to be position 1.
 */
package com.LanmeVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView ItemDecoration with selective divider drawing
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] THEME_ATTRS = {android.R.attr.listDivider};

    private Drawable divider;
    /**
     * This field defaults to false and is never assigned here, so holders without DividerAware get
     * no divider.
     */
    private boolean defaultVisible;
    private boolean hasHeader;
    private int padding;
    private int edgeSpacing;
    private int orientation;

    /**
     * Interface for a {@link RecyclerView.ViewHolder} that specifies if its divider should be drawn
     * or not.
     */
    public interface DividerAware {

        /**
         * @return true if the item divider associated with this holder should be drawn or false
         * otherwise.
         */
        boolean isDividerVisible();

    }

    /**
     * Creates the decoration.
     *
     * @param context     a context
     * @param attrs       attrs
     * @param orientation The values may be LinearLayoutManager.HORIZONTAL or LinearLayoutManager.VERTICAL
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider drawable is taken from the theme's listDivider attribute.
        TypedArray attributes = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        divider = attributes.getDrawable(0);
        attributes.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        // The same padding dimension also serves as the spacing at the list's ends.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        boolean shouldDrawDivider;
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof DividerAware) {
            shouldDrawDivider = ((DividerAware) viewHolder).isDividerVisible();
        } else {
            shouldDrawDivider = this.defaultVisible;
        }
        return shouldDrawDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // start: spacing before the first item, end: spacing after the last item
        int start = 0, end = 0;
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        // Start spacing goes to the first content item and end spacing to the last item. Because
        // of the else-if, a single content item that is both first and last receives only start
        // spacing. Example: with a header and 5 items, position 1 gets start spacing and position
        // 4 gets end spacing.
        if (position == (hasHeader ? 1 : 0))
            start = edgeSpacing;
        else if (position == itemCount - 1)
            end = edgeSpacing;

        // The divider gap holds the start spacing, the padding and the divider's size. Example,
        // vertical list: position 1, padding and edge spacing 16, divider height 2 gives a top
        // offset of 16 + 16 + 2 = 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                start += padding;
                outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                start += padding;
                outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);
            }

        } else {
            // Without a divider, only the edge spacing is applied, which is 0 for items in the
            // middle of the list.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Each divider spans the parent's width inside its left and right padding. Its bottom edge
     * sits on the child's top margin line, so the padding from getItemOffsets stays above the
     * divider.
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();

        // Counting starts at 0, and adapter position 0 has no divider. This is a child index,
        // not an adapter position.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) <= 0 || !shouldDrawDivider(child, parent)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the rounded translationY keeps the divider attached to its child while item
            // animations move it.
            int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
            int top = bottom - dividerHeight;
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    /**
     * Each divider spans the parent's height inside its top and bottom padding. Its right edge
     * touches the child's left margin line.
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();

        // Adapter position 0 is skipped, and the divider goes in the gap left of each
        // remaining child.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) <= 0 || !shouldDrawDivider(child, parent)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The translationX is rounded with +0.5 so the divider follows the child during
            // horizontal item animations.
            int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
            int left = right - dividerWidth;
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

}
