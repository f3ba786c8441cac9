/*
 * Shows the comments on a user's zone as item_zone_comment rows. Each row holds a Comment that may
 * contain one nested Comment, which is shown as a reply. updata swaps in the list and refreshes
 * the view. getView inflates or reuses a row with a ViewHolder tag, and bindView fills it in.
 * Avatar taps on the comment or its reply open MyZoneActivity with that author's uid, and the
 * report button gives the outer comment's id to ReportListener.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.MyZoneActivity;
import cn.galdarix.main.domain.Comment;
import cn.galdarix.main.utils.CircularImage;

import java.util.List;

public class ZoneCommentAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held as passed to updata; a null list yields zero rows.
	 */
	private List<Comment> data;
	private ReportListener reportListener;

	/**
	 * Must be set before a report button is tapped, because the click handler calls it directly.
	 */
	public void setreportListener(ReportListener reportListener) {
		this.reportListener = reportListener;
	}

	public ZoneCommentAdapter(Context context) {
		this.context = context;
	}

	public void updata(List<Comment> data) {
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
		ViewHolder holder;
		// Views are looked up once per inflated row and cached in the tag; recycled rows reuse
		// that holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_zone_comment, parent, false);
			holder = new ViewHolder();
			holder.ci_comment_img = (CircularImage) convertView.findViewById(R.id.ci_comment_img);
			holder.tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
			holder.tv_comment_content = (TextView) convertView.findViewById(R.id.tv_comment_content);
			holder.tv_ctime = (TextView) convertView.findViewById(R.id.tv_ctime);
			holder.rl_re_comment = (RelativeLayout) convertView.findViewById(R.id.rl_re_comment);
			holder.rci_comment_img = (CircularImage) convertView.findViewById(R.id.rci_comment_img);
			holder.rtv_comment_name = (TextView) convertView.findViewById(R.id.rtv_comment_name);
			holder.rtv_comment_content = (TextView) convertView.findViewById(R.id.rtv_comment_content);
			holder.rtv_ctime = (TextView) convertView.findViewById(R.id.rtv_ctime);
			holder.tv_report = (TextView) convertView.findViewById(R.id.tv_report);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

	private void bindView(ViewHolder holder, int position) {
		final Comment comment = data.get(position);
		// Text and avatar are reset on every bind so a recycled row shows only the current
		// comment.
		holder.tv_comment_name.setText(comment.getNickname());
		holder.tv_comment_content.setText(comment.getContent());
		holder.tv_ctime.setText(comment.getCtime());

		MainApplication.getInstance().loadImage(comment.getAvatar(), holder.ci_comment_img);
		// Opens the commenter's zone, passing the uid in the "uid" extra.
		holder.ci_comment_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyZoneActivity.class);
				intent.putExtra("uid", comment.getUid());
				context.startActivity(intent);
			}
		});

		// The reply block appears only when the comment holds a nested Comment. Setting it to GONE
		// otherwise stops a recycled row from keeping an earlier row's reply.
		if (comment.getComment() != null) {
			final Comment comments = comment.getComment();
			holder.rl_re_comment.setVisibility(View.VISIBLE);
			holder.rtv_comment_name.setText(comments.getNickname());
			holder.rtv_comment_content.setText(comments.getContent());
			holder.rtv_ctime.setText(comments.getCtime());
			MainApplication.getInstance().loadImage(comments.getAvatar(), holder.rci_comment_img);
			// Opens the zone of the reply's author, using the nested comment's uid.
			holder.rci_comment_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MyZoneActivity.class);
					intent.putExtra("uid", comments.getUid());
					context.startActivity(intent);
				}
			});
		} else {
			holder.rl_re_comment.setVisibility(View.GONE);
		}
		// Reports the outer comment's id, even when a reply is shown.
		holder.tv_report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportListener.resportCom(comment.getId());
			}
		});

	}

	private class ViewHolder {
		CircularImage ci_comment_img;
		TextView tv_comment_name;
		TextView tv_comment_content;
		TextView tv_ctime;
		RelativeLayout rl_re_comment;
		CircularImage rci_comment_img;
		TextView rtv_comment_name;
		TextView rtv_comment_content;
		TextView rtv_ctime;
		TextView tv_report;
	}

	/**
	 * Receives the id of the comment whose report button was tapped.
	 */
	public interface ReportListener {
		void resportCom(String id);
	}

}
