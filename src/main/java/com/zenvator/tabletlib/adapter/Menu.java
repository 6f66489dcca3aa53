/*
 * A LinearLayout that sets its menu background and inflates the menu layout directly into itself
 * as its children.
 */
package com.zenvator.tabletlib.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zenvator.tabletlib.R;

public class Menu extends LinearLayout {

	public Menu(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundResource(R.drawable.menu_bg);

		LayoutInflater.from(context).inflate(R.layout.menu, this, true);
	}

}
