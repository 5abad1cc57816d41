package com.solrator.identityGuard.mobile;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGHelp;

import java.util.List;

/**
 * Adapter class to power the {@link RecyclerView} that provides the user with a list of available
 * help options.
 *
 */
public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied; positions passed to the listener index into it.
     */
    private List<IGHelp.IGHelpEntry> mHelpEntries;
    private OnItemClickListener mListener;

    /**
     * Construct an instance of {@link HelpAdapter} with a {@link List} of help information
     * and a {@link OnItemClickListener} to handle item view click events.
     *
     * @param helpEntries Help information to be shown to the user.
     * @param listener Interface that will be called when item views are clicked.
     */
    public HelpAdapter(List<IGHelp.IGHelpEntry> helpEntries,
                       OnItemClickListener listener) {
        mHelpEntries = helpEntries;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.helplist,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        IGHelp.IGHelpEntry entry = mHelpEntries.get(position);
        holder.mName.setText(entry.getName());

        // Mark topics and categories differently from each other
        if(entry instanceof IGHelp.IGHelpCategory) {
            // Both branches set visibility and typeface because holders are recycled and would
            // otherwise keep the previous entry's styling. INVISIBLE rather than GONE keeps the
            // marker's space, so names stay aligned.
            holder.mCategoryMarker.setVisibility(View.VISIBLE);
            holder.mName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            holder.mCategoryMarker.setVisibility(View.INVISIBLE);
            holder.mName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    @Override
    public int getItemCount() {
        return mHelpEntries.size();
    }

    /**
     * Gets the {@link IGHelp.IGHelpEntry} at the given position.
     *
     * @param position Position of the {@link IGHelp.IGHelpEntry} to be retrieved.
     *
     * @return The {@link IGHelp.IGHelpEntry} at the given {@code position}.
     */
    public IGHelp.IGHelpEntry getHelpItem(int position) {
        return mHelpEntries.get(position);
    }

    /**
     * Provides a reference to the views for each data item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView mName;
        public final ImageView mCategoryMarker;

        /**
         * Construct an instance of {@link ViewHolder}.
         * This will attach an {@link View.OnClickListener}
         * to the {@code itemView} to handle click events.
         *
         * @param itemView Reference to the view that will have the listener attached.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.name);
            mCategoryMarker = (ImageView) itemView.findViewById(R.id.categorymarker);

            // mListener is read at click time and must not be null. The holder's current position
            // is passed so it matches the entry now shown.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onHelpCategoryClick(v, getPosition());
                }
            });
        }
    }

    /**
     * Interface that a client class can implement to be
     * notified of the single click events on item views.
     */
    public static interface OnItemClickListener {
        /**
         * Called when an item view is clicked.
         *
         * @param view Reference to the view that was clicked.
         * @param position Position of the {@code view} in the {@link HelpAdapter}
         */
        public void onHelpCategoryClick(View view, int position);
    }
}
