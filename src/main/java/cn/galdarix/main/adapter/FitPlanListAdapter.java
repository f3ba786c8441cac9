/*
 * Shows a dated timeline of fitness plans, each with its title and remark. Plans whose status is 1
 * show an edit button; plans with any other status show an autoplaying, looping video preview or a
 * no-video note. upData replaces the list, getView inflates or reuses a row, and bindView fills
 * it. Taps on the row or its edit button go to EditPlanListener with the position, and a tap on
 * the video opens VideoPreviewActivity with the video path.
 */
package cn.galdarix.main.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.main.R;
import cn.galdarix.main.domain.FitPlan;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;

import com.yixia.camera.util.DeviceUtils;

import java.util.List;

/**
 * 健身计划列表 适配器
 *
 */
public class FitPlanListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Clicks call this without a null check, so it must be set through setDelListener before any
	 * row is tapped.
	 */
	private EditPlanListener listener;
	/**
	 * Checked in the player callbacks so that playback is not paused, resumed or reopened once the
	 * screen is finishing.
	 */
	private Activity activity;
	private List<FitPlan> data;

	/** 编辑计划接口回调 */
	public void setDelListener(EditPlanListener listener) {
		this.listener = listener;
	}

	public FitPlanListAdapter(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_fitplan_list, parent, false);
			holder = new ViewHolder();
			holder.tv_day = (TextView) convertView.findViewById(R.id.tv_day);
			holder.tv_month = (TextView) convertView.findViewById(R.id.tv_month);
			holder.tv_fit_title = (TextView) convertView.findViewById(R.id.tv_fit_title);
			holder.tv_edit_plan = (TextView) convertView.findViewById(R.id.tv_edit_plan);
			holder.tv_plan_done = (TextView) convertView.findViewById(R.id.tv_plan_done);
			holder.tv_plan_gone = (TextView) convertView.findViewById(R.id.tv_plan_gone);
			holder.sv_videoview = (SurfaceVideoView) convertView.findViewById(R.id.sv_videoview);
			holder.tv_fitplan_result = (TextView) convertView.findViewById(R.id.tv_fitplan_result);
			holder.line = convertView.findViewById(R.id.line);
			holder.innerLine = convertView.findViewById(R.id.inner_line);
			holder.lin_item = (LinearLayout) convertView.findViewById(R.id.lin_item);
			holder.tv_no_video = (TextView) convertView.findViewById(R.id.tv_no_video);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

	private void bindView(final ViewHolder holder, final int position) {
		final FitPlan fitplan = data.get(position);

		String monthString = null;
		String dayString = null;
		// Each row is compared with the one above; for row 0 both strings stay null, so it shows
		// its date unless its own day and month are both null, because TextUtils.equals treats two
		// nulls as equal. If rows 0 and 1 share a day and month but row 2 does not, row 1 is blank
		// with the inner line, and rows 0 and 2 show their dates with the full line.
		if (position > 0) {
			monthString = data.get(position - 1).getMonth();
		}
		if (position > 0) {
			dayString = data.get(position - 1).getDay();
		}
		if (TextUtils.equals(dayString, fitplan.getDay()) && TextUtils.equals(monthString, fitplan.getMonth())) {
			holder.tv_day.setText("");
			holder.tv_month.setText("");
			holder.line.setVisibility(View.GONE);
			holder.innerLine.setVisibility(View.VISIBLE);
		} else {
			holder.tv_day.setText(fitplan.getDay());
			holder.tv_month.setText(fitplan.getMonth());
			holder.line.setVisibility(View.VISIBLE);
			holder.innerLine.setVisibility(View.GONE);
		}

		holder.tv_fit_title.setText(fitplan.getName());
		holder.tv_fitplan_result.setText(fitplan.getRemark());
		holder.lin_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.editAction(position);
			}
		});
		// For status 1 the player is hidden and released, because a recycled row may still be
		// playing another plan's video.
		if (1 == fitplan.getStatus()) {
			holder.tv_plan_gone.setVisibility(View.VISIBLE);
			holder.tv_edit_plan.setVisibility(View.VISIBLE);
			holder.tv_no_video.setVisibility(View.GONE);
			holder.tv_plan_done.setVisibility(View.GONE);
			holder.sv_videoview.setVisibility(View.GONE);
			holder.sv_videoview.release();
			holder.tv_edit_plan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.editAction(position);
				}
			});
		} else {
			holder.tv_plan_gone.setVisibility(View.GONE);
			holder.tv_plan_done.setVisibility(View.GONE);
			holder.tv_edit_plan.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(fitplan.getVideo())) {
				holder.tv_no_video.setVisibility(View.GONE);
				holder.sv_videoview.setVisibility(View.VISIBLE);
				// Playback starts only once the player is prepared, at the system volume read at
				// that moment.
				holder.sv_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(android.media.MediaPlayer mp) {
						// 准备完成时同步系统音量
						holder.sv_videoview.setVolume(SurfaceVideoView
								.getSystemVolumn(context));
						holder.sv_videoview.start();
					};
				});
				holder.sv_videoview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(context,
								VideoPreviewActivity.class);
						it.putExtra("path", fitplan.getVideo());
						it.putExtra("flag", true);
						context.startActivity(it);
					}
				});
				// Pauses while the stream buffers and resumes afterwards. Drops the background
				// once the first frame renders, using setBackground on Jelly Bean and later and
				// setBackgroundDrawable before that. Returning false reports no event as handled.
				holder.sv_videoview.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public boolean onInfo(MediaPlayer mediaPlayer, int what,
							int arg2) {
						switch (what) {
						case MediaPlayer.MEDIA_INFO_BUFFERING_START:
							// 开始缓存，暂停播放
							if (!activity.isFinishing()) {
								holder.sv_videoview.pause();
							}
							break;
						case MediaPlayer.MEDIA_INFO_BUFFERING_END:
							// 缓存完成，继续播放
							if (!activity.isFinishing()) {
								holder.sv_videoview.start();
							}
							break;
						case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
							// 开始渲染，去掉背景
							if (DeviceUtils.hasJellyBean()) {
								holder.sv_videoview.setBackground(null);
							} else {
								holder.sv_videoview.setBackgroundDrawable(null);
							}
							break;
						}
						return false;
					}

				});
				// Reopening at the end loops the preview for as long as the screen is open.
				holder.sv_videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						if (!activity.isFinishing()) {
							holder.sv_videoview.reOpen();
						}
					}
				});
				// Uses the path that CommonUtils.videoIsReady returns for the video, and falls
				// back to the plan's video string when it returns null.
				if (CommonUtils.videoIsReady(fitplan.getVideo(), null) != null) {
					holder.sv_videoview.setVideoPath(
							CommonUtils.videoIsReady(fitplan.getVideo(), null),
							true);
				} else {
					holder.sv_videoview.setVideoPath(fitplan.getVideo(), true);
				}
			} else {
				// With no video, the player is hidden and released so that a recycled row neither
				// keeps playing nor holds an earlier plan's video.
				holder.sv_videoview.setVisibility(View.GONE);
				holder.sv_videoview.release();
				holder.tv_no_video.setVisibility(View.VISIBLE);
			}
		}

	}

	private class ViewHolder {
		TextView tv_day;
		TextView tv_month;
		TextView tv_fit_title;
		TextView tv_edit_plan;
		TextView tv_plan_done;
		TextView tv_plan_gone;
		TextView tv_fitplan_result;
		TextView tv_no_video;
		//分时间显示
		View line;
		//分内容显示
		View innerLine;
		SurfaceVideoView sv_videoview;
		LinearLayout lin_item;
	}

	/**
	 * Receives the position, in the list given to upData, of a tapped row or edit button.
	 */
	public interface EditPlanListener {
		public void editAction(int position);
	}

}
