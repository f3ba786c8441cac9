/*
 * Hosts TraincycloFragment and PabulumcycloFragment in a NoScrollViewPager and switches between
 * them with two tab buttons. initView fills mTabs and fragments in the same order, so index 0 and
 * index 1 name the same page in both arrays. onTabClicked turns a button id into that index, and
 * showFragment moves the pager and moves the selected state from the old tab to the new one.
 */
package cn.galdarix.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.Button;

import cn.galdarix.main.R;
import cn.galdarix.main.fragment.PabulumcycloFragment;
import cn.galdarix.main.fragment.TraincycloFragment;
import cn.galdarix.main.widget.NoScrollViewPager;

public class TrainCyclopediaActivity extends BaseActivity {

	private NoScrollViewPager mPager;

	private Fragment[] fragments;

	private Button mTabs[];

	private TraincycloFragment traincycloFragment;
	private PabulumcycloFragment pabulumcycloFragment;

	/**
	 * Index of the shown page and the selected tab. It starts at 0 to match the tab selected in
	 * initView, and only showFragment changes it.
	 */
	private int currentTabIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_traincyclopedia);
		initView();
	}

	public void initView() {

		mTabs = new Button[2];
		mTabs[0] = (Button) findViewById(R.id.btn_traincyclopedia);
		mTabs[1] = (Button) findViewById(R.id.btn_pabulumcyclopedia);
		// Selects the first tab so the buttons agree with currentTabIndex's default of 0 and the
		// pager's first page.
		mTabs[0].setSelected(true);
		mPager = (NoScrollViewPager) findViewById(R.id.view_pager);

		traincycloFragment = new TraincycloFragment();
		pabulumcycloFragment = new PabulumcycloFragment();

		fragments = new Fragment[] { traincycloFragment, pabulumcycloFragment };

		FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		};

		mPager.setAdapter(mAdapter);
	}

	/**
	 * Takes a View parameter, so a layout onClick attribute can bind to it.
	 */
	public void goToAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * button点击事件
	 * 
	 * @param view
	 */
	public void onTabClicked(View view) {

		// An id that matches neither case leaves index at 0, which shows the first page.
		int index = 0;
		switch (view.getId()) {
		case R.id.btn_traincyclopedia:
			index = 0;
			break;
		case R.id.btn_pabulumcyclopedia:
			index = 1;
			break;
		}
		showFragment(index);
	}

	public void showFragment(int index) {
		// Does nothing when the tab is already shown. The old tab is cleared before
		// currentTabIndex is overwritten: going from 0 to 1 deselects mTabs[0], selects mTabs[1],
		// then stores 1.
		if (currentTabIndex != index) {
			mPager.setCurrentItem(index, true);
			mTabs[currentTabIndex].setSelected(false);
			mTabs[index].setSelected(true);
			currentTabIndex = index;
		}
	}
}
