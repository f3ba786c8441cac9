/*
 * Adapter listing FitGroup entries by name only, one item_fit_group row per entry. upData replaces
 * the whole list at once.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.domain.FitGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 动作库列表：名称
 */
public class FitGroupAdapter extends BaseAdapter {
	private Context context;
	private List<FitGroup> list = new ArrayList<FitGroup>();

	public FitGroupAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the passed list itself and redraws. Passing null would break getCount.
	 */
	public void upData(List<FitGroup> list) {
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
		// Reuses the recycled row when there is one, and rebinds only the name text.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_fit_group, parent, false);
		((TextView) convertView.findViewById(R.id.fg_name)).setText(list.get(position).getName());
		return convertView;
	}
}
