/*
 * Grid adapter for a plan's videos that can put a record tile ahead of them. recordTile is fixed
 * at construction and, when set, shifts every position by one in getCount, getItem and getView.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.domain.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划视频格子；recordTile 为 true 时第 0 格是“录制视频”，第 i 格对应 videoList.get(i-1)
 */
public class FitPlanVideoAdapter extends BaseAdapter {
	private Context context;
	private boolean recordTile;
	private List<Video> videoList = new ArrayList<Video>();

	public FitPlanVideoAdapter(Context context, boolean recordTile) {
		this.context = context;
		this.recordTile = recordTile;
	}

	public void upData(List<Video> videoList) {
		this.videoList = videoList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Two videos give a count of 3 with the record tile and 2 without it.
		return recordTile ? videoList.size() + 1 : videoList.size();
	}

	@Override
	public Object getItem(int position) {
		// With the tile, position 0 returns null, so callers must check for null before casting.
		if (recordTile)
			return position == 0 ? null : videoList.get(position - 1);
		return videoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_fitplan_video, parent, false);
		// Recycled rows are reset each time, and the icon is hidden only for the tile. With the
		// tile, positions 1 and 2 read 视频1 and 视频2. Without it, positions 0 and 1 read the same
		// two labels.
		boolean isRecord = recordTile && position == 0;
		convertView.findViewById(R.id.fpv_icon).setVisibility(isRecord ? View.GONE : View.VISIBLE);
		((TextView) convertView.findViewById(R.id.fpv_text))
				.setText(isRecord ? "录制视频" : "视频" + (recordTile ? position : position + 1));
		return convertView;
	}
}
