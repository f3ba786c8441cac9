/*
 * Adapter for a horizontal list of related videos. Each row shows a Video's cover through
 * loadImage2 and its title, taken from a list that update replaces.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关视频（横向列表）：封面、标题
 */
public class VideoReommendAdapter extends BaseAdapter {
	private Context context;
	private List<Video> list = new ArrayList<Video>();

	public VideoReommendAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Stores the given list by reference and redraws. The list must not be null, because getCount
	 * reads its size.
	 */
	public void update(List<Video> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_recommend, parent, false);
		// Rows are recycled, so both the image and the title are set on every call.
		Video video = list.get(position);
		MainApplication.getInstance().loadImage2(video.getVideoImgPath(),
				(ImageView) convertView.findViewById(R.id.vr_image));
		((TextView) convertView.findViewById(R.id.vr_title)).setText(video.getVideoTitle());
		return convertView;
	}
}
