// A stand-in for the swipe library's SwipeLayout, written for this app: only the members this app
// calls. The last child is the surface; a view given to addDrag lies
// under it on its edge, and a horizontal swipe slides the surface aside to show it. Only the Left
// and Right edges swipe.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A Top or Bottom edge never swipes here: the layout then passes touches on like a plain
 * FrameLayout, unlike the library, which also swipes the surface vertically to show a view on
 * those edges.
 */
public class SwipeLayout extends FrameLayout {
    public enum DragEdge { Left, Right, Top, Bottom }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private DragEdge edge;
    private View bottom;
    // How far the surface is moved from its resting place: 0 when closed.
    private int offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    /**
     * A later call replaces both the edge and the view, so only one side can open; the library
     * keeps a separate bottom view for each edge.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        edge = dragEdge;
        bottom = child;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private boolean swipes() {
        return bottom != null && surface() != null && bottom != surface()
                && (edge == DragEdge.Left || edge == DragEdge.Right);
    }

    private int openOffset() {
        if (!swipes()) return 0;
        return edge == DragEdge.Right ? -bottom.getWidth() : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottomEdge) {
        super.onLayout(changed, left, top, right, bottomEdge);
        if (!swipes()) return;
        int width = bottom.getMeasuredWidth();
        int x = edge == DragEdge.Right ? getWidth() - getPaddingRight() - width : getPaddingLeft();
        bottom.layout(x, bottom.getTop(), x + width, bottom.getBottom());
        surface().offsetLeftAndRight(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipes() ? dragHelper.shouldInterceptTouchEvent(ev) : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipes()) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return swipes() && child == surface();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return swipes() ? bottom.getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int rest = child.getLeft() - offset;
            int open = openOffset();
            return rest + Math.max(Math.min(0, open), Math.min(Math.max(0, open), left - rest));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int before = offset;
            offset += dx;
            int open = openOffset();
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                if (before == 0 && offset != 0) listener.onStartOpen(SwipeLayout.this);
                if (before == open && offset != open) listener.onStartClose(SwipeLayout.this);
                listener.onUpdate(SwipeLayout.this, offset, 0);
                if (offset == open && before != open) listener.onOpen(SwipeLayout.this);
                if (offset == 0 && before != 0) listener.onClose(SwipeLayout.this);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            int open = openOffset();
            // Fling toward the open side, or past halfway, opens; otherwise it closes.
            boolean toOpen = xvel != 0 ? Math.signum(xvel) == Math.signum(open) : Math.abs(offset) * 2 > Math.abs(open);
            int target = releasedChild.getLeft() - offset + (toOpen ? open : 0);
            if (dragHelper.settleCapturedViewAt(target, releasedChild.getTop())) {
                postInvalidateOnAnimation();
            }
        }
    }
}
