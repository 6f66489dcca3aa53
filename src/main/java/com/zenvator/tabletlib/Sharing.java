package com.zenvator.tabletlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvator.unit.SharePackage;
import com.zenvator.utilities.Env;
import com.zenvator.view.SharingPanel;

import java.util.List;

/**
 * The readers' share screen: the sharing panel for Env.book. With the extra PREACTION (FACEBOOK,
 * TWITTER or EMAIL) the panel's icon of that channel is tapped at once, if such an app exists.
 * The screen closes with the panel.
 */
public class Sharing extends Activity {
	private String preAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preAction = getIntent().getStringExtra("PREACTION");
		FrameLayout container = new FrameLayout(this);
		setContentView(container);
		// Reached only while no panel covers the screen, e.g. after a failed load.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (preAction != null)
					runPreAction();
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				finish();
			}
		});
		new SharingPanel(this)
				.setCurrentActivity(this, container)
				.setCommentVisible(false)
				.setGotoBookVisible(false)
				.setFontSizeVisible(false)
				.setFontSizeSeekVisible(false, 100)
				.setBook(Env.book)
				.open();
	}

	// The panel lists its icons in the order the package manager returns the send targets.
	private void runPreAction() {
		ViewGroup icons = (ViewGroup) findViewById(R.id.sharing_share_list_wrapper);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(share, 0);
		for (int i = 0; i < matches.size() && i < icons.getChildCount(); i++) {
			SharePackage sp = new SharePackage(this, matches.get(i));
			if ((preAction.equals("FACEBOOK") && sp.isFacebook()) || (preAction.equals("TWITTER") && sp.isTwitter())
					|| (preAction.equals("EMAIL") && sp.isEmail())) {
				icons.getChildAt(i).performClick();
				finish();
				return;
			}
		}
	}
}
