/*
 * Adapts a list of FlagDescription items to a RecyclerView. Each row is inflated from one layout
 * resource given at construction, and a subclass creates the holder. Each new list replaces the
 * old one, and DiffUtil compares the two so only changed rows are notified. Every row forwards
 * taps to a single optional listener, which receives no position.
 */
package com.selvonix.ace8android.view.statusViews.flags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

abstract class FlagAdapter extends RecyclerView.Adapter<AbsFlagViewHolder> {

    private List<FlagDescription> mFlags;

    private List<FlagDescription> mOldFlags;

    private FlagClickListener mListener;

    private int mResource;

    FlagAdapter(int resource) {
        mResource = resource;
    }

    void updateItems(List<FlagDescription> flags) {
        // The previous list is kept so FlagCallback can compare it against the new one; both must
        // stay unchanged until the diff finishes.
        mOldFlags = mFlags;
        mFlags = flags;
        // Runs synchronously on the calling thread; on the first call the old size is 0, so every
        // item becomes an insertion and areItemsTheSame is never called.
        DiffUtil.calculateDiff(new FlagCallback()).dispatchUpdatesTo(this);
    }

    FlagDescription getItem(int index) {
        return mFlags != null ? mFlags.get(index) : null;
    }

    @Override
    public int getItemCount() {
        return mFlags != null ? mFlags.size() : 0;
    }

    @NonNull
    @Override
    public AbsFlagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(mResource, parent, false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a later setFlagClickListener also affects
                // rows already inflated.
                if(mListener != null) {
                    mListener.flagClicked();
                }
            }
        });
        return createViewHolder(itemView);
    }

    abstract AbsFlagViewHolder createViewHolder(View viewItem);

    @Override
    public void onBindViewHolder(@NonNull AbsFlagViewHolder holder, int position) {
        FlagDescription data = getItem(position);
        if(data != null) {
            holder.setData(data);
        }
    }

    public void setFlagClickListener(FlagClickListener listener) {
        mListener = listener;
    }

    private class FlagCallback extends DiffUtil.Callback {

        @Override
        public int getOldListSize() {
            return mOldFlags != null ? mOldFlags.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return getItemCount();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return mOldFlags.get(oldItemPosition).isSame(mFlags.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return mOldFlags.get(oldItemPosition).isContentSame(mFlags.get(newItemPosition));
        }
    }

    public interface FlagClickListener {
        void flagClicked();
    }
}
