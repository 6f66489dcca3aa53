/*
 * Describes a share target app and classifies it by keyword. The ResolveInfo constructor reads the
 * package and activity name and loads the app label and icon through the PackageManager. The is*
 * checks then look for the keyword, ignoring case, in the name, label or package ID.
 */
package com.zenvator.unit;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class SharePackage {
	public String packageID="";
	public String name="";
	public String label="";
	public Drawable icon=null;
	public SharePackage(){}
	public SharePackage(String packageID,String name,String label,Drawable icon){
		this.packageID=packageID;
		this.name=name;
		this.label=label;
		this.icon=icon;
	}
	public SharePackage(Context context,ResolveInfo res){
		this.packageID=res.activityInfo.packageName;
		this.name=res.activityInfo.name;
		label=res.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
		this.icon=res.activityInfo.applicationInfo.loadIcon(context.getPackageManager());
	}
	
	public boolean isFacebook(){
		return name.toLowerCase().contains("facebook")||label.toLowerCase().contains("facebook")||packageID.toLowerCase().contains("facebook");
	}
	public boolean isTwitter(){
		return name.toLowerCase().contains("twitter")||label.toLowerCase().contains("twitter")||packageID.toLowerCase().contains("twitter");
	}
	/**
	 * Matches the substring "mail", so a label such as "Gmail" lowercases to "gmail" and counts as
	 * email.
	 */
	public boolean isEmail(){
		return name.toLowerCase().contains("mail")||label.toLowerCase().contains("mail")||packageID.toLowerCase().contains("mail");
	}
	
}
