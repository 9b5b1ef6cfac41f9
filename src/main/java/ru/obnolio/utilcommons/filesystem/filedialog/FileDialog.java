/*
 * Lets the user browse folders and pick a file. onCreate reads the allowed extensions and the
 * start folder from the intent. showFolder refills the file list and the adapter rows in step, so
 * a clicked position indexes both alike. A click on a folder reloads the list in place, and a
 * click on a file returns its path and closes the activity.
 */
package ru.obnolio.utilcommons.filesystem.filedialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.obnolio.utilcommons.R;

/**
 * File picker as BackupActivity opens it: starts on the external storage ("START_FROM_SD"), shows
 * the folders and the files ending in one of "FILE_TYPE", the current path in the title bar; a
 * folder (or "..") is opened with one click, a file is returned with one click as "RESULT_FILE".
 */
public class FileDialog extends ListActivity {

	private String[] fileTypes;
	/**
	 * Parallel to the adapter rows: entry i is the file shown at row i, with the parent folder
	 * first when there is one.
	 */
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		fileTypes = getIntent().getStringArrayExtra("FILE_TYPE");
		showFolder(getIntent().getBooleanExtra("START_FROM_SD", false)
				? Environment.getExternalStorageDirectory() : new File("/"));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("RESULT_FILE", file.getPath()));
			finish();
		}
	}

	private void showFolder(File folder) {
		// listFiles gives null when the folder can't be read; the list then stays as it was.
		File[] children = folder.listFiles();
		if (children == null) {
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_LONG).show();
			return;
		}
		// Sorted by path, with folders and files mixed together.
		Arrays.sort(children);
		files.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The root has no parent, so it gets no ".." row.
		if (folder.getParentFile() != null) {
			files.add(folder.getParentFile());
			rows.add(row(R.drawable.folder, ".."));
		}
		for (File child : children) {
			if (child.isDirectory() || hasType(child.getName())) {
				files.add(child);
				rows.add(row(child.isDirectory() ? R.drawable.folder : R.drawable.file, child.getName()));
			}
		}
		setTitle(folder.getPath());
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row,
				new String[] {"image", "text"}, new int[] {R.id.fdrowimage, R.id.fdrowtext}));
	}

	private boolean hasType(String name) {
		for (String type : fileTypes) {
			// A type of "db" matches "backup.db" but not "backupdb", and the match is
			// case-sensitive.
			if (name.endsWith("." + type)) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, Object> row(int image, String text) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("image", image);
		row.put("text", text);
		return row;
	}
}
