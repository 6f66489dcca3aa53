/*
 * Holds a process-wide low-performance flag, persisted in private SharedPreferences as "TRUE" or
 * "FALSE". initDevicePerformanceSelector loads the stored value, or on first run derives it from
 * the SDK level and screen size and stores that. popupDevicePerformanceSelector shows a dialog
 * whose two checkboxes act as a pair with exactly one checked; on confirm it saves the choice and
 * notifies registered callbacks when the value changed. The dialog's views reach each other
 * through a DevicePerformancePopup held in each view's tag.
 */
package com.zenvator.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;

import java.util.ArrayList;
import java.util.List;

public class DevicePerformanceSelector {

	/**
	 * False until initDevicePerformanceSelector runs or the dialog is confirmed.
	 */
	private static boolean isLowPerformance;
	private static final String DevicePerformanceSelector_Config = "DevicePerformanceSelector_Config";
	private static final String KEY_IS_LOW_PERFORMANCE = "KEY_IS_LOW_PERFORMANCE";

	public static final String LOW_PERFORMANCE = "LOW_PERFORMANCE";
	public static final String HIGH_PERFORMANCE = "HIGH_PERFORMANCE";
	public static List<DevicePerformanceSelectorCallback> selectorCallbackList;

	public static boolean isLowEndDevice() {
		return isLowPerformance;
	}

