/*
 * Lists students by name with a delete button on each row, and hands the tapped row's position to
 * DelStudentListener. upData swaps the list and refreshes. getView inflates or reuses a row, and
 * bindView sets the name and the delete click.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.utils.CircularImage;

import java.util.List;

/**
 * 学员列表适配器
 *
 */
public class StudentListAdapter extends BaseAdapter {
	private Context context;
	private DelStudentListener listener;
	private List<Student> data;

	/** 删除学员 接口回调 */
	public void setDelListener(DelStudentListener listener) {
		this.listener = listener;
	}

	public StudentListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the given list itself; null shows an empty list, and the positions passed to
	 * delStudent index into this list.
	 */
	public void upData(List<Student> resultList) {
		this.data = resultList;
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
					R.layout.item_study_list, parent, false);
			holder = new ViewHolder();
			holder.ci_student_head = (CircularImage) convertView
					.findViewById(R.id.ci_student_head);
			holder.iv_man = (ImageView) convertView.findViewById(R.id.iv_man);
			holder.iv_woman = (ImageView) convertView
					.findViewById(R.id.iv_woman);
			holder.tv_student_name=(TextView) convertView.findViewById(R.id.tv_student_name);
			holder.tv_del_study=(TextView) convertView.findViewById(R.id.tv_del_study);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

	private void bindView(ViewHolder holder, final int position) {
		holder.tv_student_name.setText(data.get(position).getName());
		
		// A new listener is set on each bind, so a recycled row reports its current position
		// rather than the one it was first built for.
		holder.tv_del_study.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Called without a null check, so setDelListener must run before any delete is
				// tapped.
				listener.delStudent(position);
			}
		});
		
	}

	private class ViewHolder {
		CircularImage ci_student_head;
		ImageView iv_man;
		ImageView iv_woman;
	     TextView tv_student_name;
	     TextView tv_del_study;
	}

	public interface DelStudentListener {
		public void delStudent(int position);
	}

}
