/*
 * Shows candidate students with an avatar, a name, a gender icon and a tick box. The ticked sids
 * are kept in the adapter, so each tick follows its student rather than a recycled row. upData
 * swaps the list, getView inflates or reuses a row, and bindView fills it. Each tick change first
 * updates the kept sids and is then passed to SelectStuListener with the sid and the new state.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.utils.CircularImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 学员备选列表适配器
 *
 */
public class GroupingAdapter extends BaseAdapter {
	private Context context;
	private SelectStuListener listener;
	private List<Student> data;
	/** sids of the ticked students, so a recycled row shows its own student's tick */
	private List<String> checked = new ArrayList<String>();

	/** 选择学员 接口回调 */
	public void setSelectListener(SelectStuListener listener) {
		this.listener = listener;
	}

	public GroupingAdapter(Context context) {
		this.context = context;
	}

	public void upData(List<Student> data) {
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
					R.layout.item_grouping, parent, false);
			holder = new ViewHolder();
			holder.ci_student_head = (CircularImage) convertView
					.findViewById(R.id.ci_student_head);
			holder.iv_man = (ImageView) convertView.findViewById(R.id.iv_man);
			holder.iv_woman = (ImageView) convertView
					.findViewById(R.id.iv_woman);
			holder.tv_student_name = (TextView) convertView
					.findViewById(R.id.tv_student_name);
			holder.cb_student_chick = (CheckBox) convertView
					.findViewById(R.id.cb_student_chick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

	private void bindView(ViewHolder holder, int position) {
		final Student student = data.get(position);
		holder.tv_student_name.setText(student.getName());
		// Gender 1 shows the male icon; any other value, including 0, shows the female icon.
		if (1 == student.getGender()) {
			// 男
			holder.iv_man.setVisibility(View.VISIBLE);
			holder.iv_woman.setVisibility(View.GONE);
		} else {
			holder.iv_woman.setVisibility(View.VISIBLE);
			holder.iv_man.setVisibility(View.GONE);
		}
		MainApplication.getInstance().loadImage(
				student.getAvatar(),
				holder.ci_student_head);
		// The old listener is dropped before the tick is set, so setting it reports nothing; the new
		// one reports this row's sid.
		holder.cb_student_chick.setOnCheckedChangeListener(null);
		holder.cb_student_chick.setChecked(checked.contains(student.getSid()));
		holder.cb_student_chick
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only taps reach here, since the tick set during bind runs with no
						// listener. The list is updated before selectAction runs, so it already
						// reflects the change.
						if (isChecked) {
							checked.add(student.getSid());
						} else {
							checked.remove(student.getSid());
						}
						// Called without a null check, so setSelectListener must run before the
						// first tick.
						listener.selectAction(student.getSid(), isChecked);
					}
				});
	}

	private class ViewHolder {
		CircularImage ci_student_head;
		ImageView iv_man;
		ImageView iv_woman;
		TextView tv_student_name;
		CheckBox cb_student_chick;
	}

	public interface SelectStuListener {
		public void selectAction(String sid, boolean isChick);
	}

}
