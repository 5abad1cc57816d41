package com.solrator.identityGuard.mobile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.identity.IGTransaction;
import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;
import com.solrator.identityGuard.identity.TransactionManager;

import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists transactions newest first, either by date or grouped by identity name. A category header
 * appears on the first entry of each group.
 */
public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.ViewHolder> {
    private List<IGTransaction> mTransactionEntries;
    private OnItemClickListener mListener;
    private Context mContext;

    /**
     * Holds references to the views of one list entry.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mIcon;
        public final TextView mName;
        public final TextView mInfo;
        public final TextView mCategoryName;

        public ViewHolder(View itemView) {
            super(itemView);

            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mName = (TextView) itemView.findViewById(R.id.name);
            mInfo = (TextView) itemView.findViewById(R.id.info);
            mCategoryName = (TextView) itemView.findViewById(R.id.category_name);
            // Height is forced to wrap content whatever the layout declares. This relies on the
            // params set when inflating against the parent.
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition() is read at click time, so the position matches the current
                    // list.
                    mListener.onTransactionEntryClick(v, getPosition());
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onTransactionEntryClick(View view, int position);
    }

    /** Comparer for date sorts. */
    private final Comparator<IGTransaction> sDateComparator = new Comparator<IGTransaction>() {
        @Override
        public int compare(IGTransaction t1, IGTransaction t2) {
            // Reversed arguments put the newest first; an entry from March sorts before one from
            // January of the same year.
            return t2.getDate().compareTo(t1.getDate());
        }
    };

    /** Comparer for id+date sorts. */
    private final Comparator<IGTransaction> sIdComparator = new Comparator<IGTransaction>() {
        @Override
        public int compare(IGTransaction t1, IGTransaction t2) {
            // Entries of the same identity skip the name check and go by date. Different
            // identities whose names compare equal also fall back to date and interleave.
            if (!t1.getIdentityId().equals(t2.getIdentityId())) {
                // only compare the names is on different identities
                int compare = Collator.getInstance().compare(getName(t1),
                        getName(t2));
                if (compare != 0)
                    // return the name comparison
                    return compare;
            }
            return t2.getDate().compareTo(t1.getDate());
        }
    };

    private boolean mDateSort = true;

    public TransactionListAdapter(Context context, boolean sortByDate, OnItemClickListener listener) {
        super();
        mDateSort = sortByDate;
        mContext = context;
        // getData reads mDateSort, so it must be set first. mIncludePending is still false here
        // because field initialisers run before the constructor body.
        mTransactionEntries = getData();
        mListener = listener;
    }

    @Override
    public TransactionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.translistentry, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TransactionListAdapter.ViewHolder holder, int position) {

        IGTransaction entry = mTransactionEntries.get(position);

        holder.mName.setText(getName(entry));

        holder.mInfo.setText(
                IGTransaction.getStatusString(entry.getStatus()) + " - " + Util.formatDate(entry.getDate()));

        int icon = getIconForStatus(entry);
        if(icon != -1) {
            holder.mIcon.setImageResource(icon);
            holder.mIcon.setVisibility(View.VISIBLE);
        } else
            holder.mIcon.setVisibility(View.INVISIBLE);

        String categoryName = getCategoryName(entry);
        // Empty for the first row, which always gets a header anyway.
        String previousIdCategoryName = "";
        if(position > 0) {
            previousIdCategoryName = getCategoryName(mTransactionEntries.get(position - 1));
        }

        // Don't show the header line.
        if (mIncludePending) {
            holder.mCategoryName.setVisibility(View.GONE);
            holder.mIcon.setVisibility(View.GONE);
        } else if (position == 0 || (position > 0 && !categoryName.equals(previousIdCategoryName))) {
            holder.mCategoryName.setVisibility(View.VISIBLE);
            holder.mCategoryName.setText(categoryName);
        } else {
            holder.mCategoryName.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mTransactionEntries.size();
    }

    public IGTransaction getTransaction(int position) {
        return mTransactionEntries.get(position);
    }

    /**
     * Get the name or unknown for the entry.
     *
     * @param trans The transaction entry.
     * @return The name
     */
    private String getName(IGTransaction trans) {
        TokenIdentity id = Identities.getInstance().
                getByIdOrDeletedId(trans.getIdentityId());
        // Transactions whose identity cannot be found all share the "unknown" name, and so one
        // group under identity sort.
        return id != null ? id.getName() : mContext.getString(R.string.unknown);
    }

    /**
     * Get the status icon for the entry.
     *
     * @param trans The transaction entry.
     * @return The drawable id, or -1 if the status has no icon.
     */
    private int getIconForStatus(IGTransaction trans) {
        int icon;
        // Status 0 and any code not listed here get no icon.
        switch(trans.getStatus()) {
            case 2:
                icon = R.drawable.icon_cancel;
                break;
            case 1:
                icon = R.drawable.icon_confirm;
                break;
            case 5:
                icon = R.drawable.icon_error;
                break;
            case 4:
                icon = R.drawable.icon_expired;
                break;
            case 3:
                icon = R.drawable.icon_concern;
                break;
            default:
                icon = -1;
                break;
        }
        return icon;
    }

    /**
     * Set the sorting option for the list.
     *
     * @param dateSort
     *          set if the sort should be by date. If not sorted by identity.
     */
    public void setDateSort(boolean dateSort) {
        // Only sets the flag; the list is re-sorted on the next updateList, which overwrites this
        // flag from its argument.
        mDateSort = dateSort;
    }

    /**
     * Get the sorting option for the list.
     *
     * @return Return true of the sort is date sort. False indicates an
     * identity sort.
     */
    public boolean getDateSort() {
        return mDateSort;
    }

    /**
     * Create the category header name.
     * @param t the transaction.
     * @return The name.
     */
    private String getCategoryName(IGTransaction t) {
        String category;
        if(mDateSort) {
            // get month name + year
            Calendar cal = Calendar.getInstance();
            DateFormatSymbols dateSymbols = new DateFormatSymbols();
            cal.setTime(t.getDate());
            // Calendar.MONTH runs 0 to 11 and indexes the month names directly; MONTH 2 gives the
            // third name followed by a space and the year.
            String result = dateSymbols.getMonths()[cal.get(Calendar.MONTH)];
            result += " ";
            result += cal.get(Calendar.YEAR);
            category = result;
        } else {
            category = getName(t);
        }
        return category;
    }

    private List<IGTransaction> getData() {
        List<IGTransaction> data = new ArrayList<IGTransaction>();

        // add transactions
        List<IGTransaction> src =
                TransactionManager.getInstance().getTransactions();
        if (src != null) {
            for (IGTransaction trans : src) {
                if (mIncludePending) {
                    // Pending mode keeps only status 0. Otherwise every status except 0 is kept.
                    if (trans.getStatus() == IGTransaction.STATUS_PENDING) {
                        data.add(trans);
                    }
                } else {
                    if (trans.getStatus() != IGTransaction.STATUS_PENDING) {
                        data.add(trans);
                    }
                }
            }
        }

        // sort them
        if (mDateSort) {
            // Collections.sort is stable, so entries with equal keys keep the manager's order.
            Collections.sort(data, sDateComparator);
        } else {
            Collections.sort(data, sIdComparator);
        }

        return data;
    }

    /**
     * Update and sort the list with the current contents of the
     * transaction manager.
     */
    public void updateList(int sortBy) {
        // sort
        mDateSort = (sortBy == 0);

        mTransactionEntries = getData();

        notifyDataSetChanged();
    }

    private boolean mIncludePending = false;

    /**
     * Set to also include pending transactions.
     * Default false.
     *
     * @param includePending
     *            Include pending transactions.
     */
    public void setIncludePending(boolean includePending) {
        // Takes effect only on the next updateList.
        mIncludePending = includePending;
    }

    /**
     * Get if the pending transactions are included
     * in the list.
     *
     * @return true if with pending.
     */
    public boolean isIncludePending() {
        return mIncludePending;
    }
}
