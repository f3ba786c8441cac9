/*
 * Adapter for the actions in a plan. Each row shows a FitGroup's name, its repeat count with the
 * unit 次, and its duration with the unit 分钟. The list is swapped in by upData.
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
 * 计划中的动作：名称、次数、时长
 */
public class FitPlanActionAdapter extends BaseAdapter {
	private Context context;
	private List<FitGroup> list = new ArrayList<FitGroup>();

	public FitPlanActionAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Stores the caller's list by reference and asks the view to redraw.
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
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_fitplan_action, parent, false);
		// All three texts are rebound on each call, and values are concatenated as is. For
		// example, a repeat of 12 reads 12次 and a duration of 30 reads 30分钟.
		FitGroup item = list.get(position);
		((TextView) convertView.findViewById(R.id.fpa_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.fpa_repeat)).setText(item.getRepeat() + "次");
		((TextView) convertView.findViewById(R.id.fpa_duration)).setText(item.getDuration() + "分钟");
		return convertView;
	}
}
