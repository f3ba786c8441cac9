/*
 * List adapter for FitGroup actions that shows each name with a delete control. A click on that
 * control reports the action id and row position to the DelActionListener set by the owner, which
 * carries out the deletion itself.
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
 * 动作列表，每行带删除按钮
 */
public class FitActionAdapter extends BaseAdapter {
	private Context context;
	private DelActionListener listener;
	private List<FitGroup> list = new ArrayList<FitGroup>();

	public FitActionAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Must be set before any delete control is clicked, because onClick calls the listener without
	 * a null check.
	 */
	public void setDelListener(DelActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Holds the given list by reference and asks the view to redraw. A null list would break
	 * getCount.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.item_fit_action, parent, false);
		final FitGroup item = list.get(position);
		((TextView) convertView.findViewById(R.id.fa_name)).setText(item.getName());
		// A new listener is set on every bind, so a recycled row reports the id and position of
		// the item it now shows.
		convertView.findViewById(R.id.fa_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.delAction(item.getId(), position);
			}
		});
		return convertView;
	}

	public interface DelActionListener {
		void delAction(String aid, int location);
	}
}
