package com.teltaria.sedonapos.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the section being read at the top. Once that header row has
 * scrolled off, a copy of it is drawn over the list; the next header pushes the copy up as it
 * arrives. The adapter marks header rows through PinnedSectionListAdapter.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;
    private boolean touchOnPinned = false;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        pinnedView = null;
        pinnedPosition = -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The copy is measured for the old width, so it is made again.
        pinnedView = null;
        pinnedPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        updatePinnedView();
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getListPaddingLeft(), getListPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * A touch that starts on the copy is swallowed whole, so it does not act on the row under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchOnPinned = pinnedView != null
                    && ev.getY() >= getListPaddingTop() + pinnedOffset
                    && ev.getY() < getListPaddingTop() + pinnedOffset + pinnedView.getHeight();
        }
        if (touchOnPinned) {
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                touchOnPinned = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Finds the header of the first visible row's section and makes the copy when the section
     * changed. No copy is drawn while that header row itself still sits in full at the top.
     */
    private void updatePinnedView() {
        ListAdapter listAdapter = getAdapter();
        if (!(listAdapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            pinnedView = null;
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) listAdapter;
        int first = getFirstVisiblePosition();

        int section = -1;
        for (int i = first; i >= 0; i--) {
            if (adapter.isItemViewTypePinned(adapter.getItemViewType(i))) {
                section = i;
                break;
            }
        }
        if (section == -1 || (section == first && getChildAt(0).getTop() >= getListPaddingTop())) {
            pinnedView = null;
            return;
        }

        if (pinnedView == null || section != pinnedPosition) {
            View view = adapter.getView(section, null, this);
            int width = getWidth() - getListPaddingLeft() - getListPaddingRight();
            int height = view.getLayoutParams() != null && view.getLayoutParams().height > 0 ? view.getLayoutParams().height : 0;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
        }

        // The next visible header pushes the copy up once it reaches the copy's bottom.
        pinnedOffset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && adapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
                int top = getChildAt(i).getTop() - getListPaddingTop();
                if (top < pinnedView.getHeight()) {
                    pinnedOffset = top - pinnedView.getHeight();
                }
                break;
            }
        }
    }
}
