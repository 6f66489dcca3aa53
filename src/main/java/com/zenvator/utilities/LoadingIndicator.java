/*
 * A wrap-content LinearLayout that inflates the loading_indicator layout and keeps its image and
 * text views. It spins the image with loading_indicator_animation set to repeat forever. The spin
 * runs until clearAimation is called or the view leaves the window; either way the animation stops
 * and the text is blanked.
 */
package com.zenvator.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvator.tabletlib.R;

public class LoadingIndicator extends LinearLayout {
	ImageView loadingImage;
	TextView loadingText;

	public LoadingIndicator(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the call returns the layout's root without attaching it;
		// addView below attaches it.
		View layout = inflater.inflate(R.layout.loading_indicator, null);
		loadingImage = (ImageView) layout.findViewById(R.id.loading_img);
		loadingText = (TextView) layout.findViewById(R.id.loading_text);
		addView(layout);
		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(int resourceID) {
		loadingText.setText(resourceID);
	}

	@Override
	protected void onDetachedFromWindow() {
		this.clearAimation();
		super.onDetachedFromWindow();
	}

	public void startAnimation() {
		startAnimation(-1);
	}

	public void startAnimation(int resourceID) {
		Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_indicator_animation);
		rotation.setRepeatCount(Animation.INFINITE);
		loadingImage.startAnimation(rotation);
		// Pass zero or a negative id to keep the current text, as the no-argument overload does
		// with -1.
		if (resourceID > 0)
			loadingText.setText(resourceID);
	}

	public void clearAimation() {
		loadingImage.clearAnimation();
		loadingText.setText("");
	}

	public void setTextColor(int color) {
		loadingText.setTextColor(color);
	}

}
