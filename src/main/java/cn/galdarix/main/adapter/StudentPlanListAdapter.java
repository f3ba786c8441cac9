/*
 * Shows a student's training plans as ListView rows, one FitPlan per row. upData swaps in the list
 * and refreshes the view. getView inflates or reuses a row and hands it to bindView. bindView
 * fills the text, groups rows under a date header and, for plans with a video, plays it inline in
 * a SurfaceVideoView that loops. Row taps go to the EditPlanListener with the row's position, and
 * video taps open VideoPreviewActivity with the video path. setDelListener must be called before a
 * row is tapped, because the click handler calls the listener directly.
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

public class StudentPlanListAdapter extends BaseAdapter{

	private Context context;	
	/**
	 * Checked with isFinishing so the video callbacks do not pause, start or reopen playback once
	 * this screen is closing.
	 */
	private Activity activity;	
	/**
	 * Held as passed to upData; a null list yields zero rows.
	 */
	private List<FitPlan> data;
	private EditPlanListener listener;
	
	
	public void setDelListener(StudentPlanListAdapter.EditPlanListener listener){
		this.listener = listener;
	}
	
	public StudentPlanListAdapter(Context context,Activity activity) { 
		super();
		this.context = context;
		this.activity=activity;
	}
	
	/**
	 * Replaces the list and makes the ListView ask again for the count and every visible row.
	 */
	public void upData(List<FitPlan> data){
		this.data = data;
		notifyDataSetChanged();
	}

 
	
	@Override
	public int getCount() {
		return data==null?0:data.size();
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
		final ViewHolder holder;
		// A new row is inflated once and its views are cached in a ViewHolder stored as the tag;
		// recycled rows reuse that tag instead of looking the views up again.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.item_student_plan, parent,false);
			holder=new ViewHolder();
			holder.tv_day=(TextView)convertView.findViewById(R.id.tv_day);
			holder.tv_month=(TextView)convertView.findViewById(R.id.tv_month);
			holder.tv_fit_title=(TextView)convertView.findViewById(R.id.tv_fit_title);
			holder.tv_plan_done=(TextView)convertView.findViewById(R.id.tv_plan_done);
			holder.tv_plan_gone=(TextView)convertView.findViewById(R.id.tv_plan_gone);
			holder.sv_videoview=(SurfaceVideoView)convertView.findViewById(R.id.sv_videoview);
			holder.tv_fitplan_result=(TextView)convertView.findViewById(R.id.tv_fitplan_result);
			holder.line=convertView.findViewById(R.id.line);
			holder.innerLine=convertView.findViewById(R.id.inner_line);
			holder.lin_item=(LinearLayout)convertView.findViewById(R.id.lin_item);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		bindView(holder,position);
		return convertView;
	}
	
	private void bindView(final ViewHolder holder,final int position) {
		final FitPlan fitplan=data.get(position);
		
		String preMonth;
		// Each row is compared with the one before it. Position 0 gets null for both values, so
		// TextUtils.equals fails and the first row always shows a header. With days 05, 05, 06 in
		// the same month, rows 0 and 2 show the date and the full line, and row 1 shows a blank
		// date and the inner line.
		if(position>0){
			preMonth=data.get(position-1).getMonth();
		}else{
			preMonth=null;
		}
		String preDay;
		if(position>0){
			preDay=data.get(position-1).getDay();
		}else{
			preDay=null;
		}
		
		// Only the first plan of a day shows the date header
		if(!TextUtils.equals(preDay, fitplan.getDay())||!TextUtils.equals(preMonth, fitplan.getMonth())){
			holder.tv_day.setText(fitplan.getDay());
			holder.tv_month.setText(fitplan.getMonth());
			holder.line.setVisibility(View.VISIBLE);
			holder.innerLine.setVisibility(View.GONE);
		}else{
			// The date must be cleared because a recycled row may still show another plan's date.
			holder.tv_day.setText("");
			holder.tv_month.setText("");
			holder.line.setVisibility(View.GONE);
			holder.innerLine.setVisibility(View.VISIBLE);
		}
		holder.tv_fit_title.setText(fitplan.getName());
		holder.tv_fitplan_result.setText(fitplan.getRemark());
		// The click listener is rebound on every bind so a recycled row reports its current
		// position.
		holder.lin_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.editAction(position);
				
			}
		});
		
		// Status 1 shows tv_plan_gone with a fixed label and hides the done label. The release
		// call stops any video that a recycled row was still playing.
		if(1==fitplan.getStatus()){
			holder.tv_plan_gone.setVisibility(View.VISIBLE);
			holder.tv_plan_gone.setText("未完成");
			holder.tv_plan_done.setVisibility(View.GONE);
			holder.sv_videoview.setVisibility(View.GONE);
			holder.sv_videoview.release();
		}else{
			holder.tv_plan_done.setVisibility(View.VISIBLE);
			
			// Any other status shows the done label. An empty video path shows a second fixed
			// label instead, and the player is released in the same way.
			if(TextUtils.isEmpty(fitplan.getVideo())){
				holder.tv_plan_gone.setVisibility(View.VISIBLE);
				holder.tv_plan_gone.setText("无训练视频");
				holder.sv_videoview.setVisibility(View.GONE);
				holder.sv_videoview.release();
			}else{
				holder.tv_plan_gone.setVisibility(View.GONE);
				holder.sv_videoview.setVisibility(View.VISIBLE);		
	
			// Playback starts as soon as the player is prepared, at the device's system volume.
			holder.sv_videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					holder.sv_videoview.setVolume(SurfaceVideoView.getSystemVolumn(context));
					holder.sv_videoview.start();
				}
			});
			holder.sv_videoview.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VideoPreviewActivity.class);
					intent.putExtra("path", fitplan.getVideo());
					intent.putExtra("flag", true);
					context.startActivity(intent);
				}
			});
			// Pauses while the stream buffers and resumes when buffering ends. The first rendered
			// frame clears the view's background, using setBackground from Jelly Bean onward and
			// the older setBackgroundDrawable below it. Returns false, reporting the event as not
			// handled.
			holder.sv_videoview.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@SuppressWarnings("deprecation")
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					switch (what){
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
						if(!activity.isFinishing()){
							holder.sv_videoview.pause();
						}
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
						if(!activity.isFinishing()){
							holder.sv_videoview.start();
						}
						break;
					case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
						if (DeviceUtils.hasJellyBean()){
							holder.sv_videoview.setBackground(null);
						}else{
							holder.sv_videoview.setBackgroundDrawable(null);
						}
						break;
					}
					return false;
				}
			});
	
	
			// Reopening the video on completion makes it loop, unless the activity is finishing.
			holder.sv_videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(!activity.isFinishing()){
					holder.sv_videoview.reOpen();
				}
			}

			});
	
			// videoIsReady is asked about the plan's video; a non-null answer is used as the path,
			// and otherwise the plan's own video string is played.
			if(CommonUtils.videoIsReady(fitplan.getVideo(),null)!=null){
				holder.sv_videoview.setVideoPath(CommonUtils.videoIsReady(fitplan.getVideo(),null),true);
			}else{
				holder.sv_videoview.setVideoPath(fitplan.getVideo(),true);
			}
			}
		}
	}
	
	
	private class ViewHolder{
		TextView tv_day;
		TextView tv_month;
		TextView tv_fit_title;
		TextView tv_plan_done;
		TextView tv_plan_gone;
		SurfaceVideoView sv_videoview;
		TextView tv_fitplan_result;
		View line;
		View innerLine;
		LinearLayout lin_item;
	}
	
	/**
	 * Receives the position of the row that was tapped.
	 */
	public interface EditPlanListener{
		void editAction(int position);
	}

}
