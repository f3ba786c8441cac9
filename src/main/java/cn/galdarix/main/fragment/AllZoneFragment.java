/*
 * Shows a tip for the zone list. On each resume it requests the list with type 2, limit 1 and
 * lastid set to MainApplication.maxZoneContentId. When the reply's code is 0 and its data array
 * has entries, the tip is shown and the first entry's avatar is loaded into avatarView; an empty
 * array hides the tip. The views are looked up in onActivityCreated, which runs before onResume
 * starts the request.
 */
package cn.galdarix.main.fragment;


import cn.galdarix.main.Constant;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.task.HttpGetTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllZoneFragment extends Fragment {
	
	private View tipView;
	private ImageView avatarView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_all_zone, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
		tipView = getView().findViewById(R.id.new_tip);
		avatarView = (ImageView) getView().findViewById(R.id.avatar);
	}
	
	/**
	 * A null result, a non-zero code or a JSON parse error leaves the tip's visibility unchanged;
	 * a parse error is only printed.
	 */
	public void getNew() {
		HttpGetTask task = new HttpGetTask(getActivity(), new HttpGetTask.OnGetListener() {

			@Override
			public void onPreGet() {
				
			}

			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode == 0) {
							JSONArray jsonArr = jsonObj.getJSONArray("data");
							if (jsonArr.length() > 0) {
								String avatar = jsonArr.getJSONObject(0).getString("avatar");
								tipView.setVisibility(View.VISIBLE);
								MainApplication.getInstance().loadImage(avatar, avatarView);
							} else {
								tipView.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		String url = Constant.URL_HOST + Constant.URL_ZONE_LIST + "?type=2&limit=1&lastid=" + MainApplication.maxZoneContentId;
		task.execute(url);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        getNew();
    }

}
