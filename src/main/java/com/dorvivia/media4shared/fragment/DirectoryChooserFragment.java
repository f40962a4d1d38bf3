package com.dorvivia.media4shared.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.media4shared.R;

import java.io.File;
import java.util.Arrays;

/**
 * Folder picker: shows the current folder and its sub-folders, with ".." to go up. Select and
 * Cancel are reported to the listener, which dismisses the dialog.
 */
public class DirectoryChooserFragment extends DialogFragment {

	private OnFragmentInteractionListener mListener;
	private File current = Environment.getExternalStorageDirectory();
	private TextView currentPath;
	private ArrayAdapter<String> folders;

	public interface OnFragmentInteractionListener {
		void onSelectDirectory(String path);

		void onCancelChooser();
	}

	public static DirectoryChooserFragment newInstance() {
		return new DirectoryChooserFragment();
	}

	public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.directory_chooser, container, false);
		getDialog().setTitle("Choose a folder");
		currentPath = (TextView) view.findViewById(R.id.current_path);
		folders = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = (ListView) view.findViewById(R.id.folder_list);
		list.setAdapter(folders);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String name = folders.getItem(position);
				open("..".equals(name) ? current.getParentFile() : new File(current, name));
			}
		});
		view.findViewById(R.id.button_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onSelectDirectory(current.getPath());
			}
		});
		view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCancelChooser();
			}
		});
		open(current);
		return view;
	}

	private void open(File dir) {
		current = dir;
		currentPath.setText(dir.getPath());
		folders.clear();
		if (dir.getParentFile() != null) {
			folders.add("..");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					folders.add(file.getName());
				}
			}
		}
	}
}
