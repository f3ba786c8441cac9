/*
 * Reads the file paths of all images on the device, newest first, into a grid with a check box on
 * each one. Tapping a cell toggles its path in chosen, capped so that chosen plus the pictures
 * already in Bimp.drr never exceed 9. Check marks are drawn from chosen in getView, so each tap
 * refreshes the grid. done() appends the choice to Bimp.drr, opens ZonePublishActivity and closes
 * this screen.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.galdarix.libs.selectimage.Bimp;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册选图：从本机图片中多选（连同已选共 9 张），完成后加入 Bimp.drr 并进入发布界面
 */
public class SelectImageActivity extends BaseActivity {
	private List<String> paths = new ArrayList<String>();
	private List<String> chosen = new ArrayList<String>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_image);
		// The DATA column holds each image's file path; DATE_ADDED DESC puts the newest first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves paths empty, so the grid shows nothing.
		if (cursor != null) {
			while (cursor.moveToNext())
				paths.add(cursor.getString(0));
			cursor.close();
		}

		GridView grid = (GridView) findViewById(R.id.select_grid);
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public Object getItem(int position) {
				return paths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.item_select_image, parent, false);
				String path = paths.get(position);
				MainApplication.getInstance().loadImage("file://" + path,
						(ImageView) convertView.findViewById(R.id.si_image));
				((CheckBox) convertView.findViewById(R.id.si_check)).setChecked(chosen.contains(path));
				return convertView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				if (chosen.contains(path)) {
					chosen.remove(path);
				} else if (chosen.size() < 9 - Bimp.drr.size()) {
					chosen.add(path);
				} else {
					Toast.makeText(SelectImageActivity.this, "最多选择9张图片", Toast.LENGTH_SHORT).show();
				}
				// Redraws the grid so the check boxes match chosen.
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void done(View view) {
		// Added after any earlier pictures, in the order they were tapped.
		Bimp.drr.addAll(chosen);
		startActivity(new Intent(this, ZonePublishActivity.class));
		finish();
	}
}
