/*
 * Fills a grid with images from a list of URL strings, loading each one through the app's image
 * loader. A tap opens PhotoViewPagerActivity with the tapped index and the whole list. When the
 * list holds a single image, its view is resized to the loaded bitmap's size once loading
 * completes.
 */
package cn.galdarix.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.PhotoViewPagerActivity;

import java.util.ArrayList;

/**
 * 视图流数据适配器 有图和无图
 *
 */
public class PhotoGridViewAdapter extends ArrayAdapter<String> {
	private LayoutInflater mInflater;
	private int res;
	private ArrayList<String> mList;
	private Context context;

	public PhotoGridViewAdapter(Context context, int resource,
			ArrayList<String> objects) {
		super(context, resource, objects);
		res = resource;
		mInflater = LayoutInflater.from(context);
		mList = objects;
		this.context = context;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		GridHolder holder;
		if (v == null) {
			holder = new GridHolder();
			// With a null parent, the layout_ attributes on the item layout's root are not applied
			// when it is inflated.
			v = mInflater.inflate(res, null, false);
			holder.image = (ImageView) v.findViewById(R.id.item_image);
			v.setTag(holder);
		} else {
			holder = (GridHolder) v.getTag();
		}
		// An empty or null entry skips both the image load and the click listener.
		if (!TextUtils.isEmpty(getItem(position))) {
			String url = null;
			if (getCount() > 1) {
				url = getItem(position);
			} else {
				url = getItem(position);
			}
			MainApplication.getInstance().loadImage(url,
					holder.image,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// With a single image, the cell takes the bitmap's size in pixels, so
							// a 640 by 480 bitmap gives a view 640 wide and 480 high.
							if (getCount() == 1) {
								ViewGroup.LayoutParams params = view.getLayoutParams();
								params.width = loadedImage.getWidth();
								params.height = loadedImage.getHeight();
								view.setLayoutParams(params);
							}
						}
					});
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳转大图
					Bundle map = new Bundle();
					// The activity gets the tapped index under "position" and the full list under
					// "url", so it can page through all the images.
					map.putInt("position", position);
					map.putStringArrayList("url", mList);
					Intent intent = new Intent(context,
							PhotoViewPagerActivity.class);
					intent.putExtras(map);
					((Activity) context).startActivity(intent);
				}
			});
		}
		return v;
	}

	private class GridHolder {
		ImageView image;
	}
}
