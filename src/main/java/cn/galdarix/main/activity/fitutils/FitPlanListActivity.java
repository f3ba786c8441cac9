/*
 * Shows one student's profile header above a paged, pull-to-refresh list of that student's fitness
 * plans. onCreate reads the Student from the "student" intent extra, fills the header, shows any
 * cached list stored under a key built from the sid, then requests the first page. getData and its
 * onResult share lastid: when it is null the reply replaces the list, otherwise it is appended
 * after the plan with that id. Each accepted reply rewrites both the cache and the adapter.
 * Returning to the screen reloads from the first page.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.activity.MyZoneActivity;
import cn.galdarix.main.adapter.FitPlanListAdapter;
import cn.galdarix.main.domain.FitPlan;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.CircularImage;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.TimeUtils;
import cn.galdarix.main.widget.AspectRatioImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计划列表把，其实是用户详情
 */
public class FitPlanListActivity extends BaseActivity implements
		View.OnClickListener, FitPlanListAdapter.EditPlanListener {
	private ImageView iv_add_fitplan;
	private TextView tv_nickname, tv_age, tv_high, tv_wight;
	private ImageView iv_man, iv_woman;
	private CircularImage ci_avatar;
	// 拉动刷新，加载更多的ListView
	private PullToRefreshListView lv_fit_plan;
	// 本地缓存的数据
	private List<FitPlan> dataList = new ArrayList<FitPlan>();
	// 用户信息数据对象
	private Student student;
	private FitPlanListAdapter adapter;
	private AspectRatioImageView front_cover;// 封面
	/**
	 * Index 0 is empty so a parsed month number indexes the array directly: a month field of "03"
	 * parses to 3 and gives 三月.
	 */
	private static final String[] MONTH_STR_ARR = { "", "一月", "二月", "三月", "四月",
			"五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月" };
	private String sid;
	// 上次返回计划的ID
	private String lastid;
	/**
	 * Counts onResume calls so that the first one, which directly follows onCreate's own getData,
	 * does not request the same page again.
	 */
	private int flag;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_fitplan_list);
		// 获取传过来的用户的信息
		student = (Student) getIntent().getSerializableExtra("student");
		// The "student" extra must be present, or this call throws NullPointerException.
		sid = student.getSid();
		flag = 0;

		// initView must run before getCache, because getCache hands cached data to the adapter
		// that initView creates.
		initView();
		// 缓存相关
		getCache();
		getData();
	}

	/**
	 * 读取缓存
	 */
	private void getCache() {
		MyACache myAcache = new MyACache(FitPlanListActivity.this);
		List<FitPlan> list = (List<FitPlan>) myAcache
				.readObject("FitPlanListActivity" + sid);
		if (list != null) {
			dataList = list;
			adapter.upData(dataList);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume after the first restarts from the first page, so plans added or changed in
		// other screens show up.
		if (flag != 0) {
			lastid = null;
			getData();
		}
		flag++;
	}

	// 自定义刷新的方法
	private class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {
		// 下拉刷新
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// 若是下拉刷新，只请求最开始的几条数据
			lastid = null;

			// Restores pull-up, which a short page may have switched off by setting
			// PULL_FROM_START.
			lv_fit_plan.setMode(PullToRefreshBase.Mode.BOTH);
			getData();
		}

		// 上拉加载更多
		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// lastid is kept, so the request continues after the last plan already loaded.
			getData();
		}
	}

	/**
	 * 请求用户数据
	 */
	private void getData() {
		progress.setMessage("正在获取数据...");
		progress.show();

		// 1.实例化HttpGetTask
		HttpGetTask getTask = new HttpGetTask(this,
				new HttpGetTask.OnGetListener() {
					@Override
					public void onResult(String result) {
						progress.dismiss();
						// Runs for every reply, including null and error replies, so the refresh
						// indicator always stops.
						lv_fit_plan.onRefreshComplete();
						try {
							if (result != null) {
								JSONObject jsonObj = new JSONObject(
										result);
								int resultCode = jsonObj
										.getInt("code");
								// A code above 0 marks a server error; the list and cache stay as
								// they were.
								if (resultCode > 0) {
									Toast.makeText(
											FitPlanListActivity.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT)
											.show();
								} else {
									JSONArray jsonArr = jsonObj
											.getJSONArray("data");
									// An empty data array on a later page changes nothing; on a
									// refresh it empties the list and the cache.
									if (jsonArr.length() >= 1 || TextUtils.isEmpty(lastid)) {

										// 如果是lastID为null就是刷新操作
										if (TextUtils.isEmpty(lastid)) {
											dataList.clear();
										}
										// A page shorter than the requested 4 is treated as the
										// last one, and pull-up stays off until the next
										// pull-down.
										if (jsonArr.length() < 4) {
											lv_fit_plan
													.onRefreshComplete();
											// 设置只能下拉加载
											lv_fit_plan
													.setMode(PullToRefreshBase.Mode
															.PULL_FROM_START);
										}
										for (int i = 0; i < jsonArr
												.length(); i++) {
											JSONObject obj = (JSONObject) jsonArr
													.opt(i);
											FitPlan fitPlan = new FitPlan();
											fitPlan.setId(obj
													.getString("id"));
											fitPlan.setName(obj
													.getString("name"));
											fitPlan.setRemark(obj
													.getString("remark"));
											fitPlan.setStatus(obj
													.getInt("status"));
											fitPlan.setVideo(obj
													.getString("video"));
											fitPlan.setVideoCount(obj
													.getString("videoCount"));
											fitPlan.setCtime(obj
													.getString("ctime"));
											fitPlan.setStime(obj
													.getString("stime"));

											// 设置日期和月份
											if (fitPlan.getCtime() != null) {
												// ctime is split on the space into a date part and a
												// time part, then the date on "-" into year, month
												// and day; a month field of "03" and a day field of
												// "08" give month 三月 and day "08".
												String[] tempArr = fitPlan
														.getCtime()
														.trim()
														.split(" ");
												// Any other ctime shape leaves month and day unset.
												if (tempArr.length == 2) {
													String[] dateArr = tempArr[0]
															.split("-");
													fitPlan.setMonth(dateArr.length > 2 ? MONTH_STR_ARR[Integer
															.parseInt(dateArr[1])]
															: null);
													fitPlan.setDay(dateArr.length > 2 ? dateArr[2]
															: null);
												}
											}

											dataList.add(fitPlan);
										}

										// The next pull-up resumes after the last plan held; an
										// empty list resets lastid to null, so the next request
										// starts from the first page.
										lastid = dataList.isEmpty() ? null : dataList.get(
												dataList.size() - 1).getId();
										// 保存数据
										MyACache myAcache = new MyACache(
												FitPlanListActivity.this);
										// The whole accumulated list is saved, so the cache holds
										// every page loaded so far, not only this reply.
										myAcache
												.SaveObject(
														"FitPlanListActivity"
																+ sid,
														dataList);
										adapter.upData(dataList);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(FitPlanListActivity.this,
									"数据返回格式错误", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onPreGet() {

					}
				});

		String[] key = HttpHelper.helpStringToArray("sid", "limit",
				"lastid");
		// 每次请求4条数据
		// An empty lastid asks for the first page; 4 must match the short-page check in onResult.
		String[] values = HttpHelper.helpStringToArray(sid, "4", lastid == null ? "" : lastid);
		// With lastid unset, the query carries sid, limit=4 and an empty lastid.
		String url = HttpHelper.buildGetUrl(Constant.URL_PLAN_LIST, key,
				values);

		getTask.execute(url);
	}

	// 初始化资源
	private void initView() {
		iv_add_fitplan = (ImageView) findViewById(R.id.iv_add_fitplan);
		iv_add_fitplan.setOnClickListener(this);

		lv_fit_plan = (PullToRefreshListView) findViewById(R.id.lv_fit_plan);
		adapter = new FitPlanListAdapter(FitPlanListActivity.this, FitPlanListActivity.this);
		lv_fit_plan.setAdapter(adapter);
		// The adapter calls editAction on this activity when a row is chosen.
		adapter.setDelListener(this);
		// 默认为可下拉刷新
		lv_fit_plan.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置下拉刷新的动画风格
		lv_fit_plan.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.loading));
		lv_fit_plan.getLoadingLayoutProxy().setTextTypeface(
				Typeface.DEFAULT);
		lv_fit_plan.getLoadingLayoutProxy().setTextColor(
				Color.DKGRAY);
		lv_fit_plan.setOnRefreshListener(new MyOnRefreshListener2());
		
		
		// 封面
		front_cover = (AspectRatioImageView) findViewById(R.id.front_cover);

		ci_avatar = (CircularImage) findViewById(R.id.ci_avatar);
		ci_avatar.setOnClickListener(this);
		MainApplication.getInstance().loadImage(student.getAvatar(),
				ci_avatar);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		iv_man = (ImageView) findViewById(R.id.iv_man);
		iv_woman = (ImageView) findViewById(R.id.iv_woman);
		tv_nickname.setText(student.getName());
		// Only gender 1 shows the male icon; every other value shows the female one.
		if (student.getGender() == 1) {
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.GONE);
		} else {
			iv_man.setVisibility(View.GONE);
			iv_woman.setVisibility(View.VISIBLE);
		}
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_wight = (TextView) findViewById(R.id.tv_wight);
		
		
		// 年龄为0的时候不显示年龄
		if (!"0000-00-00".equals(student.getBirth())) {
			tv_age.setText(String.format(
					getString(R.string.user_age),
					TimeUtils.getAge(student.getBirth())));
		}
		tv_high.setText(String.format(getString(R.string.user_high),
				student.getHeight()));
		tv_wight.setText(String.format(getString(R.string.user_wight),
				student.getWeight()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 添加计划
		case R.id.iv_add_fitplan:
			       Intent intent=new Intent(FitPlanListActivity.this,AddNewPlanActivity.class);
			       // Passing the sid makes the new plan belong to this student.
			       intent.putExtra("sid", sid);
			       startActivity(intent);

			break;
		case R.id.ci_avatar:
			// 查看学员资料
			startActivity(new Intent(FitPlanListActivity.this,
					MyZoneActivity.class).putExtra(
					"uid", student.getUid()));
			break;
		}
	}

	@Override
	public void editAction(int position) {
		Intent intent=new Intent(FitPlanListActivity.this, FitPlanDetailsActivity.class);
		// position indexes dataList, the same list last given to the adapter; the plan id travels
		// as "schid" together with its status.
		intent.putExtra("schid", dataList.get(position).getId());
		intent.putExtra("status", dataList.get(position).getStatus());
		startActivity(intent);

	}
}
