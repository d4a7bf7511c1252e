package com.garrobex.widget.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.passwordkeeper.R;

/**
 * Vertical RecyclerView list with dividers, a sticky header and the item clicks and multi-choice
 * mode of a ListView. Rows are grouped under headers: a row's header is at
 * Adapter.getHeaderPosition, and a row that is its own header starts a group. The header of the
 * first visible row stays drawn at the top while it is sticky; the next group's header pushes it
 * out. Rows in one group are split by a thin divider, groups by a thick one.
 * <p>
 * A long press on a row that is not a header starts the action mode of the
 * MultiChoiceModeListener and checks the row; while the mode is on, taps toggle rows, and the
 * mode ends, clearing the checks, when the last row is unchecked or the mode is finished.
 */
public class BBListView extends RecyclerView {

    /**
     * Adapter for a BBListView: a RecyclerView adapter that also tells where the headers are.
     */
    public static abstract class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Whether the row at this position is a header (headers cannot be checked).
         */
        public abstract boolean isHeader(int position);

        /**
         * Whether the header at this position stays at the top while its rows scroll.
         */
        public abstract boolean isStickyHeader(int position);

        /**
         * The position of the header of the row at this position; a header answers its own.
         */
        public abstract int getHeaderPosition(int position);

        public void onAttachedToListView(BBListView listView) {
        }

