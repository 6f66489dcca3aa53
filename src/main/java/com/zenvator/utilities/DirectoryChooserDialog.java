/*
 * Lets the user pick a folder through a chain of dialogs: chooseDirectory picks the start folder,
 * show lists it and reopens itself on each tap, and askNewFolder makes a sub-folder then returns
 * to show. The listener gets only the folder on screen when OK is tapped; Cancel closes without a
 * call.
 */
package com.zenvator.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog that walks the file system folder by folder ("..", then the sub-folders) and hands the
 * folder shown when OK is pressed to the listener.
 */
public class DirectoryChooserDialog {
	public interface ChosenDirectoryListener {
		public void onChosenDir(String chosenDir);
	}

	private final Context context;
	private final ChosenDirectoryListener listener;
	/**
	 * Read each time show builds a dialog, so a change affects the next folder shown.
	 */
	private boolean newFolderEnabled = true;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setNewFolderEnabled(boolean enabled) {
		newFolderEnabled = enabled;
	}

	// Opens at dir, or at the external storage root when dir is empty or not a folder.
	public void chooseDirectory(String dir) {
		File start = new File(dir == null ? "" : dir);
		if (dir == null || dir.length() == 0 || !start.isDirectory())
			start = Environment.getExternalStorageDirectory();
		show(start);
	}

	private void show(final File current) {
		final List<String> names = new ArrayList<String>();
		// null when the folder cannot be read, in which case the list holds only ".." or nothing.
		File[] children = current.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					names.add(child.getName());
			}
		}
		Collections.sort(names);
		// Added after sorting so ".." stays first; the file system root has no parent and gets no
		// "..".
		if (current.getParentFile() != null)
			names.add(0, "..");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(current.getAbsolutePath());
		builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = names.get(which);
				// Each tap opens a new dialog for the chosen folder, so walking down builds no
				// stack of dialogs to unwind.
				show(name.equals("..") ? current.getParentFile() : new File(current, name));
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onChosenDir(current.getAbsolutePath());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		if (newFolderEnabled) {
			builder.setNeutralButton("New folder", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					askNewFolder(current);
				}
			});
		}
		builder.show();
	}

	private void askNewFolder(final File parent) {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setTitle("New folder").setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File folder = new File(parent, input.getText().toString());
						// Opens the new folder if it was made or already existed; an empty name
						// resolves to the parent itself, which is a folder, so that case simply
						// shows the parent again.
						show(folder.mkdir() || folder.isDirectory() ? folder : parent);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel returns to the folder the request came from rather than closing
						// the chooser.
						show(parent);
					}
				}).show();
	}
}
