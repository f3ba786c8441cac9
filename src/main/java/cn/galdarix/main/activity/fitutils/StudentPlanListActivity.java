/*
 * Shows the signed-in student's training plans in a paged pull-to-refresh list, under a profile
 * header for the user whose id is puid. onCreate first paints the list and the header from the
 * on-device cache. It then starts two independent requests: getMyInfo loads the student record and
 * chains into getData for the first page of plans, while getCaoch loads the puid user's profile,
 * caches it and repaints the header through setCacher. getData pages by plan id with lastid as the
 * cursor, ten rows at a time, and saves the whole accumulated list back to the cache after each
 * page. Tapping a plan row opens its detail screen, and the add icon toggles a menu whose buttons
 * open student screens carrying student.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.activity.UserInfoActivity;
import cn.galdarix.main.adapter.StudentPlanListAdapter;
import cn.galdarix.main.domain.FitPlan;
import cn.galdarix.main.domain.Student;
import cn.galdarix.main.domain.User;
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
 * 课程计划列表界面
 */
public class StudentPlanListActivity extends BaseActivity implements
		View.OnClickListener, StudentPlanListAdapter.EditPlanListener {

	private StudentPlanListAdapter adapter;
	private List<FitPlan> dataList = new ArrayList<FitPlan>();
	private PullToRefreshListView lv_fit_plan;
	private ImageView iv_add_fitplan;
	private LinearLayout lv_student_manage;
	private String puid;
	/**
	 * Slot 0 is left empty so a month number from 1 to 12 indexes its name directly; a month field
	 * of "03" parses to 3 and picks the entry at index 3.
	 */
	private static final String[] MONTH_STR_ARR = { "", "一月", "二月", "三月",
		"四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月" };
	/**
	 * 界面显示的数据的最后一条数据的ID，用作分页，第一次加载第一页数据时，传""
	 */
	private String lastid = "";
	private  AspectRatioImageView front_cover; 	//封面图
	private  CircularImage ci_avatar;			//用户头像
	private  ImageView iv_woman,iv_man;			//性别
	private  TextView tv_nickname,tv_age,tv_high,tv_wight;
	/**
	 * Null until getMyInfo's response arrives; getData and the add-menu toggle do nothing while it
	 * is null.
	 */
	private Student student;
	/**
	 * Filled from the cache by getCacherCache or from the network by getCaoch; setCacher reads it,
	 * so it must be set before that call.
	 */
	private User info;

	/**
	 * initView must come first because it creates the adapter and header views that getCache and
	 * getCacherCache write to; cached content is shown before either request is sent, and the
	 * network responses overwrite it when they arrive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_student_plan);
		// Read once here; it keys both the plan-list cache and the profile request in getCaoch.
		puid = MainApplication.getInstance().getMyInfo().getPuid();
		initView();
		getCache();
		getCacherCache();
		getMyInfo();
		getCaoch();
	}

	 /**
	  * Loads the signed-in student's record into student, then requests the first page of plans.
	  * The progress shown here is dismissed in the getData callback, or here when getData is not
	  * reached.
	  */
	 private void getMyInfo() {
		progress.setMessage("正在获取数据...");
		progress.show();
	 	HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
	 		
	 		@Override
	 		public void onResult(String result) {
	 			try {
	 				if(result==null){
	 					progress.dismiss();
	 				}else{
	 					JSONObject jsonObj = new JSONObject(result);
	 					int resultCode = jsonObj.getInt("code");
	 					if(resultCode <=0 ){
	 						try {
	 							JSONObject data = jsonObj.getJSONObject("data");
	 							// Created only on the first successful response; later responses
	 							// overwrite its fields in place.
	 							if(student==null){
	 								student= new Student();
	 							}
								student.setSid(data.getString("sid"));
								student.setUid(data.getString("uid"));
								student.setName(data.getString("name"));
								// Any missing or mistyped field lands in the inner catch, which
								// only dismisses the progress, so getData is not called from this
								// response.
								student.setGender(data.getInt("gender"));
								student.setBloodType(data.getString("bloodType"));
								student.setBirth(data.getString("birth"));
								student.setHeight(data.getString("height"));
								student.setWeight(data.getString("weight"));
								student.setMobile(data.getString("mobile"));
								student.setFrontPic(data.getString("frontPic"));
								student.setSizePic(data.getString("sizePic"));
								student.setBackPic(data.getString("backPic"));
								student.setCtime(data.getString("ctime"));
								// getData is called only after sid is set, since the plan request
								// is keyed by student.getSid().
								getData();
							} catch (JSONException e) {
								e.printStackTrace();
								progress.dismiss();
							}							
	 					}else{
	 						progress.dismiss();
	 						Toast.makeText(StudentPlanListActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
	 					}
	 				}
	 			} catch (JSONException e) {
	 				e.printStackTrace();
	 				progress.dismiss();
	 				Toast.makeText(StudentPlanListActivity.this,"数据返回格式错误", Toast.LENGTH_SHORT).show();	
	 			}
	 			
	 		}
	 		
	 		@Override
	 		public void onPreGet() {
	 			
	 		}
	 	});
	 	// This request carries no query parameters of its own, unlike the plan and profile
	 	// requests.
	 	String url = Constant.URL_HOST + Constant.STUDENT_MYINFO;
	 	task.execute(url);
	 }
	 
	//从服务器获取数据
		private void getCaoch() {
			HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
				
				@Override
				public void onResult(String result) {
					try {
						if(result!=null){
							JSONObject jsonObj = new JSONObject(result);
							int resultCode = jsonObj.getInt("code");
							if(resultCode <= 0){
								try {
									JSONObject data = jsonObj.getJSONObject("data");
									if (info==null) {
										info = new User();
									}
									info.setUid(data.getString("uid"));
									info.setAvatar(data.getString("avatar"));
									info.setNick(data.getString("nickname"));
									info.setBirth(data.getString("birth"));
									info.setCity(data.getString("city"));
									info.setCityCode(data.getString("cityCode"));
									info.setDistrict(data.getString("district"));
									info.setSignature(data.getString("signature"));
									info.setFrontCover(data.getString("frontCover"));
									// lat and lng are read as doubles and height, weight, level
									// and utype as ints; a missing or mistyped value aborts the
									// rest, so neither the cache nor the header is updated from
									// this response.
									info.setLat(data.getDouble("lat"));
									info.setLng(data.getDouble("lng"));
									info.setGender(data.getInt("gender"));
									info.setHeight(data.getInt("height"));
									info.setWeight(data.getInt("weight"));
									info.setLevel(data.getInt("level"));
									info.setUtype(data.getInt("utype"));
									// Saved under a fixed key that getCacherCache reads on the
									// next start, so the header can be painted before the network
									// answers.
									MyACache myAcache = new MyACache(StudentPlanListActivity.this);
									myAcache.SaveSerializable("StudentPlanListActivity", info);
									// setCacher runs only after info is fully filled and saved.
									setCacher();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								Toast.makeText(StudentPlanListActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(StudentPlanListActivity.this,"数据返回格式错误", Toast.LENGTH_SHORT).show();	
					}
				}
				
				@Override
				public void onPreGet() {
					
				}
			});
			String url = HttpHelper.buildGetUrl(Constant.URL_GET_USERINFO, 
					HttpHelper.helpStringToArray("uid"),
					HttpHelper.helpStringToArray(puid));
			task.execute(url);
		}

	 
	 /**
	  * Paints the header from info, which must be non-null; both the cache path and the network
	  * path call it. A birth of "0000-00-00" leaves the age text as it was, and gender 1 shows the
	  * male icon while any other value shows the female one.
	  */
	 protected void setCacher() {
			//设置年龄
			if(!"0000-00-00".equals(info.getBirth())){
				tv_age.setText(String.format(getString(R.string.user_age), TimeUtils.getAge(info.getBirth())));
			}
			//设置身高
			tv_high.setText(String.format(getString(R.string.user_high), info.getHeight()+""));
			//设置体重
			tv_wight.setText(String.format(getString(R.string.user_wight), info.getWeight()+""));
			//加载头像
			MainApplication.getInstance()
				.loadImage(info.getAvatar(), ci_avatar);
			//加载昵称
			tv_nickname.setText(info.getNick());
			//设置性别
			if(info.getGender() == 1){//男
				iv_man.setVisibility(View.VISIBLE);
				iv_woman.setVisibility(View.GONE);
			}else{//女
				iv_man.setVisibility(View.GONE);
				iv_woman.setVisibility(View.VISIBLE);
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add_fitplan:
			// The menu's screens all need student, which getMyInfo fills.
			if (student == null) {
				break;
			}
			// Any state other than GONE, including INVISIBLE, takes the else branch and hides the
			// menu.
			if (lv_student_manage.getVisibility() == View.GONE) {
				lv_student_manage.setVisibility(View.VISIBLE);
			} else {
				lv_student_manage.setVisibility(View.GONE);
			}
			break;
		case R.id.ci_avatar:
			// The coach is puid, known before info arrives.
			startActivity(new Intent(this, UserInfoActivity.class).putExtra("uid", puid));
			break;
		case R.id.btn_addstudent:
			startActivity(new Intent(this, StudentfHealthTrend.class).putExtra("student", student));
			break;
		case R.id.btn_addgroup:
			Intent intent = new Intent(StudentPlanListActivity.this,AssessResult.class);
			intent.putExtra("student", student);
			intent.putExtra("type", "stu");
			startActivity(intent);
			break;
		case R.id.but_approve:
			startActivity(new Intent(this, StuThreePhoto.class).putExtra("student", student));
			break;
		case R.id.but_lib:
			startActivity(new Intent(this, SportsRecipe.class).putExtra("student", student));
			break;
		}
	}

	private void initView() {
		
		lv_student_manage = (LinearLayout) findViewById(R.id.lv_student_manage);

		iv_add_fitplan = (ImageView) findViewById(R.id.iv_add_fitplan);
		iv_add_fitplan.setOnClickListener(this);

		lv_fit_plan = (PullToRefreshListView) findViewById(R.id.lv_fit_plan);
		adapter = new StudentPlanListAdapter(this,this);
		lv_fit_plan.setAdapter(adapter);
		// Registers this activity as the adapter's listener; its editAction opens a plan's detail
		// screen.
		adapter.setDelListener(this);
		
		// BOTH allows pull-down refresh and pull-up for the next page; getData narrows this to
		// PULL_FROM_START once a short page shows the end, and a pull-down restores BOTH.
		lv_fit_plan.setMode(PullToRefreshBase.Mode.BOTH);
		lv_fit_plan.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.loading));
		lv_fit_plan.getLoadingLayoutProxy().setTextTypeface(Typeface.DEFAULT);
		lv_fit_plan.getLoadingLayoutProxy().setTextColor(Color.DKGRAY);
		lv_fit_plan.setOnRefreshListener(new MyOnRefreshListener2());
		
		front_cover = (AspectRatioImageView) findViewById(R.id.front_cover);
		ci_avatar = (CircularImage) findViewById(R.id.ci_avatar);
		ci_avatar.setOnClickListener(this);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		iv_man = (ImageView) findViewById(R.id.iv_man);
		iv_woman = (ImageView) findViewById(R.id.iv_woman);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_high = (TextView) findViewById(R.id.tv_high);
		tv_wight = (TextView) findViewById(R.id.tv_wight);
		
		findViewById(R.id.btn_addstudent).setOnClickListener(this);
		findViewById(R.id.btn_addgroup).setOnClickListener(this);
		findViewById(R.id.but_lib).setOnClickListener(this);
		findViewById(R.id.but_approve).setOnClickListener(this);
		
	}

	private class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Resetting the cursor makes getData fetch the first page and replace the list, and
			// BOTH re-enables pull-up after an earlier short page disabled it.
			lastid = "";
			lv_fit_plan.setMode(PullToRefreshBase.Mode.BOTH);
			getData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Sends the current lastid, asking for the page after the last row shown.
			getData();
		}

	}

	private void getData() {
		// Until getMyInfo has filled student there is nothing to refresh; it asks for the first
		// page itself once it has.
		if (student == null) {
			lv_fit_plan.onRefreshComplete();
			return;
		}
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
			
			@Override
			public void onResult(String result) {
				 // Both the progress shown by getMyInfo and the pull indicator close as soon as
				 // any response arrives, including a null or error result.
				 progress.dismiss();
				 lv_fit_plan.onRefreshComplete();
				 try {
					if(result!=null){
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if(resultCode>0){
							Toast.makeText(StudentPlanListActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						}else{
							 JSONArray jsonArr = jsonObj.getJSONArray("data");
							 // An empty data array on a later page changes nothing; on a first
							 // page or refresh it empties the list and the cache.
							 if(jsonArr.length()>=1 || lastid == ""){
								 if(lastid == ""){
									 dataList.clear();
								 }
								 // With a page size of 10, a shorter page is treated as the last
								 // one; 7 rows, for example, switches the list to pull-down only,
								 // so pull-up asks for no further page.
								 if(jsonArr.length()<10){
									 lv_fit_plan.onRefreshComplete();
									 lv_fit_plan.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								 }
								 FitPlan fitPlan;
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject obj = (JSONObject) jsonArr.opt(i);
										fitPlan =  new FitPlan();
										fitPlan.setId(obj.getString("id"));
										fitPlan.setName(obj.getString("name"));
										fitPlan.setRemark(obj.getString("remark"));
										fitPlan.setStatus(obj.getInt("status"));
										fitPlan.setVideo(obj.getString("video"));
										fitPlan.setVideoCount(obj.getString("videoCount"));
										fitPlan.setCtime(obj.getString("ctime"));
										fitPlan.setStime(obj.getString("stime"));
										// ctime is expected as a date and a time separated by one
										// space; any other shape leaves month and day unset.
										if (fitPlan.getCtime() != null) {
											String[] tempArr = fitPlan.getCtime().trim()
													.split(" ");
											if (tempArr.length == 2) {
												String[] dateArr = tempArr[0].split("-");
												// The date part needs three fields split on "-"; the
												// second, for example "03", parses to 3 and selects
												// MONTH_STR_ARR[3], and the third becomes the day
												// text unchanged.
												fitPlan.setMonth(dateArr.length > 2 ? MONTH_STR_ARR[Integer.parseInt(dateArr[1])]
														: null);
												fitPlan.setDay(dateArr.length > 2 ? dateArr[2] : null);
											}
										}
										dataList.add(fitPlan);
									}	
									 // The id of the last row becomes the cursor for the next
									 // page; an empty list keeps asking for the first page.
									 lastid = dataList.isEmpty() ? "" : dataList.get(dataList.size()-1).getId();
									 // 缓存数据
									 MyACache myAcache = new MyACache(StudentPlanListActivity.this);
									 // The whole accumulated list is saved, not just this page, so
									 // the cache holds every page loaded so far, keyed per puid.
									 myAcache.SaveObject("StudentPlanList"+puid, dataList);
									 adapter.upData(dataList);
							 }
						}
						 
					 }
				 } catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(StudentPlanListActivity.this,"数据返回格式错误", Toast.LENGTH_SHORT).show();	
				}
				
			}
			
			@Override
			public void onPreGet() {
				
			}
		});
		// The limit of 10 matches the short-page check in the response; lastid is "" for the first
		// page.
		String url = HttpHelper.buildGetUrl(Constant.URL_PLAN_LIST, 
				HttpHelper.helpStringToArray("sid","limit","lastid"),
				HttpHelper.helpStringToArray(student.getSid(),"10",lastid));
		task.execute(url);
	}
	
	/**
	 * 从缓存中获取数据
	 */
	private void getCache(){
		// 缓存数据
		 MyACache myAcache = new MyACache(StudentPlanListActivity.this);
		 List<FitPlan> list = myAcache.readObject("StudentPlanList"+puid);
		 if(list!=null){
			 // A cached list replaces dataList itself, so later pages append to the cached rows
			 // until a first-page response clears them.
			 dataList = list;
			 adapter.upData(dataList);
		 }
	}
	
	/**
	 * 从缓存中获取数据
	 */
	private void getCacherCache(){
		// 缓存数据
		 MyACache myAcache = new MyACache(StudentPlanListActivity.this);
		 User user = (User)myAcache.readSerializable("StudentPlanListActivity");
		 // With no cached profile, the header keeps its layout defaults until getCaoch answers.
		 if(user!=null){
			 info = user;
			 setCacher();
		 }
	}

	@Override
	public void editAction(int position) {
		Intent intent = new Intent(this,StudentPlanDetailActivity.class);
		// position indexes dataList, the list last passed to the adapter; status travels along so
		// the detail screen can tell status 2 apart from other values.
		intent.putExtra("schid", dataList.get(position).getId());
		intent.putExtra("status", dataList.get(position).getStatus());
		startActivity(intent);
	}


	
}
