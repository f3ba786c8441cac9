/*
 * Binds a list of Traincyclo items into item_traincyclo_list rows for a ListView. update swaps in
 * the list and refreshes the view. getView inflates a row only when none is recycled, caches its
 * views in a ViewHolder tag, and passes it to bindView. Images are loaded through the
 * application's loadImage2.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.domain.Traincyclo;

import java.util.List;

/**
 * Lists encyclopedia articles (training or nutrition) with image, name and text. The report button
 * passes the article's id to ReportListener.
 */
public class TraincycloListAdapter  extends BaseAdapter{

	private Context context;
	/**
	 * Held as passed to update; a null list yields zero rows.
	 */
	private List<Traincyclo> traincycloList;
	
	private ReportListener reportListener;
	
	/**
	 * Must be set before any report button is tapped, because the click handler calls it directly.
	 */
	public void setreportListener(ReportListener reportListener){
		this.reportListener  = reportListener;
	}

	public TraincycloListAdapter(Context context) {
		this.context = context;
	}
	
	public void update(List<Traincyclo> traincycloList){
		this.traincycloList = traincycloList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return traincycloList==null?0:traincycloList.size();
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
		// Views are looked up once per inflated row; recycled rows take the holder from the tag.
		if(convertView==null){
			holder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_traincyclo_list, parent,false);
			holder.iv_traincyclo_img=(ImageView)convertView.findViewById(R.id.iv_traincyclo_img);
			holder.tv_traincyclo_name=(TextView)convertView.findViewById(R.id.tv_traincyclo_name);
			holder.tv_traincyclo_content=(TextView)convertView.findViewById(R.id.tv_traincyclo_content);
			holder.tv_report=(TextView)convertView.findViewById(R.id.tv_report);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}
	
	/**
	 * All fields and the report listener are rebound on each call. A recycled row then shows and
	 * reports only its current article.
	 */
	private void bindView(ViewHolder holder,int position){
		final Traincyclo traincyclo=traincycloList.get(position);
		// Called on every bind so a recycled ImageView gets the current article's image path.
		MainApplication.getInstance().loadImage2(traincyclo.getTraincycloImgPath(), holder.iv_traincyclo_img);
		holder.tv_traincyclo_name.setText(traincyclo.getTraincycloName());
		holder.tv_traincyclo_content.setText(traincyclo.getTraincyclocontent());
		holder.tv_report.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reportListener.resportCom(traincyclo.getTraincycloId());
			}
		});
	}

	class ViewHolder{
		ImageView iv_traincyclo_img;
		TextView tv_traincyclo_name;
		TextView tv_traincyclo_content;
		TextView tv_report;
	}
	
	/**
	 * Called with the id of the article whose report button was tapped.
	 */
	public interface ReportListener{
		void resportCom(String id);
	}
}
