/*
 * Backs a list of fitness plans in which tapping a plan's name opens that row's send, rename and
 * delete actions and closes whichever row was open before, so at most one stays open. upData swaps
 * in the list and refreshes. getView inflates or reuses a row through its ViewHolder, and bindView
 * fills it and wires its clicks. The actions go out through ActionListener with the plan's id;
 * rename and delete also pass the row position, and delete also passes the plan's name.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.domain.FitPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * 私教-健身计划库适配器
 */
public class FitPlanLibraryAdapter extends BaseAdapter {
	private Context context;
	private ActionListener listener;
	private List<FitPlan> data;
	/**
	 * Holds the action row now open; the name click keeps this to at most one entry by hiding and
	 * clearing the old one before adding the new one.
	 */
	private List<View> listview = new ArrayList<View>();

	public FitPlanLibraryAdapter(Context context) {
		this.context = context;
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the given list itself, and null makes getCount return 0 so the list shows empty.
	 */
	public void upData(List<FitPlan> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_fitplan_lib, parent, false);
			holder = new ViewHolder();
			holder.tv_fitplan_name = (TextView) convertView
					.findViewById(R.id.tv_fitplan_name);
			holder.lin_title = (LinearLayout) convertView
					.findViewById(R.id.lin_title);
			holder.tv_send_plan = (TextView) convertView
					.findViewById(R.id.tv_send_plan);
			holder.tv_rename = (TextView) convertView
					.findViewById(R.id.tv_rename);
			holder.tv_del_plan = (TextView) convertView
					.findViewById(R.id.tv_del_plan);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

	private void bindView(final ViewHolder holder, final int position) {
		final FitPlan fitPlan = data.get(position);
		holder.tv_fitplan_name.setText(fitPlan.getName());
		// Every bind starts with the row closed, since a recycled row may still show the actions
		// it opened for another plan.
		holder.lin_title.setVisibility(View.GONE);
		holder.tv_fitplan_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listview.size() > 0) {
					listview.get(0).setVisibility(View.GONE);
					listview.clear();
				}
				// Tapping the name of the row that is already open hides it, clears the list, then
				// shows it again, so it stays open.
				holder.lin_title.setVisibility(View.VISIBLE);
				listview.add(holder.lin_title);
			}
		});

		holder.tv_send_plan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so setListener must be called
				// before any action is tapped; each click captures this bind's plan and position.
				listener.sendAction(fitPlan.getId());
			}
		});
		holder.tv_rename.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.renameAction(fitPlan.getId(), position);
			}
		});
		holder.tv_del_plan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.delAction(fitPlan.getId(), fitPlan.getName(), position);
			}
		});
	}

	private class ViewHolder {
		TextView tv_fitplan_name;
		LinearLayout lin_title;
		TextView tv_send_plan;
		TextView tv_rename;
		TextView tv_del_plan;
	}

	public interface ActionListener {
		public void delAction(String pid, String name, int position);

		public void sendAction(String pid);

		public void renameAction(String pid, int position);
	}

}
