/*
 * Shows a directory listing in an AlertDialog and reports the user's choice to registered
 * listeners. loadFileList filters the entries of a directory, optionally sorting them by date, and
 * on success sets both fileList and currentPath, which createFileDialog then displays. Tapping a
 * folder reloads the list and opens a new dialog, and tapping a file fires fileSelected. When
 * selectDirectoryOption is set, only folders are listed and a positive button fires
 * directorySelected for the folder on screen. showDialog does nothing until a listing has
 * succeeded at least once.
 */
package com.teltaria.sedonapos.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.teltaria.sedonapos.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileDialog {

	/**
	 * This entry is listed first whenever the directory has a parent, and getChosenFile maps it
	 * back to currentPath's parent.
	 */
	private static final String PARENT_DIR = "..";

	private final Activity activity;
	/**
	 * This is assigned only when a listing succeeds, so after a failed reload it still names the
	 * last folder shown, and fileList still matches it.
	 */
	private File currentPath;
	/**
	 * The value is stored lower-cased by setFileEndsWith so it can be compared with the
	 * lower-cased names in the filter.
	 */
	private String fileEndsWith;

	private String[] fileList;
	private boolean imageFiles = false;
	private boolean dateSort = false;
	private boolean selectDirectoryOption;
	private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
	private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();

	/**
	 * @param datesort
	 *            - true will sort the files by last modified date, newest first. default is false
	 */
	public FileDialog(Activity activity, File initialPath, String fileEndsWith, boolean selectDir, boolean imagesOnly, boolean datesort) {
		this.activity = activity;
		imageFiles = imagesOnly;
		dateSort = datesort;
		setFileEndsWith(fileEndsWith);
		setSelectDirectoryOption(selectDir);
		// A start path that does not exist falls back to external storage.
		if (!initialPath.exists())
			initialPath = Environment.getExternalStorageDirectory();

		// If this first listing fails, currentPath stays null and showDialog shows nothing.
		loadFileList(initialPath);
	}

	public FileDialog(Activity activity, File initialPath, String fileEndsWith, boolean selectDir) {
		this(activity, initialPath, fileEndsWith, selectDir, false, false);
	}

	public FileDialog(Activity activity, File initialPath, String fileEndsWith, boolean selectDir, boolean imagesOnly) {
		this(activity, initialPath, fileEndsWith, selectDir, imagesOnly, false);
	}

	/************ Callback Interfaces ***********/
	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	public interface DirectorySelectedListener {
		void directorySelected(File directory);
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListenerList.add(listener);
	}

	public void removeFileListener(FileSelectedListener listener) {
		fileListenerList.remove(listener);
	}

	public void setSelectDirectoryOption(boolean selectDirectoryOption) {
		this.selectDirectoryOption = selectDirectoryOption;
	}

	public void addDirectoryListener(DirectorySelectedListener listener) {
		dirListenerList.add(listener);
	}

	public void removeDirectoryListener(DirectorySelectedListener listener) {
		dirListenerList.remove(listener);
	}

	/**
	 * Show file dialog
	 */
	public void showDialog() {
		if (currentPath != null)
			createFileDialog().show();
	}

	private Dialog createFileDialog() {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(currentPath.getPath());
		// The select-folder button reports the folder currently shown, not any entry in the list.
		if (selectDirectoryOption) {
			builder.setPositiveButton(activity.getResources().getString(R.string.filedialog_select_folder), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					fireDirectorySelectedEvent(currentPath);
				}
			});
		}

		builder.setItems(fileList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String fileChosen = fileList[which];
				File chosenFile = getChosenFile(fileChosen);

				//Check if it's a folder
				if (chosenFile.isDirectory()) {
					loadFileList(chosenFile);
					dialog.cancel();
					dialog.dismiss();
					showDialog();
				} else
					fireFileSelectedEvent(chosenFile);
			}
		});

		dialog = builder.show();
		return dialog;
	}

	/**
	 * Passes the chosen file to each file listener. ListenerList iterates over a snapshot, so a
	 * listener may unregister itself during the callback.
	 */
	private void fireFileSelectedEvent(final File file) {
		fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
			public void fireEvent(FileSelectedListener listener) {
				listener.fileSelected(file);
			}
		});
	}

	private void fireDirectorySelectedEvent(final File directory) {
		dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
			public void fireEvent(DirectorySelectedListener listener) {
				listener.directorySelected(directory);
			}
		});
	}

	/**
	 * Load file list
	 */
	private void loadFileList(File path) {
		// ".." is added before any filtered names, so it stays at the top even when the entries
		// are sorted by date.
		List<String> r = new ArrayList<String>();
		if (path.exists()) {
			if (path.getParentFile() != null)
				r.add(PARENT_DIR);
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Unreadable entries are hidden in both modes.
					if (!sel.canRead())
						return false;

					// In folder-selection mode only folders pass, and the extension and image
					// checks are skipped.
					if (selectDirectoryOption)
						return sel.isDirectory();
					else {
						boolean selectImageFiles = true;
						if (imageFiles) {
							// Only the image bounds are decoded. outWidth and outHeight stay -1
							// for a file that cannot be decoded, so such files fail the image
							// check.
							BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
							bmpFactoryOptions.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(sel.getPath(), bmpFactoryOptions);
							selectImageFiles = bmpFactoryOptions.outWidth != -1 && bmpFactoryOptions.outHeight != -1;
						}

						/**
						 * Accepts directories, and files matching fileEndsWith (".jpg" also counts for ".jpeg").
						 * With no fileEndsWith set, every file passes the extension check.
						 */
						String endsWith = filename.toLowerCase(Locale.US);
						// Example: with fileEndsWith ".jpeg", the name "Photo.JPG" lower-cases to
						// "photo.jpg" and passes. A folder fails the image check but still passes
						// through the final isDirectory test.
						return (fileEndsWith != null ? (endsWith.endsWith(fileEndsWith) || (fileEndsWith.equals(".jpeg") && endsWith.endsWith(".jpg"))) && selectImageFiles : selectImageFiles) || sel.isDirectory();
					}
				}
			};

			//////////////////////////////////////////
			/////////// DATE SORTING /////////////////
			//////////////////////////////////////////

			if (dateSort) {

				// listFiles applies the same filter. A null result leaves currentPath and fileList
				// unchanged.
				File[] files = path.listFiles(filter);

				// Checking "files" for null
				if (files != null) {
					// Sorting
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File f1, File f2) {
							// A larger lastModified value sorts earlier, so the newest entries
							// come first.
							if (f1.lastModified() > f2.lastModified())
								return -1;

							if (f1.lastModified() < f2.lastModified())
								return 1;

							return 0;
						}
					});

					// Converting files into names
					String[] lmaoFiles = new String[files.length];

					for (int i = 0; i < files.length; i++) {
						lmaoFiles[i] = files[i].getName();
					}

					// Adding to list
					Collections.addAll(r, lmaoFiles);

					// Setting current path, converting list into field
					currentPath = path;
					fileList = r.toArray(new String[r.size()]);
				}

				//////////////////////////////////////////
				//////////// NO SORTING //////////////////
				//////////////////////////////////////////

			} else {

				// The names keep whatever order File.list returns, with no sorting applied.
				String[] names = path.list(filter);

				if (names != null) {
					Collections.addAll(r, names);

					// Setting current path, converting list into field
					currentPath = path;
					fileList = r.toArray(new String[r.size()]);
				}

			}

		}

	}

	private File getChosenFile(String fileChosen) {
		if (fileChosen.equals(PARENT_DIR)) {
			return currentPath.getParentFile();
		} else
			return new File(currentPath, fileChosen);
	}

	public void setFileEndsWith(String fileEndsWith) {
		// A null value turns the extension check off, so every readable file passes it.
		this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase(Locale.US) : null;
	}

}
