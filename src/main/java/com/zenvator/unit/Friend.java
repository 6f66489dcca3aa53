/*
 * Represents a social contact by ID, type and display name, plus the is24ReaderAcc flag and
 * reader24ID, and loads the contact's profile picture. The picture URL comes from a fixed template
 * with the ID substituted, and the image is cached in a file named after the ID inside the
 * profile-picture cache folder that Device provides.
 */
package com.zenvator.unit;

import android.widget.ImageView;

import com.zenvator.config.Enumeration.ResourceType;
import com.zenvator.tabletlib.adapter.ImageLoader;

public class Friend
{
	private final static String classTag = "Friend";

	private String friendID;
	
	private int type;
	
	private String friendName; // Show on screen
	
	private boolean is24ReaderAcc=false;
	
	private String reader24ID;
	
	private final static String FACEBOOK_PROFILE_PIC_BASE_PATH = 
	"https://graph.facebook.com/######/picture";
	
	/**
	 * One static loader instance is used by every Friend.
	 */
	static ImageLoader imageLoader = ImageLoader.getInstance();
	
	public Friend ()
	{
		
	}
	
	/**
	 * Only friendID is copied; type, name and the account fields keep their defaults.
	 */
	public Friend (Friend friend) {
		this.friendID = friend.friendID;
	}
	
	public Friend(String id, int type, String displayName){
		this.friendID = id;
		this.type = type;
		this.friendName = displayName;
	}
	
	/**
	 * Both branches substitute friendID for the ###### marker in the template, so both give the
	 * same URL; e.g. ID 42 yields the template with 42 in place of the marker.
	 */
	public String getProfilPicLink(){
		if (this.type == 3){
			String path = FACEBOOK_PROFILE_PIC_BASE_PATH;
			path = path.replaceAll("######", this.friendID);
			return path;
		}
		else{
			String path = FACEBOOK_PROFILE_PIC_BASE_PATH;
			path = path.replaceAll("######", this.friendID);
			return path;
		}
	}
	
	/**
	 * The cache file path is set as the view's tag before the load starts and is passed to the
	 * loader with the URL; the path is built from Device's storage root, so Device.init should
	 * have run.
	 */
	public void loadProfilePic(ImageView imgView){
		String url = this.getProfilPicLink();
		String filePath = Device.cacheDir(ResourceType.social_profile_pic)+this.friendID;
		imgView.setTag(filePath);
		imageLoader.displayImage(filePath, url, filePath, imgView);
	}
	
	public void setFriendID(String friendID) {
		this.friendID = friendID;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getFriendID() {
		return friendID;
	}

	public int getType() {
		return type;
	}

	public String getFriendName() {
		return friendName;
	}

	public boolean isIs24ReaderAcc() {
		return is24ReaderAcc;
	}

	public void setIs24ReaderAcc(boolean is24ReaderAcc) {
		this.is24ReaderAcc = is24ReaderAcc;
	}

	public String getReader24ID() {
		return reader24ID;
	}

	public void setReader24ID(String reader24id) {
		reader24ID = reader24id;
	}

	
}
