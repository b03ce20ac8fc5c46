/*
 * Draws the swipe-to-delete look for RecyclerView rows; subclasses supply the rest of the
 * ItemTouchHelper callback. The constructor resolves the red color, a CLEAR-mode paint and the
 * trash icon with its size once, so drawing reuses them. onChildDraw lets the base class move the
 * row, then paints the red strip and the icon in the space the row uncovers on its right as it
 * moves left (negative dX).
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sagacom.lazer1033.R;

/**
 * Provides common functionality for RecyclerView swipe-left to delete
 */
public abstract class RecyclerItemTouchHelper extends ItemTouchHelper.Callback {

    public final int backgroundColor;

    public final ColorDrawable mBackground = new ColorDrawable();

    /**
     * PorterDuff CLEAR erases the pixels it draws over, which wipes the leftover background.
     */
    public final Paint mClearPaint;

    public final int intrinsicWidth;

    public final int intrinsicHeight;

    public final Drawable deleteDrawable;


    public RecyclerItemTouchHelper(Context context) {
        backgroundColor = context.getColor(R.color.swipe_delete_red);

        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = context.getDrawable(R.drawable.trash_icon_white);

        if (deleteDrawable != null) {
            intrinsicWidth = deleteDrawable.getIntrinsicWidth();
            intrinsicHeight = deleteDrawable.getIntrinsicHeight();
        } else {
            // With no icon both sizes are zero and onChildDraw skips drawing an icon.
            intrinsicWidth = intrinsicHeight = 0;
        }
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        // A zero offset with no active touch means the row is back in place, so the strip is
        // erased instead of painted.
        boolean isCancelled = dX == 0 && !isCurrentlyActive;

        if (isCancelled) {
            // Draw clear space where background was
            c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), mClearPaint);
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        // Draw red background
        mBackground.setColor(backgroundColor);
        // The strip runs from the row's right edge back by the swipe distance; the cast truncates
        // dX toward zero.
        mBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        mBackground.draw(c);

        // Draw trash icon in background
        if (deleteDrawable != null) {
            // The icon is centered vertically and inset from the right edge by the same margin;
            // with height 100, a 40x40 icon and right edge 500 at top 0, bounds are left 430, top
            // 30, right 470, bottom 70.
            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getRight() - (itemHeight - intrinsicHeight) / 2 - intrinsicWidth;
            int deleteIconRight = itemView.getRight() - (itemHeight - intrinsicHeight) / 2;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;
            deleteDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            deleteDrawable.draw(c);
        }
    }
}
