/*
 * Edits or adds one entry of a training schedule: an action from the coach's action library plus a
 * repeat count and a duration. When the intent carries a FitGroup as fitobj the screen edits that
 * entry; otherwise it adds a new one to the schedule named by schid. The library is loaded into
 * dataList and its names into pramers, which feed a picker, and the picker, count and time choices
 * come back through onActivityResult. On a successful save the values go to the statically
 * registered AmendFitAction listener and the screen closes.
 */
package cn.galdarix.main.activity.fitutils;


import cn.galdarix.main.Constant;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.R;
import cn.galdarix.main.activity.BaseActivity;
import cn.galdarix.main.domain.FitGroup;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.utils.DialogUtils;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUpDataClassActivity extends BaseActivity implements
		View.OnClickListener {
	private FitGroup fitobj;
	/**
	 * Index of the edited entry in the caller's list, handed back unchanged through amendDone;
	 * defaults to 0.
	 */
	private int position;
	private TextView tv_class_name;
	private TextView tv_class_count;
	private TextView tv_class_time;
	/**
	 * Request codes 1, 2 and 3 let onActivityResult tell the action, count and time pickers apart.
	 */
	private static int CHOISEACTION = 1;
	private static int CHOISENUM = CHOISEACTION + 1;
	private static int CHOISETIME = CHOISENUM + 1;
	/**
	 * Values sent on save. In edit mode they start from fitobj, with aid taken from its id and id
	 * later taken from its schaid.
	 */
	private String id, aid, repeat, duration, name;
	private String schid;
	/**
	 * Static so a caller can register before starting this screen; it must be registered before a
	 * save succeeds, since both success paths call it.
	 */
	private static AmendFitAction amendlistener;
	private List<FitGroup> dataList = new ArrayList<FitGroup>();
	/**
	 * Action names in dataList order, so a picker index maps straight back to dataList; stays null
	 * until a non-empty library has loaded.
	 */
	private String[] pramers;
	/**
	 * Set to 1 when the user is sent off to add actions, so that onResume reloads the library on
	 * return.
	 */
	private int flag;

	public static void setAmendListener(AmendFitAction listener) {
		amendlistener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_add_class);
		schid = getIntent().getStringExtra("schid");
		fitobj = (FitGroup) getIntent().getSerializableExtra("fitobj");
		position = getIntent().getIntExtra("position", 0);
		flag = 0;
		initView();
		getData();
	}

	/**
	 * Fetches the action library. A non-empty array replaces dataList and rebuilds pramers; an
	 * empty array or a server error leaves both as they were.
	 */
	private void getData() {
		progress.setMessage("获取动作库列表数据中...");
		progress.show();
		HttpGetTask getTask = new HttpGetTask(this,
				new HttpGetTask.OnGetListener() {
					@Override
					public void onResult(String result) {
						progress.dismiss();
						try {
							if (result != null) {
								// 有数据返回
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(AddUpDataClassActivity.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								} else {
									JSONArray jsonArr = jsonObj
											.getJSONArray("data");
									if (jsonArr.length() >= 1) {
										dataList.clear();
										for (int i = 0; i < jsonArr.length(); i++) {
											JSONObject obj = (JSONObject) jsonArr
													.opt(i);
											FitGroup fitGroup = new FitGroup();
											fitGroup.setId(obj.getString("id"));
											fitGroup.setName(obj
													.getString("name"));
											dataList.add(fitGroup);
										}
										datautils();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(AddUpDataClassActivity.this,
									"数据返回格式错误", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onPreGet() {

					}
				});
		String url = Constant.URL_HOST + Constant.URL_ACTGRO_LIST;

		getTask.execute(url);
	}

	protected void datautils() {
		pramers = new String[dataList.size()];
		for (int i = 0; i < dataList.size(); i++) {
			pramers[i] = dataList.get(i).getName();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, but flag is still 0 then, so the list is not
		// fetched twice.
		if (flag == 1) {
			getData();
		}
	}

	private void initView() {
		tv_class_name = (TextView) findViewById(R.id.tv_class_name);
		tv_class_count = (TextView) findViewById(R.id.tv_class_count);
		tv_class_time = (TextView) findViewById(R.id.tv_class_time);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.lin_choise_action).setOnClickListener(this);
		findViewById(R.id.lin_choise_count).setOnClickListener(this);
		findViewById(R.id.lin_choise_time).setOnClickListener(this);
		if (fitobj != null) {
			tv_class_name.setText(fitobj.getName());
			tv_class_count.setText(fitobj.getRepeat());
			tv_class_time.setText(fitobj.getDuration());
			aid = fitobj.getId();
			name = fitobj.getName();
			repeat = fitobj.getRepeat();
			duration = fitobj.getDuration();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_ok:
			// fitobj decides the mode: edit calls upData, add calls saveData.
			if (fitobj != null) {
				upData();
			} else {
				saveData();
			}
			break;
		case R.id.lin_choise_action:
			// With no loaded names there is nothing to pick, so the user is sent to
			// FitGroupActivity and flag marks that a reload is needed.
			if (pramers != null) {
				intent.setClass(AddUpDataClassActivity.this, DialogUtils.class);
				intent.putExtra("type", "simple");
				intent.putExtra("pramers", pramers);
				intent.putExtra("title", "选择动作");
				startActivityForResult(intent, CHOISEACTION);
			} else {
				flag = 1;
				ToastUtils.showToast("先去添加动作库吧");
				intent.setClass(this, FitGroupActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.lin_choise_count:
			intent.setClass(AddUpDataClassActivity.this, DialogUtils.class);
			intent.putExtra("type", "num");
			// The count picker offers 10 to 50 and the time picker 10 to 30; both return the
			// choice as the num extra.
			intent.putExtra("min", 10);
			intent.putExtra("max", 50);
			intent.putExtra("title", "数量选择");
			startActivityForResult(intent, CHOISENUM);
			break;
		case R.id.lin_choise_time:
			intent.setClass(AddUpDataClassActivity.this, DialogUtils.class);
			intent.putExtra("type", "num");
			intent.putExtra("min", 10);
			intent.putExtra("max", 30);
			intent.putExtra("title", "数量时间");
			intent.putExtra("unit", "分");
			startActivityForResult(intent, CHOISETIME);
			break;
		}
	}

	/**
	 * Updates the existing entry by its schaid with the current aid, repeat and duration. On
	 * success it reports the same values plus position through amendDone and closes; a null result
	 * is ignored.
	 */
	private void upData() {
		id = fitobj.getSchaid();
		HttpGetTask getTask = new HttpGetTask(AddUpDataClassActivity.this,
				new HttpGetTask.OnGetListener() {
					@Override
					public void onResult(String result) {
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								int resultCode = jsonObj.getInt("code");
								if (resultCode > 0) {
									Toast.makeText(AddUpDataClassActivity.this,
											jsonObj.getString("errorMsg"),
											Toast.LENGTH_SHORT).show();
								} else {
									amendlistener.amendDone(position, id, aid,
											repeat, duration, name);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(AddUpDataClassActivity.this,
										"数据返回格式错误", Toast.LENGTH_SHORT).show();
							}

						}
					}

					@Override
					public void onPreGet() {
					}
				});

		String url = HttpHelper.buildGetUrl(Constant.URL_EDIT_FITCLASS,
				HttpHelper.helpStringToArray("id", "aid", "repeat", "duration"),
				HttpHelper.helpStringToArray(id, aid, repeat, duration));
		getTask.execute(url);
	}

	private void saveData() {
		// 保存数据
		if (TextUtils.isEmpty(this.aid)) {
			ToastUtils.showToast("还没有选取动作哦~");
		} else {
			progress.show();
			HttpGetTask getTask = new HttpGetTask(AddUpDataClassActivity.this,
					new HttpGetTask.OnGetListener() {
						@Override
						public void onResult(String result) {
							progress.dismiss();
							if (result != null) {
								try {
									JSONObject jsonObj = new JSONObject(result);
									int resultCode = jsonObj.getInt("code");
									if (resultCode > 0) {
										Toast.makeText(
												AddUpDataClassActivity.this,
												jsonObj.getString("errorMsg"),
												Toast.LENGTH_SHORT).show();
									} else {
										JSONObject obj = jsonObj
												.getJSONObject("data");
										// The new entry's id comes from the server reply and is
										// passed to addDone with the chosen values.
										String id = obj.getString("id");
										amendlistener.addDone(id, aid, repeat,
												duration, name);
										finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(AddUpDataClassActivity.this,
											"数据返回格式错误", Toast.LENGTH_SHORT)
											.show();
								}

							}
						}

						@Override
						public void onPreGet() {
						}
					});

			String url = HttpHelper.buildGetUrl(Constant.URL_ADD_FITCLASS,
					HttpHelper.helpStringToArray("schid", "aid", "repeat",
							"duration"),
					HttpHelper.helpStringToArray(schid, aid, repeat, duration));
			getTask.execute(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CHOISEACTION) {
				name = data.getStringExtra("value");
				tv_class_name.setText(name);
				// index is a position in pramers, which follows dataList order, so it selects the
				// action id. For example, choosing the third name gives index 2 and aid =
				// dataList.get(2).getId().
				int index = data.getIntExtra("index", -1);
				aid = dataList.get(index).getId();
			} else if (requestCode == CHOISENUM) {
				repeat = data.getStringExtra("num");
				tv_class_count.setText(repeat);
			} else if (requestCode == CHOISETIME) {
				duration = data.getStringExtra("num");
				tv_class_time.setText(duration);
			}
		}
	}

	/**
	 * Lets the opening screen receive the saved entry: addDone for a new entry with its server id,
	 * amendDone for an edited one with its list position.
	 */
	public interface AmendFitAction {
		void addDone(String id, String aid, String repeat, String duration,
				String name);

		void amendDone(int position, String id, String aid, String repeat,
				String duration, String name);
	}
}
