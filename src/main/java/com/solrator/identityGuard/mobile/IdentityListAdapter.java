/*
 * Adapts the process-wide Identities collection into a RecyclerView list sorted by each identity's
 * order value. The constructor and the three refresh methods take a sorted snapshot of the
 * collection, and binding reads only from that snapshot, so changes made elsewhere appear only
 * after a refresh. Each row shows the identity's graphic, or its name when it has no graphic, plus
 * a default label and an unavailable marker. Clicks and long clicks are forwarded, with the
 * position at click time, to the listener given at construction.
 */
package com.solrator.identityGuard.mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.identity.Identities;
import com.solrator.identityGuard.identity.TokenIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 
 * Displays the list of Identities, always sorted by their order.
 */
public class IdentityListAdapter extends RecyclerView.Adapter<IdentityListAdapter.ViewHolder> {
	
	public interface OnItemClickListener {
		public void onIdentityListItemClick(View view, int position);
		/**
		 * The returned boolean becomes the long-click handler's result, so returning true consumes
		 * the event.
		 */
		public boolean onIdentityListItemLongClick(View view, int position);
	}

	private OnItemClickListener mListener;
	/**
	 * Sorted snapshot replaced wholesale by getIdentityList; removeItem is the only in-place
	 * change.
	 */
	private List<TokenIdentity> mIdentities;
	/**
	 * Sorts ascending by order; for orders 2 and 5 it returns -3, so the order-2 identity comes
	 * first.
	 */
	private static final Comparator<TokenIdentity> sIDComparator = new Comparator<TokenIdentity>() {
	    public int compare(TokenIdentity id1, TokenIdentity id2) {
	        return (id1.getOrder() - id2.getOrder());
	    }
	};

	private Context mContext;
	
	public IdentityListAdapter(Context context, OnItemClickListener listener) {
		mListener = listener;
		// getIdentityList does not use mContext, so building the list before mContext is assigned
		// does not affect it.
		mIdentities = getIdentityList();
		mContext = context;
	}
	
	/**
	 * A non-static inner class, so its click handlers can reach the adapter's mListener.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView mIdentityName;
		public final ImageView mIdentityGraphic;
		public final TextView mDefault;
		public final ImageView mUnavailableGraphic;

	    public ViewHolder(View itemView) {
	        super(itemView);
	        mIdentityName = (TextView)itemView.findViewById(R.id.idname);
	        mDefault = (TextView)itemView.findViewById(R.id.default_string);
	        mIdentityGraphic = (ImageView)itemView.findViewById(R.id.idgraphic);
	        mUnavailableGraphic = (ImageView)itemView.findViewById(R.id.unavailablegraphic);
	        
	        // The listeners are attached once per holder, and the position is read when the click
	        // happens, so a recycled or moved row reports its current index.
	        itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onIdentityListItemClick(v, getAdapterPosition());					
				}
	        });
	        itemView.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					return mListener.onIdentityListItemLongClick(v, getAdapterPosition());	
				}
			});
	
	    }
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.idlist, parent, false);		
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(IdentityListAdapter.ViewHolder holder, int position) {
		TokenIdentity id = mIdentities.get(position);
		
		// The medium graphic is preferred, the small graphic is the fallback, and the name text is
		// shown only when neither exists.
		Drawable graphic = id.getMediumGraphic();
		if (graphic == null) {
			graphic = id.getSmallGraphic();
		}
		if (graphic != null) {
			holder.mIdentityGraphic.setImageDrawable(graphic);
			holder.mIdentityGraphic.setVisibility(View.VISIBLE);
			// Both branches set the same position-based description, so a row can be found by
			// index whichever view is visible.
			holder.mIdentityGraphic.setContentDescription("identities_listitem_" + position);
			holder.mIdentityName.setVisibility(View.GONE);
		} else {				
			holder.mIdentityName.setText(id.getName());
			holder.mIdentityName.setVisibility(View.VISIBLE);
			holder.mIdentityName.setContentDescription("identities_listitem_" + position);
			holder.mIdentityGraphic.setVisibility(View.GONE);
		}
		
		// Show Default label if appropriate
		holder.mDefault.setText( (isDefaultIdentity(id)) ? R.string.default_string : R.string.empty_string );
				
		// Indicate unavailable identities. Leave space noting the missing image is OK
		if (id.getBaseIdentity().isActivationOrUsageAllowed()) {
			holder.mUnavailableGraphic.setVisibility(View.INVISIBLE);
		} else {
			// The image is set on every bind because holders are reused across identities.
			holder.mUnavailableGraphic.setImageResource(R.drawable.icon_cancel);
			holder.mUnavailableGraphic.setVisibility(View.VISIBLE);
		}		
	}

	@Override
	public int getItemCount() {
		// Counts the snapshot, not the live collection.
		return mIdentities.size();
	}
	
	public void removeItem(int position) {
		// Removes only from the snapshot; the next refresh rebuilds the list from Identities.
		mIdentities.remove(position);
		notifyItemRemoved(position);
	}
	
	public void defaultChanged() {
		mIdentities = getIdentityList();
		// A full rebuild, so a full data-set change is signalled rather than per-item updates.
		notifyDataSetChanged();
	}
	
	public void changeOrder() {
		mIdentities = getIdentityList();
		notifyDataSetChanged();
	}
	
	public void updateList() {
		mIdentities = getIdentityList();
		notifyDataSetChanged();
	}
	
	private List<TokenIdentity> getIdentityList() {
		// Sorting the new ArrayList leaves the collection's own values untouched.
		ArrayList<TokenIdentity> identities = new ArrayList<TokenIdentity>(Identities.getInstance().values());
		Collections.sort(identities, sIDComparator); 
		return identities;
	}
			
	private boolean isDefaultIdentity(TokenIdentity id) {
		// The preference is read on every bind, so a changed default shows after the next rebind;
		// the match is by name.
		String defaultName = PreferencesManager.getInstance(mContext).getDefaultIdentityPreference();
		return id.getName().equals(defaultName);
	}
		
	public TokenIdentity getItem( int position ) {
		// Uses the same snapshot as binding, so positions from the click callbacks index into it.
		return mIdentities.get(position);	
	}
	
}
