/*
 * Flattens a friend list into one list of group-title rows and friend rows, and binds those rows
 * to two layouts. setFriendList builds the rows: a fixed title first, then every friend flagged by
 * isIs24ReaderAcc, then, for each other type, a title row followed by that type's friends. Title
 * rows are Friend objects with id "-999" and type -1, which getView uses to pick the title layout.
 * Friend rows of the FACEBOOK type without the flag get an invite button that calls back
 * inviteFriend.
 */
package com.zenvator.tabletlib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.api.API;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Friend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListAdapter extends BaseAdapter {
	private static final String classTag = FriendListAdapter.class.getSimpleName();
	
	Activity mActivity;
	LayoutInflater mInflater;
	/**
	 * Rebuilt by setFriendList; getCount and getView read only this list.
	 */
	List<Friend> mFriendList = new ArrayList<Friend>();
	FriendListAdapterCallback callback;
	
	public static class ViewHolder {
		public TextView name;
		public String friendID;
		/**
		 * Set to -1 for a title row, so a recycled view's holder tells which layout it came from.
		 */
		public int type;
		public Button inviteBtn;
		public ImageView profilePic;
	}
	
	public interface FriendListAdapterCallback {
		public void inviteFriend(String friendID);
	}
	
	public FriendListAdapter(Activity context, FriendListAdapterCallback _callback) {
		mActivity = context;
		callback = _callback;
		mInflater = LayoutInflater.from(context);
	}

	public FriendListAdapter setLoading() {
		return this;
	}
	
	/**
	 * For example, flagged A followed by B of type 1, C of type 2 and D of type 1 gives: title, A,
	 * title "1", B, D, title "2", C. The type groups follow HashMap key order, which is
	 * unspecified. A type equal to the FACEBOOK code gets a string resource as its title instead
	 * of the number.
	 */
	public void setFriendList(List<Friend> friendList, Context applicationContext) {
		mFriendList.clear();
		Friend friend24Reader = new Friend("-999", -1, applicationContext.getString(R.string.friends_24reader_friendlist));
		mFriendList.add(friend24Reader);
		Map<String,  List<Friend>> friendHashmap = new HashMap<String, List<Friend>>();
		for(Friend f:friendList) {
			
			if (f.isIs24ReaderAcc() == true) {
				mFriendList.add(f);
				continue;
			}
			
			// Types are keyed by their decimal string, and that string becomes the group's title
			// row text.
			List<Friend> ListFriendByType = friendHashmap.get(String.valueOf(f.getType()));
			if(ListFriendByType == null) {
				ListFriendByType = new ArrayList<Friend>();
				friendHashmap.put(String.valueOf(f.getType()), ListFriendByType);
			}
			ListFriendByType.add(f);
		}
		
		String lastType = "";
		for(String key:friendHashmap.keySet()) {
			List<Friend> ListFriendByType = friendHashmap.get(key);
			if(!lastType.equals(key)) {
				lastType = key;
				if(key.equals(String.valueOf(API.PRIORITY.FACEBOOK.getCode())))
					key = applicationContext.getString(R.string.friends_fb_friendlist);
				Friend friend = new Friend("-999", -1, key);
				mFriendList.add(friend);
			}
			mFriendList.addAll(ListFriendByType);
		}
		
	}
	
	@Override
	public int getCount() {
		return mFriendList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Friend friend = mFriendList.get(position);
		
		// Friend rows and title rows use different layouts. A recycled view is reused only if its
		// holder's type falls on the same side of -1; otherwise a fresh view is inflated.
		if (friend.getType() != -1) {
		
			ViewHolder holder = null;
			
			if (convertView != null && ((ViewHolder) convertView.getTag()).type != -1) {
				holder = (ViewHolder) convertView.getTag();
			} else {			
				convertView = mInflater.inflate(R.layout.friend_list_item, null);
				holder = new ViewHolder();
				holder.profilePic = (ImageView) convertView.findViewById(R.id.friend_profile_pic);
				holder.name = (TextView) convertView.findViewById(R.id.friend_name);
				holder.inviteBtn = (Button) convertView.findViewById(R.id.invite_btn);
				convertView.setTag(holder);
			}
			
			// hide invite button if is 24reader friend, show only with facebook 
			if (friend.getType() == API.PRIORITY.FACEBOOK.getCode() && friend.isIs24ReaderAcc() == false) {
				holder.inviteBtn.setVisibility(View.VISIBLE);
				// Set on each bind so the callback gets this row's friend id rather than the id of
				// a friend the recycled row showed before.
				holder.inviteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.inviteFriend(friend.getFriendID());
					}
				});
			} else {
				holder.inviteBtn.setVisibility(View.GONE);
			}
			
			// Cleared before loadProfilePic so a recycled row shows no old picture.
			holder.profilePic.setImageDrawable(null);
			holder.friendID = friend.getFriendID();
			holder.type = friend.getType();
			
			holder.name.setText(friend.getFriendName());
			friend.loadProfilePic(holder.profilePic);
		} else {
		
			ViewHolder holder = null;
			if (convertView != null && ((ViewHolder) convertView.getTag()).type == -1) {
				holder = (ViewHolder) convertView.getTag();
			} else {			
				convertView = mInflater.inflate(R.layout.friend_list_title, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.friend_type_title);
				convertView.setTag(holder);
			}
			holder.friendID = friend.getFriendID();
			holder.type = friend.getType();
			holder.name.setText(friend.getFriendName());
		}
		
		return convertView;
	}

}
