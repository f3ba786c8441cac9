/*
 * Fragment that only inflates R.layout.fragment_video_list and adds no behaviour of its own.
 */
package cn.galdarix.main.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galdarix.main.R;

/**
 * 视频列表页（MainActivity 创建但未显示）：一个空列表
 */
public class VideoListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself; passing true would give the view a parent twice and fail.
		return inflater.inflate(R.layout.fragment_video_list, container, false);
	}
}