        public void onDetachedFromListView(BBListView listView) {
        }
    }

    /**
     * Row holder of a BBListView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemGestureListener {
        /**
         * @return true when the click was handled.
         */
        boolean onItemClick(int position, ViewHolder viewHolder);
    }

    /**
     * The action-mode callbacks plus the check changes made while the mode is on.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    private final Paint dividerPaint = new Paint();
    private int dividerColor;
    private int thickDividerColor;
    private int dividerHeight;
    private int thickDividerHeight;
    private int dividerMargin;

    private ItemGestureListener itemGestureListener;
    private MultiChoiceModeListener multiChoiceModeListener;
    private ActionMode actionMode;
    private final SparseBooleanArray checkedPositions = new SparseBooleanArray();
    private int checkedCount;

    /**
     * Header rows drawn at the top, one holder per view type, and the position each is bound to.
     */
    private final SparseArray<RecyclerView.ViewHolder> stickyHolders = new SparseArray<>();
    private final SparseArray<Integer> stickyPositions = new SparseArray<>();

    public BBListView(Context context) {
        this(context, null);
    }

    public BBListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        dividerColor = getResources().getColor(R.color.listview_divider_color);
        thickDividerColor = getResources().getColor(R.color.listview_divider_thick_color);
        dividerHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_height);
        thickDividerHeight = getResources().getDimensionPixelSize(R.dimen.listview_divider_thick_height);
        dividerMargin = getResources().getDimensionPixelSize(R.dimen.listview_divider_margin);
        addItemDecoration(new Decoration());
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClickListener);
                view.setOnLongClickListener(rowLongClickListener);
                int position = getChildAdapterPosition(view);
                view.setActivated(position != NO_POSITION && checkedPositions.get(position));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Sets the start inset of the thin dividers, in pixels.
     */
    public void setDividerMargin(int margin) {
        dividerMargin = margin;
        invalidateItemDecorations();
    }

    /**
     * @param color      colour of the thin dividers between rows of a group
     * @param thickColor colour of the thick dividers between groups
     */
    public void setDividerColors(int color, int thickColor) {
        dividerColor = color;
        thickDividerColor = thickColor;
        invalidate();
    }

    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(stickyObserver);
            old.onDetachedFromListView(this);
        }
        finishActionMode();
        stickyHolders.clear();
        stickyPositions.clear();
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(stickyObserver);
            adapter.onAttachedToListView(this);
        }
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void setItemGestureListener(ItemGestureListener listener) {
        itemGestureListener = listener;
    }

    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        multiChoiceModeListener = listener;
    }

    /**
     * The checked positions; unchecked rows may remain with the value false.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return checkedPositions;
    }

    public int getCheckedItemCount() {
        return checkedCount;
    }

    /**
     * Any change of the data may change what a header position shows, so the sticky header is
     * bound again.
     */
    private final AdapterDataObserver stickyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            stickyPositions.clear();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            stickyPositions.clear();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            stickyPositions.clear();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            stickyPositions.clear();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            stickyPositions.clear();
        }
    };

    private final OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = getChildAdapterPosition(view);
            if (position == NO_POSITION) return;
            if (actionMode != null) {
                if (!getAdapter().isHeader(position)) {
                    setItemChecked(position, !checkedPositions.get(position));
                }
            } else if (itemGestureListener != null) {
                itemGestureListener.onItemClick(position, (ViewHolder) getChildViewHolder(view));
            }
        }
    };

    private final OnLongClickListener rowLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int position = getChildAdapterPosition(view);
            if (position == NO_POSITION || multiChoiceModeListener == null || getAdapter().isHeader(position)) {
                return false;
            }
            // As in a ListView, a long press while the mode is on changes nothing.
            if (actionMode == null) {
                actionMode = startActionMode(new ActionModeCallback());
                if (actionMode == null) return false;
                setItemChecked(position, true);
            }
            return true;
        }
    };

    private void setItemChecked(int position, boolean checked) {
        if (checkedPositions.get(position) == checked) return;
        checkedPositions.put(position, checked);
        checkedCount += checked ? 1 : -1;
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.setActivated(checked);
        }
        multiChoiceModeListener.onItemCheckedStateChanged(actionMode, position,
                getAdapter().getItemId(position), checked);
        if (checkedCount == 0 && actionMode != null) {
            actionMode.finish();
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Passes the action-mode calls on to the MultiChoiceModeListener and clears the checks when the
     * mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return multiChoiceModeListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return multiChoiceModeListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            multiChoiceModeListener.onDestroyActionMode(mode);
            actionMode = null;
            checkedPositions.clear();
            checkedCount = 0;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setActivated(false);
            }
        }
    }

    private boolean startsGroup(int position) {
        return getAdapter().getHeaderPosition(position) == position;
    }

    /**
     * Leaves room for and draws the dividers, and draws the sticky header over the rows.
     */
    private class Decoration extends ItemDecoration {

        /**
         * A thick divider goes above each group but the first, a thin one between the rows of a
         * group; a group's header row has none below it.
         */
        private boolean isThick(int position) {
            return startsGroup(position + 1);
        }

        private int dividerBelow(int position) {
            if (position == NO_POSITION || position + 1 >= getAdapter().getItemCount()) return 0;
            if (isThick(position)) return thickDividerHeight;
            return startsGroup(position) ? 0 : dividerHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, dividerBelow(parent.getChildAdapterPosition(view)));
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                int height = dividerBelow(position);
                if (height == 0) continue;
                boolean thick = isThick(position);
                dividerPaint.setColor(thick ? thickDividerColor : dividerColor);
                int top = child.getBottom() + Math.round(child.getTranslationY());
                int left = parent.getPaddingLeft() + (thick ? 0 : dividerMargin);
                canvas.drawRect(left, top, parent.getWidth() - parent.getPaddingRight(), top + height, dividerPaint);
            }
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, State state) {
            Adapter adapter = getAdapter();
            if (adapter == null || parent.getChildCount() == 0) return;
            View first = parent.getChildAt(0);
            int firstPosition = parent.getChildAdapterPosition(first);
            if (firstPosition == NO_POSITION) return;
            int headerPosition = adapter.getHeaderPosition(firstPosition);
            if (headerPosition < 0 || !adapter.isStickyHeader(headerPosition)) return;
            // The header row itself is in place at the top: nothing to draw over it.
            if (headerPosition == firstPosition && first.getTop() >= parent.getPaddingTop()) return;

            View header = getStickyHeader(parent, headerPosition);
            int offset = parent.getPaddingTop();
            for (int i = 1; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position != NO_POSITION && position > headerPosition && startsGroup(position)) {
                    offset = Math.min(offset, child.getTop() - header.getHeight());
                    break;
                }
            }
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), offset);
            header.draw(canvas);
            canvas.restore();
        }

        /**
         * Binds (only when the position changed) and lays out the holder kept for the header's
         * view type.
         */
        private View getStickyHeader(RecyclerView parent, int position) {
            Adapter adapter = getAdapter();
            int viewType = adapter.getItemViewType(position);
            RecyclerView.ViewHolder holder = stickyHolders.get(viewType);
            if (holder == null) {
                holder = adapter.createViewHolder(parent, viewType);
                stickyHolders.put(viewType, holder);
            }
            Integer bound = stickyPositions.get(viewType);
            if (bound == null || bound != position) {
                adapter.bindViewHolder(holder, position);
                stickyPositions.put(viewType, position);
            }
            View view = holder.itemView;
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            return view;
        }
    }
}
