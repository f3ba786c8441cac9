/*
 * Adapter that shows one avatar image per Info in a list. Each row view is itself the ImageView
 * from item_assist_head, filled through loadImage2.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.Info;

import java.util.ArrayList;
import java.util.List;

/**
 * 点赞人头像列表
 */
public class AssistListAdapter extends BaseAdapter {
	private Context context;
	private List<Info> list = new ArrayList<Info>();

	public AssistListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later edits to it show after the next
	 * notify. The list must not be null, because getCount reads its size.
	 */
	public void updata(List<Info> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_assist_head, parent, false);
		// The inflated row is cast straight to ImageView, so the root of item_assist_head has to
		// be one.
		MainApplication.getInstance().loadImage2(list.get(position).avatar, (ImageView) convertView);
		return convertView;
	}
}
