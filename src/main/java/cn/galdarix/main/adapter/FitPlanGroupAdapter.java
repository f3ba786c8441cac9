/*
 * Adapter listing FitGroup names, where each row has an edit control. A click on it is passed,
 * with no argument, to the DelActionListener registered through setDelListener.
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
 * 学员分组列表：名称，每行带编辑按钮
 */
public class FitPlanGroupAdapter extends BaseAdapter {
	private Context context;
	private DelActionListener listener;
	private List<FitGroup> list = new ArrayList<FitGroup>();

	public FitPlanGroupAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The listener must be registered before any edit control is clicked, because onClick calls it
	 * without a null check.
	 */
	public void setDelListener(DelActionListener listener) {
		this.listener = listener;
	}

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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_fitplan_group, parent, false);
		((TextView) convertView.findViewById(R.id.fpg_name)).setText(list.get(position).getName());
		// Reset on each bind. delAction receives no row id or position, so the receiver gets no
		// indication of which row was clicked.
		convertView.findViewById(R.id.fpg_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.delAction();
			}
		});
		return convertView;
	}

	public interface DelActionListener {
		void delAction();
	}
}
