/*
 * Shows a full-screen tutorial image for one tutorial type until the user ticks a "don't display"
 * box. pushTutorial reads a boolean flag stored under the enum constant's name in shared
 * preferences, and starts this activity with the constant's ordinal as an extra. onCreate turns
 * that ordinal back into a type and shows its drawable. understand stores the flag when the box is
 * ticked and closes the screen. The preferences object is a static field opened by whichever entry
 * point runs first.
 */
package com.zenvator.tabletlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zenvator.config.Constants;
import com.zenvator.unit.Device;

public class Tutorial extends Activity {
	private final static String classTag = Tutorial.class.getName();
	private final static String Tutorial_LOG = "Tutorial_LOG";
	private static SharedPreferences settings;
	
	public static Tutorial currentDisplayingTutorial;
	
	public enum TutorialType{
		Tutorial_InBook(R.drawable.tutorial001);

		int resID;
		
		/**
		 * Any out-of-range ordinal, including a negative one, falls back to Tutorial_InBook, so a
		 * stale or missing extra still shows an image. With one constant, valueOf(0) and
		 * valueOf(5) both return Tutorial_InBook.
		 */
		public static TutorialType valueOf(int ordinal){
			//0-based
			TutorialType[] t = TutorialType.values();			
			if(ordinal>=0 && ordinal<t.length){
				return t[ordinal];
			}else{
				return Tutorial_InBook;
			}
		}
		
		TutorialType(int resourceID){
			this.resID = resourceID;
		}
	}
	
	public TutorialType currentTutorialType;
	
	public static void pushTutorial(Activity caller, TutorialType currentTutorial){
		if(settings==null){
			settings = caller.getSharedPreferences( Tutorial_LOG, MODE_MULTI_PROCESS );
		}
		// A key that was never written reads as false, so the tutorial keeps appearing until
		// understand stores true under the same name.
		boolean isDisplayed = settings.getBoolean(currentTutorial.toString(), false);
		if(!isDisplayed){			
			Intent intent = new Intent(caller, Tutorial.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("TUTORIAL_TYPE", currentTutorial.ordinal());
			caller.startActivity(intent);
			caller.overridePendingTransition(0, 0);
		}
	}
	
	public static int getTutorialSettingCount(Activity caller){
		if(settings==null){
			settings = caller.getSharedPreferences( Tutorial_LOG, MODE_MULTI_PROCESS );
		}
		// Counts every stored key, which are the tutorials marked not to show again.
		return settings.getAll().size();
	}
	
	public static void clearAllTutorialOption(Activity caller){
		if(settings==null){
			settings = caller.getSharedPreferences( Tutorial_LOG, MODE_MULTI_PROCESS );
		}
		SharedPreferences.Editor editor = settings.edit();
		// Removing every key makes each tutorial show again on its next push; commit writes
		// synchronously.
		editor.clear();
		editor.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if(Constants.keepLog) Log.v(Constants.logTag, classTag+": onCreate()");
		
		setContentView(R.layout.tutorial);

		// An intent without the extra gets Tutorial_InBook's ordinal.
		currentTutorialType = TutorialType.valueOf(getIntent().getIntExtra("TUTORIAL_TYPE", Tutorial.TutorialType.Tutorial_InBook.ordinal()));
		currentDisplayingTutorial = this;
		
		ImageView imgTutorialBG = (ImageView)findViewById(R.id.tutorial_bgimg);
		imgTutorialBG.setImageResource(currentTutorialType.resID);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed, so the understand handler is the only way out.
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void understand(View v){
		CheckBox ckDontDisplay = (CheckBox)findViewById(R.id.tutorial_dont_display);
		// Nothing is stored when the box is unticked, so the same tutorial is pushed again next
		// time.
		if(ckDontDisplay.isChecked()){
			if(settings==null){
				settings = getSharedPreferences( Tutorial_LOG, MODE_MULTI_PROCESS );
			}
			SharedPreferences.Editor editor = Tutorial.settings.edit();
			editor.putBoolean(currentTutorialType.toString(), true);
			editor.commit();
		}
		this.finish();
		overridePendingTransition(0, 0);
		// Cleared after finishing so the static no longer points at a closed screen.
		currentDisplayingTutorial = null;
	}
	
	public void pushToTop(){
		Intent intent = new Intent(Tutorial.this, Tutorial.class);
		// REORDER_TO_FRONT brings an existing instance forward instead of creating another.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
