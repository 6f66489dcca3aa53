package com.zenvator.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;

/**
 * A modal spinner, at most one of each type. Both calls may come from any thread: the work runs
 * on the main thread, in call order.
 */
public class LoadingDialog {
	public enum DialogType {
		networkLoading, localLoading
	}

	private static final Map<DialogType, ProgressDialog> dialogs = new EnumMap<DialogType, ProgressDialog>(DialogType.class);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void show(final Context context, final DialogType type) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				close(type);
				if (context instanceof Activity && ((Activity) context).isFinishing())
					return;
				ProgressDialog dialog = new ProgressDialog(context);
				dialog.setCancelable(false);
				dialog.show();
				dialogs.put(type, dialog);
			}
		});
	}

	public static void dismiss(final DialogType type) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				close(type);
			}
		});
	}

	private static void close(DialogType type) {
		ProgressDialog dialog = dialogs.remove(type);
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// its activity has already left the window manager
			}
		}
	}

	private static void runOnMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			mainHandler.post(task);
	}
}