	/**
	 * Uses the same rule as the first-run default but is computed live, ignoring any stored
	 * choice; e.g. SDK 10 on 800x480 gives true, while SDK 11 on the same screen gives false.
	 */
	public static boolean isDefaultLowEndDevice() {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion <= 10) {
			if ((Device.getHeight() <= 480) || (Device.getWidth() <= 480))
				return true;
		}
		return false;
	}

	/**
	 * E.g. SDK 19 on 1024x600 is medium because 600 < 650; SDK 10 on 800x480 is not, being default
	 * low-end.
	 */
	public static boolean isMediumDevice() {
		if (!isDefaultLowEndDevice()) {
			if ((Device.getHeight() < 650) || (Device.getWidth() < 650))
				return true;
		}
		return false;
	}

	public static void initDevicePerformanceSelector(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				DevicePerformanceSelector_Config, Context.MODE_PRIVATE);
		String isLowPerformanceStr = mPrefs.getString(
				KEY_IS_LOW_PERFORMANCE, null);
		// Only a missing key triggers detection; once any value is saved, the screen isn't checked
		// again, and any stored value other than "TRUE" reads as high performance.
		if (isLowPerformanceStr == null) {
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion <= 10) {
				if ((Device.getHeight() <= 480) || (Device.getWidth() <= 480)) {
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putString(KEY_IS_LOW_PERFORMANCE, "TRUE");
					ed.commit();

					isLowPerformance = true;

				} else {
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putString(KEY_IS_LOW_PERFORMANCE, "FALSE");
					ed.commit();

					isLowPerformance = false;
				}
			} else {
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putString(KEY_IS_LOW_PERFORMANCE, "FALSE");
					ed.commit();

					isLowPerformance = false;
			}
		} else {
			if (isLowPerformanceStr.equals("TRUE"))
				isLowPerformance = true;
			else
				isLowPerformance = false;
		}
		
		// Also created here, so the confirm loop, which follows an init call, never iterates a
		// null list.
		if(selectorCallbackList == null)
			selectorCallbackList = new ArrayList<DevicePerformanceSelectorCallback>();
	}

	/**
	 * Can be called before init; a callback added twice is notified twice, and remove takes out
	 * one occurrence.
	 */
	public static void addDevicePerformanceSelector (DevicePerformanceSelectorCallback callback) {
		if(selectorCallbackList == null)
			selectorCallbackList = new ArrayList<DevicePerformanceSelectorCallback>();
		
		selectorCallbackList.add(callback);
	}
	
	public static void removeDevicePerformanceSelector (DevicePerformanceSelectorCallback callback) {
		if(selectorCallbackList != null)
			selectorCallbackList.remove(callback);
	}
	
	public static void popupDevicePerformanceSelector(Context context) {
		// Reloads the flag first so the boxes reflect the stored value.
		initDevicePerformanceSelector(context);
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.device_performance_select);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.device_self_choose);
		CheckBox checkboxHigh = (CheckBox) dialog
						.findViewById(R.id.checkBox_high);
		CheckBox checkboxLow = (CheckBox) dialog.findViewById(R.id.checkBox_low);
		Button confirmBtn = (Button) dialog.findViewById(R.id.confirm_btn);
		if (!isLowPerformance) {
			checkboxHigh.setChecked(true);
		} else if (isLowPerformance) {
			checkboxLow.setChecked(true);
		}

		final DevicePerformanceSelector.DevicePerformancePopup popup = new DevicePerformancePopup();
		popup.context = context;
		popup.dialog = dialog;
		popup.checkboxHigh = checkboxHigh;
		popup.checkboxLow = checkboxLow;
		popup.confirmBtn = confirmBtn;
		
		checkboxHigh.setTag(popup);
		checkboxLow.setTag(popup);
		confirmBtn.setTag(popup);

		checkboxHigh.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				final DevicePerformancePopup popup = (DevicePerformancePopup)buttonView.getTag();
				// Unchecking the only checked box re-checks it. Checking one box unchecks the
				// other, whose listener then sees this box checked and leaves it alone, so exactly
				// one stays checked.
				if (isChecked == false) {
					if (popup.checkboxLow.isChecked() == false)
						buttonView.setChecked(true);
				} else {
					popup.checkboxLow.setChecked(false);
				}
			}
		});
		checkboxLow.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				final DevicePerformancePopup popup = (DevicePerformancePopup)buttonView.getTag();
				if (isChecked == false) {
					if (popup.checkboxHigh.isChecked() == false) {
						buttonView.setChecked(true);
					}
				} else {
					popup.checkboxHigh.setChecked(false);
				}
			}
		});

		confirmBtn.setOnClickListener(
				new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean old = isLowPerformance;
				
				final DevicePerformancePopup popup = (DevicePerformancePopup)v.getTag();
				// High is tested first; with the listeners above, both boxes can't be checked at
				// once.
				if (popup.checkboxHigh.isChecked()) {
					isLowPerformance = false;
				} else if (popup.checkboxLow.isChecked()) {
					isLowPerformance = true;
				}

				SharedPreferences mPrefs = popup.context
						.getSharedPreferences(
								DevicePerformanceSelector_Config,
								Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putString(KEY_IS_LOW_PERFORMANCE, isLowPerformance ? "TRUE" : "FALSE");
				ed.commit();
				
				// The choice is saved on every confirm, but callbacks run only when the value
				// flipped. They must not add or remove callbacks while the loop runs, because the
				// ArrayList iterator would throw ConcurrentModificationException.
				if (!(old == isLowPerformance)) {
					for (DevicePerformanceSelectorCallback callback : selectorCallbackList) {
						callback.devicePerformanceChanged(isLowPerformance);
					}
				}
				popup.dialog.dismiss();
			}
		});
		dialog.show();
	}

	
	public interface DevicePerformanceSelectorCallback {
		public void devicePerformanceChanged(boolean isLowPerformance);
	}
	
	public static class DevicePerformanceSelectorCheckboxRunnable implements Runnable {
		
		DevicePerformancePopup popup;
		public DevicePerformanceSelectorCheckboxRunnable(DevicePerformancePopup popup) {
			this.popup = popup;
		}
		@Override
		public void run() {
			
		}
	}
	
	/**
	 * Plain holder for the dialog, its context and its controls, shared by the listeners through
	 * view tags.
	 */
	public static class DevicePerformancePopup {
		public Dialog dialog;
		public Context context;
		public CheckBox checkboxHigh;
		public CheckBox checkboxLow;
		public Button confirmBtn;
	}
}
