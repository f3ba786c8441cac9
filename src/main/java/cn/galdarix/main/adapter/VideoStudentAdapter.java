/*
 * Adapter that always reports zero items, so its list shows nothing. As a result, getView, which
 * would return the recycled view as given, is never asked for a row.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 上课学员（横向列表）：没有数据来源，始终为空
 */
public class VideoStudentAdapter extends BaseAdapter {

	public VideoStudentAdapter(Context context) {
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}
}
