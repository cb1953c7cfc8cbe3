/*
 * Lets the user reorder list rows by dragging. On down, the DragModeListener decides whether a
 * drag may start. If it may, startDrag snapshots the touched row into a bitmap, shows it in a
 * separate translucent window, and hides the original row. Each move updates that window's y,
 * swaps adapter items when the finger enters another row, and scrolls the list near the top or
 * bottom edge. Up or cancel removes the window and tells the listener the drag ended. The adapter
 * must be a DragListAdapter, and the list sizes itself to the summed height of its rows.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragListView extends ListView {

	private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    /**
     * downPosition is the row first touched. fromPosition is where the dragged item now sits in
     * the adapter, and toPosition is the row under the finger; both start at downPosition.
     */
    private int downPosition;
    private int fromPosition;
    private int toPosition;

    /**
     * Screen minus view coordinates, captured on down; they convert list positions into screen
     * positions for the floating window.
     */
    private int rawOffsetX;
    private int rawOffsetY;

    /**
     * Distance from the grab point to the row's top-left, so the floating image keeps that point
     * under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Screen-space limits for the floating window's y, set in startDrag and applied through
     * clampY.
     */
    private int minY;
    private int maxY;
    private int dragItemHeight;

    private boolean dragging;

    private Bitmap dragBitmap;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private ImageView dragImageView;

    private int scrollSpeed = 30; // The scrolling speed while item dragging, the larger the quicker.
   
    // 用于判断是否允许拖动
    DragModeListener dragModeListener = null;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns where value lies between a and b, as a fraction from 0 at a to 1 at b, in either
     * order; it returns -1 when a equals b or value is outside the range. For example,
     * inverseLerp(60, 0, 15) = (15 - 60) / (0 - 60) = 0.75.
     */
    public static float inverseLerp(float a, float b, float value) {
        return (a != b) && ((value >= a || value >= b) && (value <= a || value <= b)) ? (value - a) / (b - a) : -1f;
    }

    private int clampY(int value) {
        return value < minY ? minY : (value > maxY ? maxY : value);
    }

    /**
     * Interpolates and truncates toward zero, so lerp(0, -30, 0.75) = (int) -22.5 = -22.
     */
    public static int lerp(int a, int b, float value) {
        return (int) (a + (b - a) * value);
    }

    private boolean startDrag() {
       
        final View view = getVisibleChild(downPosition);
        if (view == null)
            return false;
        view.setDrawingCacheEnabled(true);
        // The cache is copied into a new bitmap before caching is turned off, because turning it
        // off destroys the cached bitmap.
        dragBitmap = Bitmap.createBitmap(view.getDrawingCache()); // This bitmap will be used for dragging
        view.setDrawingCacheEnabled(false);

        AlphaAnimation animation = new AlphaAnimation(1f, 0.8f);
        animation.setDuration(50);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the source row only while the drag is still on and the item has not moved;
                // after a swap, updateDragPosition manages visibility.
                if (dragging && toPosition == downPosition) {
                    view.setVisibility(INVISIBLE);
                }
            }
        });
        view.startAnimation(animation);

        touchOffsetX = downX - view.getLeft();
        touchOffsetY = downY - view.getTop();
        dragItemHeight = view.getHeight();
        minY = rawOffsetY;
        // When all rows fit, the image may go down to the last row's top; otherwise it stops one
        // row height above the list's bottom edge.
        maxY = isListShorterThanView() ?
                rawOffsetY + getChildAt(getAdapter().getCount() - 1).getTop() : // The bottom of the last item
                rawOffsetY + getHeight() - dragItemHeight; // The bottom of the list
        createDragImage();
        return true;
    }

    private View getVisibleChild(int position) {
        // Returns null for positions outside the adapter's range; getChildAt also yields null for
        // rows scrolled out of view.
        return (position < 0 || position >= getAdapter().getCount()) ? null :
                getChildAt(position - getFirstVisiblePosition());
    }

    private boolean isListShorterThanView() {
        if (getChildCount() == 0)
            return true;
        View child = getChildAt(0);
        // Assumes rows of equal height. With 50 px rows, 1 px dividers and 8 items, 408 < 500
        // means the list is shorter than the view.
        int childHeightWithDivider = child.getBottom() - child.getTop() + getDividerHeight();
        return childHeightWithDivider * getAdapter().getCount() < getHeight();
    }

    private void createDragImage() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.format = PixelFormat.TRANSLUCENT;
        // The window can be neither touched nor focused, so touch events keep reaching this list
        // while the image floats above it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.windowAnimations = 0;
        windowParams.alpha = 0.8f;
        // Puts the image's left edge at the row's screen x, so the grab point stays under the
        // finger.
        windowParams.x = downX + rawOffsetX - touchOffsetX;
        windowParams.y = clampY(downY + rawOffsetY - touchOffsetY);
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(dragBitmap);
        windowManager.addView(dragImageView, windowParams);
    }

    private void updateDragImage() {
        if (dragImageView != null) {
            // Only y follows the finger, so the image slides vertically within minY and maxY.
            windowParams.y = clampY(moveY + rawOffsetY - touchOffsetY);
            windowManager.updateViewLayout(dragImageView, windowParams);
        }
    }

    private void updateDragPosition() {
        // A point with no row, such as past the last item, keeps the previous target.
        int position = pointToPosition(moveX, moveY);
        if (position != INVALID_POSITION) {
            toPosition = position;
        }
        // swapItems runs first, so visibility changes only after the adapter has really swapped.
        if (fromPosition != toPosition && swapItems()) {
            // Show the item at the old position and hide the one at the new position
            View oldView = getVisibleChild(fromPosition);
            if (oldView != null)
                oldView.setVisibility(VISIBLE);
            View newView = getVisibleChild(toPosition);
            if (newView != null)
                newView.setVisibility(INVISIBLE);
            fromPosition = toPosition;
        }
        // nextY is the dragged row's top in list coordinates. Within one row height of the top,
        // the list scrolls up faster the nearer it gets to 0. With dragItemHeight 60 and nextY 15,
        // inverseLerp gives 0.75, so the list scrolls by -22 px.
        int nextY = moveY - touchOffsetY;
        if (nextY < dragItemHeight) {
            nextY = Math.max(0, nextY);
            int deltaY = lerp(0, -scrollSpeed, inverseLerp(dragItemHeight, 0, nextY));
            smoothScrollBy(deltaY, 100);
        } else if (nextY > getHeight() - dragItemHeight * 2) {
            // This becomes the gap between the image's bottom and the list's bottom. With height
            // 500, row 60 and nextY 430, the gap is 10, the fraction is 0.833, and the list
            // scrolls down by 25 px.
            nextY = Math.max(0, getHeight() - nextY - dragItemHeight);
            int deltaY = lerp(0, scrollSpeed, inverseLerp(dragItemHeight, 0, nextY));
            smoothScrollBy(deltaY, 100);
        }
    }

    private void stopDrag() {
        View view = getVisibleChild(toPosition);
        if (view != null)
            view.setVisibility(VISIBLE);
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView.setImageDrawable(null);
            // The snapshot is freed only after its window has been removed.
            dragBitmap.recycle();
            dragBitmap = null;
            dragImageView = null;
        }
        dragging = false;
    }

    private boolean swapItems() {
        int count = getAdapter().getCount();
        // Rejects positions outside 0..count-1 before delegating the swap to the adapter.
        if (fromPosition < 0 || fromPosition >= count || toPosition < 0 || toPosition >= count)
            return false;
        getAdapter().swapItems(fromPosition, toPosition);
        return true;
    }

    @Override
    public DragListAdapter getAdapter() {
        // The cast relies on setAdapter accepting only DragListAdapter instances.
        return (DragListAdapter) super.getAdapter();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height of Integer.MAX_VALUE >> 2 lets the list measure to its full content
        // height; the shift keeps the size within the bits a MeasureSpec holds.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                downPosition = pointToPosition(downX, downY);
                // The listener is consulted even when no row was hit, with a null view;
                // setDragModeJudgeMent must be called before the first touch.
                boolean canMove = dragModeListener.canStartDrag(getVisibleChild(downPosition), downPosition, (int) event.getRawX(), (int) event.getRawY());
                if (downPosition != INVALID_POSITION && canMove) {
                    dragging = true;
                    // Stops parents from taking over the gesture while dragging; the block is
                    // lifted again on up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    fromPosition = downPosition;
                    toPosition = downPosition;
                    rawOffsetX = (int) (event.getRawX() - downX);
                    rawOffsetY = (int) (event.getRawY() - downY);
                    startDrag();
                } else {
                    // Touches that do not start a drag fall through to normal ListView scrolling
                    // and clicks.
                    return super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                if (dragging) {
                    updateDragImage();
                    updateDragPosition();
                } else {
                    return super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                	dragModeListener.onDragEnd();
                    stopDrag();
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    return super.onTouchEvent(event);
                }
                break;
        }
        return true;
    }

    /**
     * Set adapter manually.
     *
     * @param adapter The specified adapter, must support swapItems(int, int) method.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Other adapters are rejected because getAdapter casts to DragListAdapter and swapItems
        // calls its swap method.
        if (!(adapter instanceof DragListAdapter)) {
            throw new RuntimeException("请使用自带的Adapter");
        }
        super.setAdapter(adapter);
        setListViewHeightBasedOnChildren(adapter);
    }

    public void setDragModeJudgeMent(DragModeListener judgeListener){
    	dragModeListener = judgeListener;
    }
    
    public interface DragModeListener{
    	boolean canStartDrag(View view, int position, int downX, int downY);
    	void onDragEnd();
    }
    
    /**
     * Creates a fresh view for each item, measures it, and sums the heights. It then adds a
     * divider between each pair of rows: three 50 px rows with 2 px dividers give 150 + 2 * 2 =
     * 154.
     */
    public void setListViewHeightBasedOnChildren(ListAdapter  adapter) {
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = adapter.getCount(); i < len; i++) {
			View listItem = adapter.getView(i, null, this);
			listItem.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}
		// The view must already have layout params, for example from its parent, before an adapter
		// is set.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = totalHeight + (getDividerHeight() * (adapter.getCount() - 1));
		setLayoutParams(params);
	}

}
