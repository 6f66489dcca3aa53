/*
 * Provides a brightness screen. Its seek bar starts at the cached value, and pressing Back saves
 * the value through Constants, then returns RESULT_OK with an empty intent so that PageView
 * reapplies the overlay.
 */
package com.zenvator.epub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import com.zenvator.epubreader.R;

public class SettingActivity extends Activity {

	SeekBar brightnessSeekbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_setting);
		brightnessSeekbar = (SeekBar) findViewById(R.id.brightness_seekbar);
		brightnessSeekbar.setProgress(Constants.getBrightness(this));
	}

	@Override
	public void onBackPressed() {
		Constants.setBrightness(this, brightnessSeekbar.getProgress());
		// Back finishes directly with a result here instead of calling the default handler.
		setResult(RESULT_OK, new Intent());
		this.finish();
	}

}
