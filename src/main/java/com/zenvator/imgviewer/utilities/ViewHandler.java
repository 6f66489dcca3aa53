/*
 * Static screen helpers: orientation from display width against height, usable height and width
 * from display metrics, and a test of whether a view overlaps the screen. isOnScreen uses that
 * orientation to arrange the Device width and height so that the longer side runs horizontally in
 * landscape.
 */
package com.zenvator.imgviewer.utilities;

import android.app.Activity;
import android.view.Display;
import android.view.View;

import com.zenvator.imgviewer.unit.Device;

public class ViewHandler{
	
	public ViewHandler(){}
	
	// Returns 1 when the display is at least as wide as it is tall, 2 otherwise
	public static int getscrOrientation(Activity act) {
	    Display getOrient = act.getWindowManager().getDefaultDisplay();
	    getOrient.getOrientation();
	    return getOrient.getWidth() < getOrient.getHeight() ? 2 : 1;
	}
	
	public static int getCurrentHeight(Activity act){
		// Subtracts the title bar height reported by Device, so that height is not counted.
		return act.getResources().getDisplayMetrics().heightPixels - Device.getTitleBarHeight();
	}
	
	public static int getCurrentWidth(Activity act){
		return act.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static boolean isOnScreen(View view,Activity act){
		
		int[] points = new int[2];
		view.getLocationOnScreen(points);
		
		int screenHeight;
		int screenWidth;
		if (getscrOrientation(act) == 1){
			
			// Example: Device reports 480 by 800 and orientation is 1, so screenWidth becomes 800
			// and screenHeight 480.
			if (Device.getWidth() > Device.getHeight()){

				screenWidth = Device.getWidth();
				screenHeight = Device.getHeight();
			}else{
				screenWidth = Device.getHeight();
				screenHeight = Device.getWidth();
			}
		}
		else{
			if (Device.getWidth() > Device.getHeight()){
				
				screenWidth = Device.getHeight();
				screenHeight = Device.getWidth();
			}else{
				screenWidth = Device.getWidth();
				screenHeight = Device.getHeight();
			}

		}
		
		boolean isOnScreen = true;
		
		// Only a view wholly past an edge is off-screen; one at x = -50 and 40 wide ends at -10
		// and is off-screen, while a partly visible view counts as on-screen.
		if (	(points[0] + view.getWidth() < 0) ||
				(points[0] > screenWidth) ||
				(points[1] + view.getHeight() < 0) ||
				(points[1] > screenHeight) ) 
		{
			isOnScreen = false;
		}
		
		return isOnScreen;
	}
}
