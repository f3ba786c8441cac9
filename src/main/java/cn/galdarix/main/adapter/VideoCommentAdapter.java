/*
 * Shows comments on a video as item_zone_comment rows. setDate swaps in the list and refreshes the
 * view. getView inflates or reuses a row, and bindView fills in the commenter's avatar, name, time
 * and text. It also adds a nested reply block when the VideoComment carries a Comment. Avatar taps
 * open MyZoneActivity for that user's uid, and the report button passes the comment id to
 * ReportListener, which must be set before any tap.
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
import cn.galdarix.main.domain.VideoComment;
import cn.galdarix.main.utils.CircularImage;

import java.util.List;

public class VideoCommentAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held as passed to setDate; a null list yields zero rows.
	 */
	private List<VideoComment> videoList;
	private ReportListener reportListener;

	/**
	 * The report click handler calls this listener directly, so it has to be set first.
	 */
	public void setreportListener(ReportListener reportListener) {
		this.reportListener = reportListener;
	}

	public VideoCommentAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setDate(List<VideoComment> videoList) {
		this.videoList = videoList;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return videoList == null ? 0 : videoList.size();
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
		// A row is inflated and its views are cached in a ViewHolder tag only when no recycled
		// view is offered.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_zone_comment, parent, false);
			holder.ci_comment_img = (CircularImage) convertView.findViewById(R.id.ci_comment_img);
			holder.tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
			holder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_ctime);
			holder.tv_comment_title = (TextView) convertView.findViewById(R.id.tv_comment_content);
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
		final VideoComment video = videoList.get(position);
		
			// The main avatar, name, time and text are set on every bind, so recycled rows never
			// keep another comment's values.
			MainApplication.getInstance().loadImage(video.getVideoCommentavatar(), holder.ci_comment_img);
			holder.tv_comment_name.setText(video.getVideoCommentnickname());
			holder.tv_comment_time.setText(video.getVideoCommentCtime());
			holder.tv_comment_title.setText(video.getVideoCommentContent());
		
		// Opens the commenter's zone, passing the uid in the "uid" extra.
		holder.ci_comment_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyZoneActivity.class);
				intent.putExtra("uid", video.getVideoCommentUid());
				context.startActivity(intent);
			}
		});
		// The reply block is shown only when a nested Comment exists. Hiding it otherwise keeps a
		// recycled row from showing a reply that belongs to another comment.
		if (video.getComment() != null) {
			final Comment comments = video.getComment();
			holder.rl_re_comment.setVisibility(View.VISIBLE);
			holder.rtv_comment_name.setText(comments.getNickname());
			holder.rtv_comment_content.setText(comments.getContent());
			holder.rtv_ctime.setText(comments.getCtime());
			MainApplication.getInstance().loadImage(comments.getAvatar(), holder.rci_comment_img);
			// Opens the zone of the nested comment's author rather than the main commenter's.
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
		// Reports the id of this row's comment, not the nested reply's id.
		holder.tv_report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reportListener.resportCom(video.getvideoCommentId());
			}
		});

	}

	class ViewHolder {
		CircularImage ci_comment_img;
		TextView tv_comment_name;
		TextView tv_comment_time;
		TextView tv_comment_title;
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
