/*
 * A compound LinearLayout that inflates a tablet or small-screen docking layout into itself and
 * exposes that layout's pin CheckBox.
 */
package com.zenvator.imgviewer.reader.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.Device;

public class ShareDocking extends LinearLayout {
	
	private CheckBox shareDockingPin;
	
	/**
	 * The two-argument constructor is the one used when the view is inflated from XML.
	 */
	public ShareDocking(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		View v;
		
		if (Device.isTablet(context)) {
			// With attachToRoot true the content is added as children of this layout and this
			// layout is returned, so the lookup below searches its own children.
			v = mInflater.inflate(R.layout.imgviewer_sharedocking, this, true);
		} else {
			v = mInflater.inflate(R.layout.imgviewer_sharedocking_small, this, true);
		}
		
		shareDockingPin = v.findViewById(R.id.pin_sharedocking);
	}

	public CheckBox getShareDockingPin() {
		return shareDockingPin;
	}
}
