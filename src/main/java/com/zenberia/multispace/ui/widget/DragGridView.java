/*
 * Records every touch-down point in dispatchTouchEvent, so startDrag can find the tile under it.
 * While a drag runs, the grid intercepts the gesture. A move past the touch slop swaps the dragged
 * item into the tile under the finger through DragAdapter.moveItem and
 * DragMoveListener.reOrderItems, and the hidden slot follows the item. Up or cancel ends the drag
 * and shows every tile again. The adapter must implement DragAdapter, because it is cast without a
 * check.
 */
package com.zenberia.multispace.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * Grid whose tiles can be dragged to a new place after a long press. The adapter starts a drag
 * with startDrag; releasing without moving counts as a plain long click on the tile.
 */
public class DragGridView extends GridView {

    private DragMoveListener dragMoveListener;
    /**
     * The local coordinates feed pointToPosition, and the raw screen coordinates are passed on to
     * onLongClick.
     */
    private int downX, downY, downRawX, downRawY;
    private boolean dragging = false;
    private boolean moved = false;
    /**
     * INVALID_POSITION while idle. During a drag it always names the slot the dragged item
     * currently sits in.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * The child view lifted in startDrag. It is not updated as the item moves, so onLongClick and
     * onStopMove receive this original view.
     */
    private View dragView;

    public DragGridView(Context context) {
        super(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragMoveListener(DragMoveListener listener) {
        this.dragMoveListener = listener;
    }

    /**
     * Starts dragging the tile under the last touch-down point, if the listener allows it.
     */
    public void startDrag() {
        int position = pointToPosition(downX, downY);
        if (position == INVALID_POSITION || dragMoveListener == null || !dragMoveListener.canDrag(position)) {
            return;
        }
        dragPosition = position;
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible position. For example, position 12 with first visible 8 gives child 4.
        dragView = getChildAt(position - getFirstVisiblePosition());
        dragging = true;
        // Reset on every drag, so a release before any move past the slop still counts as a long
        // click.
        moved = false;
        dragMoveListener.onStartMove(dragView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees each event before any child does, so the down point is known
        // even when a child consumes it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            downRawX = (int) ev.getRawX();
            downRawY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, intercepting sends the rest of the gesture to onTouchEvent here instead
        // of to the children.
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Jitter inside the slop square around the down point is ignored. With a slop of 8
                // px, a move of (5, 3) does nothing. Once moved is set, this check is skipped for
                // the rest of the drag.
                if (!moved && Math.abs(ev.getX() - downX) < slop && Math.abs(ev.getY() - downY) < slop) {
                    break;
                }
                moved = true;
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Each swap moves the data and then makes the target the new dragPosition.
                // Dragging from 2 over 5 calls moveItem(2,5) and reOrderItems(2,5), then hides
                // slot 5, and the next swap starts from 5.
                if (target != INVALID_POSITION && target != dragPosition && dragMoveListener.canDrag(target)) {
                    DragAdapter adapter = (DragAdapter) getAdapter();
                    adapter.moveItem(dragPosition, target);
                    dragMoveListener.reOrderItems(dragPosition, target);
                    dragPosition = target;
                    adapter.setHiddenPosition(target);
                } else if (target == dragPosition) {
                    ((DragAdapter) getAdapter()).setHiddenPosition(dragPosition);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A long press released in place opens the tile's options.
                if (!moved) dragMoveListener.onLongClick(dragView, dragPosition, downRawX, downRawY);
                stopDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // stopDrag runs first, so the listener gets onStopMove before onForceStop.
                stopDrag();
                dragMoveListener.onForceStop();
                break;
        }
        return true;
    }

    /**
     * Clears the hidden slot so the tile in its final place shows again, then tells the listener
     * with the view lifted at start.
     */
    private void stopDrag() {
        dragging = false;
        ((DragAdapter) getAdapter()).setHiddenPosition(INVALID_POSITION);
        dragMoveListener.onStopMove(dragView);
    }

    /**
     * moveItem reorders the data, and setHiddenPosition blanks the dragged item's slot.
     * INVALID_POSITION shows every slot.
     */
    public interface DragAdapter {
        void moveItem(int from, int to);

        void removeItem(int position);

        void setHiddenPosition(int position);
    }

    /**
     * canDrag is asked both in startDrag and for every swap target, so tiles it refuses are never
     * lifted or swapped into.
     */
    public interface DragMoveListener {
        void onStartMove(View view);

        void onStopMove(View view);

        void onLongClick(View view, int pos, int x, int y);

        void reOrderItems(int from, int to);

        boolean canDrag(int position);

        void onForceStop();
    }
}
