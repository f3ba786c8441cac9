/*
 * Shows the images from the "url" extra list in a swipeable pager, starting at the "position"
 * extra (0 by default). The pager creates each page on demand as an ImageView loaded through
 * MainApplication, and tapping any page closes the screen. Pages the pager drops are removed from
 * the container.
 */
package cn.galdarix.main.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;

import java.util.ArrayList;

/**
 * 大图浏览：extras url（图片地址列表）、position（起始页）
 */
public class PhotoViewPagerActivity extends BaseActivity {
	private ArrayList<String> urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_pager);
		urls = getIntent().getStringArrayListExtra("url");
		ViewPager pager = (ViewPager) findViewById(R.id.photo_pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its ImageView itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(PhotoViewPagerActivity.this);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				MainApplication.getInstance().loadImage(urls.get(position), imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes pages the pager no longer keeps, so only nearby pages stay in memory.
				container.removeView((View) object);
			}
		});
		// Set after the adapter, since the pager can only move to a page its adapter provides.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}
}
