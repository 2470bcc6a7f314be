// Stands in for androidx.recyclerview.widget.RecyclerView: a list that shows every item of its adapter as a child
// view, in order (no recycling, no scrolling), and binds them again when the adapter says its data changed.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    private Adapter mAdapter;
    private final List<ViewHolder> mHolders = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layout) {
        // This stub ignores any other layout manager, and it drops the reverseLayout flag, so
        // items always run in adapter order.
        if (layout instanceof LinearLayoutManager) setOrientation(((LinearLayoutManager) layout).mOrientation);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) mAdapter.mRecyclerView = null;
        mAdapter = adapter;
        if (adapter != null) adapter.mRecyclerView = this;
        rebind();
    }

    @SuppressWarnings("unchecked")
    void rebind() {
        // Each full rebind creates and binds a fresh ViewHolder for every item, even where the
        // library would reuse a view or leave an off-screen item unbound.
        removeAllViews();
        mHolders.clear();
        if (mAdapter == null) return;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(i));
            mAdapter.onBindViewHolder(holder, i);
            mHolders.add(holder);
            addView(holder.itemView);
        }
    }

    @SuppressWarnings("unchecked")
    void rebind(int position) {
        if (position < 0 || position >= mHolders.size()) {
            rebind();
            return;
        }
        mAdapter.onBindViewHolder(mHolders.get(position), position);
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) mRecyclerView.rebind();
        }

        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) mRecyclerView.rebind(position);
        }
    }
}
