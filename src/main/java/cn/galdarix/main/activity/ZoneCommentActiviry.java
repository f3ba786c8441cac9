/*
 * Shows one zone post passed in through the "Info" intent extra, together with the grid of users
 * who liked it and a paged list of its comments. The user can like the post, write a comment or a
 * reply, delete their own comments and report other people's. Both lists are first filled from
 * MyACache entries keyed by the post id and then replaced by network results. Any change to a
 * count is reported through the static CountUpListener, using the caller's list index. The fields
 * cid, lastid and rid carry the reply target, the paging cursor and the report target between
 * clicks, network callbacks and the report dialog's result.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.adapter.AssistListAdapter;
import cn.galdarix.main.adapter.PhotoGridViewAdapter;
import cn.galdarix.main.adapter.ZoneCommentAdapter;
import cn.galdarix.main.domain.Comment;
import cn.galdarix.main.domain.Info;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CommonUtils;
import cn.galdarix.main.utils.HttpHelper;
import cn.galdarix.main.utils.MyACache;
import cn.galdarix.main.utils.ToastUtils;
import cn.galdarix.main.videorecord.SurfaceVideoView;
import cn.galdarix.main.videorecord.VideoPreviewActivity;
import cn.galdarix.main.widget.ExpandGridView;
import cn.galdarix.main.widget.UnScrollListView;

import com.yixia.camera.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the avatar, like and send buttons. Also receives report requests
 * from ZoneCommentAdapter rows through ReportListener.
 */
public class ZoneCommentActiviry extends BaseActivity implements View.OnClickListener,ZoneCommentAdapter.ReportListener{

	private List<Info> assistList;
	private AssistListAdapter assistListAdapter;
	/**
	 * The post being shown; its niceCount and commentCount are changed here after each successful
	 * like, post or delete, so the header counters stay current.
	 */
	private Info info;
	/**
	 * Post id copied from info.id; it is sent with every request and is part of both cache keys,
	 * so each post caches its own lists.
	 */
	private int mid;

	private TextView tv_assist_count,tv_comment_count;
	private ExpandGridView image_assist_head;
	private String myuid;
	private Button btn_report_comment;
	private EditText et_comment_content;
	private RelativeLayout rl_comment;
	/**
	 * Id of the comment being replied to; an empty string means the next send creates a top-level
	 * comment.
	 */
	private String cid;
	private ZoneCommentAdapter zoneComAdapter;
	private List<Comment> commentList;
	/**
	 * Paging cursor for the comment list: an empty string asks for the first page and makes the
	 * next result replace the list, while a comment id makes the result append to it.
	 */
	private String lastid;
	/**
	 * Works as a "load more" row; it is attached only after a page came back full.
	 */
	private View footView;
	private UnScrollListView lv_comment_list;
	private ExpandGridView imageGrid;
	private TextView time;
	private Button location;
	private ImageView avatar;
	private TextView nick;
	private TextView content;
	private Button nice;
	private SurfaceVideoView videoview;
	/**
	 * Static, so it is shared by every instance; it must be set through setCountListener before
	 * this screen can report count changes back to the list that opened it.
	 */
	private static CountUpListener countUpListener;
	private boolean isAdd;
	private ProgressDialog pd;
	/**
	 * Index of this post in the caller's list, or -1 when the intent carries no "position" extra.
	 */
	private int position;
	/**
	 * Id of the comment being reported, stored by resportCom and read by upReport once the report
	 * dialog returns.
	 */
	private String rid;
	/**
	 * Request code for the report dialog; onActivityResult compares against it to recognise that
	 * result.
	 */
	private static int requestCode = 312;

	public static void setCountListener(CountUpListener listener){
		countUpListener = listener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_message);
		info = (Info) getIntent().getSerializableExtra("Info");
		// Defaults to -1, which postComment treats as "do not notify the caller".
		position = getIntent().getIntExtra("position", -1);
		mid = info.id;
		myuid = MainApplication.getInstance().getMyInfo().getUid();
		assistList = new ArrayList<Info>();
		init();
		initList();
		setCommentAdapter();
		getAssistData();
	}
	private void initList() {
		image_assist_head = (ExpandGridView) findViewById(R.id.image_assist_head);
		assistListAdapter = new AssistListAdapter(this);
		image_assist_head.setAdapter(assistListAdapter);
		image_assist_head.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ZoneCommentActiviry.this,MyZoneActivity.class);
				intent.putExtra("uid",assistList.get(position).uid);
				startActivity(intent);
			}
		});
		lv_comment_list = (UnScrollListView) findViewById(R.id.lv_comment_list);
		// The header is added as row 0, so every comment sits one row below its index in
		// commentList.
		View headView = LayoutInflater.from(this).inflate(R.layout.head_view, null,false);
		footView = LayoutInflater.from(this).inflate(R.layout.foot_view, null, false);
		zoneComAdapter = new ZoneCommentAdapter(this);
		zoneComAdapter.setreportListener(this);
		lv_comment_list.addHeaderView(headView);
		lv_comment_list.setAdapter(zoneComAdapter);
		lv_comment_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row mapping, for example with 3 comments: row 0 is the header and opens the
				// input for a top-level comment. Rows 1 to 3 are commentList indexes 0 to 2. Row 4
				// (size + 1) is the footer and loads the next page.
				if (position == 0) {
					rl_comment.setVisibility(View.VISIBLE);
					showKeyBoard(et_comment_content);
					cid = "";
				} else if (position == commentList.size() + 1) {
					setCommentAdapter();
				} else {
					String uid = commentList.get(position - 1).getUid();
					// A tap on your own comment offers deletion; a tap on anyone else's sets cid
					// so the next send becomes a reply to it.
					if (myuid.equals(uid)) {
						deldialog(commentList.get(position - 1).getId(),mid+"",position - 1);
					}else {
						cid = commentList.get(position - 1).getId();
						rl_comment.setVisibility(View.VISIBLE);
						showKeyBoard(et_comment_content);
					}
				}
			}
		});
		// Reset before the cache is read, so the first setCommentAdapter call fetches page one and
		// replaces whatever the cache showed.
		commentList = new ArrayList<Comment>();
		lastid = "";
		getCacheDatahead();
	}
	/**
	 * Shows cached likers and first-page comments at once, while the network requests are still
	 * running. The entries read here are written by getAssistData and by the first-page branch of
	 * setCommentAdapter.
	 */
	private void getCacheDatahead() {
		MyACache myAcache = new MyACache(this);
		List<Info> arry = (List<Info>) myAcache.readObject("ZoneCommentActiviryAssist"+mid);
		if(arry != null){
			assistList = arry;
			assistListAdapter.updata(assistList);
		}
		List<Comment> array = (List<Comment>) myAcache.readObject("ZoneCommentActiviryComment"+mid);
		if(array != null){
			commentList = array;
			zoneComAdapter.updata(commentList);
		}
	}
	/**
	 * Fetches up to 8 likers with an empty lastid, so only the first batch is ever shown. A
	 * positive code shows the server's errorMsg. Otherwise isNice == 1 selects and disables the
	 * nice button, so the current user cannot like twice.
	 */
	private void getAssistData() {
		HttpGetTask getTask = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(ZoneCommentActiviry.this,jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							JSONObject data = jsonObj.getJSONObject("data");
							int isNice = data.getInt("isNice");
							if (isNice==1) {
								nice.setSelected(true);
								nice.setEnabled(false);
							}	
							JSONArray jsonArr = data.getJSONArray("list");
							// An empty list leaves the previous or cached likers in place instead
							// of clearing the grid.
							if (jsonArr.length() >= 1) {
								assistList.clear();
								for (int i = 0; i < jsonArr.length(); i++) {
									Info info = new Info();
									info.id = jsonArr.getJSONObject(i).getInt("id");
									info.uid = jsonArr.getJSONObject(i).getString("uid");
									info.nick = jsonArr.getJSONObject(i).getString("nickname");
									info.avatar = jsonArr.getJSONObject(i).getString("avatar");
									assistList.add(info);
								}
								MyACache myAcache = new MyACache(ZoneCommentActiviry.this);
								myAcache.SaveObject("ZoneCommentActiviryAssist"+mid, assistList);
								assistListAdapter.updata(assistList);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ZoneCommentActiviry.this, "数据返回格式错误",
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onPreGet() {
				
			}
		});
		String url = HttpHelper.buildGetUrl(Constant.URL_HOST, Constant.URL_ZONE_NICE_LIST,
				HttpHelper.helpStringToArray("mid", "limit", "lastid"), 
				HttpHelper.helpStringToArray(mid+"", "8", "")); 
		getTask.execute(url);
	}

	/**
	 * Binds the post's own fields (avatar, location, nickname, text, time, counters, photos or
	 * video) and wires the comment input bar.
	 */
	private void init() {
		avatar = (ImageView) findViewById(R.id.avatar);
		if (info.avatar != null) {
			MainApplication.getInstance().loadImage(info.avatar, avatar);
		}
		avatar.setOnClickListener(this);
		location = (Button) findViewById(R.id.location);
		// The location button is hidden when the value is empty or the literal "0".
		if ((!TextUtils.isEmpty(info.location)) && (!"0".equals(info.location))) {
			location.setVisibility(View.VISIBLE);
			location.setText(info.location);
		}else {
			location.setVisibility(View.GONE);
		}
		nick = (TextView) findViewById(R.id.nickname);
		nick.setText(info.nick);
		content = (TextView) findViewById(R.id.content);
		content.setText(info.content);
		time = (TextView) findViewById(R.id.time);
		// Strings longer than 15 characters keep only indexes 5 to 15. A 19-character timestamp
		// therefore shows its middle 11 characters.
		if (info.time.length() > 15) {
			time.setText(info.time.substring(5, 16));
		} else {
			time.setText(info.time);
		}
		nice = (Button) findViewById(R.id.nice);
		nice.setOnClickListener(this);
		tv_assist_count = (TextView) findViewById(R.id.tv_assist_count);
		tv_assist_count.setText(String.format(getResources().getString(R.string.assist_count),info.niceCount));
		imageGrid = (ExpandGridView) findViewById(R.id.image_grid);
		PhotoGridViewAdapter gridAdapter = new PhotoGridViewAdapter(this,R.layout.item_zone_grid, info.photos);
		imageGrid.setAdapter(gridAdapter);
		// A single photo gets one column so it spans the width; any other count is laid out in
		// three columns.
		if (info.photos.size() == 1) {
			imageGrid.setNumColumns(1);
		} else {
			imageGrid.setNumColumns(3);
		}
		videoview = (SurfaceVideoView) findViewById(R.id.videoview);
		// When the post has a video, the video view takes the place of the photo grid.
		if (!info.video.isEmpty()) {
			videoview.setVisibility(View.VISIBLE);
			imageGrid.setVisibility(View.GONE);
			videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts as soon as the player is prepared, using the system volume.
					videoview.setVolume(SurfaceVideoView.getSystemVolumn(ZoneCommentActiviry.this));
					videoview.start();
				}
			});
			videoview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ZoneCommentActiviry.this,VideoPreviewActivity.class);
					intent.putExtra("path", info.video);
					intent.putExtra("flag", true);
					startActivity(intent);
				}
			});
			videoview.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					// Playback pauses while buffering and resumes when buffering ends; both steps
					// are skipped once the activity is finishing.
					switch (what) {  
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:  //开始缓存  
						if(!isFinishing()){
							videoview.pause();
						}
						break;  
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:  //缓存结束 
						if(!isFinishing()){
							videoview.start();
						}
						break;  
					// After the first frame renders, the placeholder background is removed; the
					// call used depends on whether the device is at Jelly Bean or later.
					case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: //第一次渲染完成  
						if (DeviceUtils.hasJellyBean()){
							videoview.setBackground(null);//release backgroud
						} else {
							videoview.setBackgroundDrawable(null);
						}
						break;  
					default: 
						break;  
					}  
					return false;  
				}  
			}); 
			
			
			// Reopens the video when it finishes, so it keeps looping while the screen is open.
			videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (!isFinishing()) {
						videoview.reOpen();
					}
				}
			});
			// A local copy found by CommonUtils.videoIsReady is played instead of the remote path.
			if (CommonUtils.videoIsReady(info.video, null) != null) {
				videoview.setVideoPath(CommonUtils.videoIsReady(info.video, null), true);
			} else {
				videoview.setVideoPath(info.video, true);
			}
		} else {
			videoview.setVisibility(View.GONE);
			imageGrid.setVisibility(View.VISIBLE);
		}
		tv_comment_count = (TextView) findViewById(R.id.tv_comment_count);
		tv_comment_count.setText(String.format(getResources().getString(R.string.comment_count),info.commentCount));
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		btn_report_comment = (Button) findViewById(R.id.btn_report_comment);
		btn_report_comment.setOnClickListener(this);
		et_comment_content = (EditText) findViewById(R.id.et_comment_content);
		// Any touch on the scroll view hides the input bar. Returning false lets the scroll view
		// still handle the gesture.
		findViewById(R.id.sv_scrooll).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rl_comment.setVisibility(View.GONE);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.avatar:
			Intent intent = new Intent(this,MyZoneActivity.class);
			intent.putExtra("uid", info.uid);
			startActivity(intent);
			break;
		case R.id.nice:
			chickAssist();
			break;
		// Sends with whatever cid the last list tap set, and hides the input bar whatever the
		// outcome.
		case R.id.btn_report_comment:
			postComment(cid);
			rl_comment.setVisibility(View.GONE);
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * The input is cleared before the empty check, so even rejected text is discarded. On success,
	 * the count is increased and the caller is notified only when position >= 0. The first page is
	 * then reloaded so the new comment appears.
	 */
	private void postComment(String cid) {
		
		String content = et_comment_content.getText().toString().trim();
		et_comment_content.setText("");
		if (TextUtils.isEmpty(content)) {
			ToastUtils.showToast("评论内容不能为空!");
		} else {
			
			pd = new ProgressDialog(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			pd.setMessage("发表评论中...");
			pd.show();
			
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("mid", mid+""));
			paramList.add(new BasicNameValuePair("content", content));
			paramList.add(new BasicNameValuePair("cid", cid));
			HttpPostTask task = new HttpPostTask(this, paramList,
					new HttpPostTask.OnPostListener() {

						@Override
						public void onResult(String result) {
							// Dismissed before the null check, so a failed request still closes
							// the progress dialog.
							pd.dismiss();
							if (result != null) {
								try {
									JSONObject jsonObj = new JSONObject(result);
									int resultCode = jsonObj.getInt("code");
									if (resultCode > 0) {
										ToastUtils.showToast(jsonObj.getString("errorMsg"));
									} else {
										ToastUtils.showToast("发表成功!");
										// Resetting the cursor makes setCommentAdapter replace the
										// list instead of appending to it.
										lastid = "";
										isAdd = true;
										if (position >= 0) {
											countUpListener.upCommentCount(position,isAdd);
										}
										info.commentCount ++;
										tv_comment_count.setText(String.format(getResources().getString(R.string.comment_count),info.commentCount));
										setCommentAdapter();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onPrePost() {
							
						}
					});
			task.execute(Constant.URL_HOST + Constant.URL_ADD_ZONECOMMENT);
		}
	}
	
	/**
	 * Sends the like request on a plain background thread, using the blocking
	 * CommonUtils.httpGetData. The results are posted back with runOnUiThread, because views may
	 * only be changed on the UI thread.
	 */
	private void chickAssist() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = Constant.URL_HOST + Constant.URL_ZONE_NICE + "?mid="+mid;
				String result = CommonUtils.httpGetData(url);
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode == 0) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Refetching the likers also disables the nice button, because
									// the server now reports isNice as 1.
									getAssistData();
									info.niceCount ++ ;
									countUpListener.upAssistCount(position);
									tv_assist_count.setText(String.format(getResources().getString(R.string.assist_count),info.niceCount));
								}
							});
						} else {
							final String errorMsg = jsonObj.getString("errorMsg");
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(ZoneCommentActiviry.this,errorMsg, Toast.LENGTH_SHORT)
											.show();
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Asks for confirmation before deleting. The arguments are final so the button callback can
	 * pass them to delComment.
	 */
	private void deldialog(final String cid, final String mid, final int loca) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否确认删除?");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				delComment(cid,mid,loca);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Deletes comment cid of post mid on the server. On success it removes index loca from the
	 * local list instead of reloading, decreases the count and tells the caller, passing false.
	 */
	protected void delComment(String cid, String mid, int loca) {
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {

			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int resultCode = jsonObject.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(ZoneCommentActiviry.this,jsonObject.getString("errorMsg"),Toast.LENGTH_SHORT).show();
						} else {
							
						    ToastUtils.showToast("删除成功");
						    isAdd = false;
						    countUpListener.upCommentCount(position,isAdd);
							// loca is the commentList index, which is the tapped row minus the
							// header.
							commentList.remove(loca);
							info.commentCount --;
							tv_comment_count.setText(String.format(getResources().getString(R.string.comment_count),info.commentCount));
							zoneComAdapter.updata(commentList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onPreGet() {
				
			}
		});
		String url = HttpHelper.buildGetUrl(Constant.URL_HOST,
				Constant.URL_ZONE_DELCOMMENT,
				HttpHelper.helpStringToArray("cid", "mid"),
				HttpHelper.helpStringToArray(cid, mid));
		task.execute(url);
	
	}
	
	/**
	 * Requests up to 50 comments after lastid. The first page clears the list and is cached; later
	 * pages are appended. It is called from onCreate, from the footer row and after a successful
	 * post.
	 */
	public void setCommentAdapter() {
		
		HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
			
			@Override
			public void onResult(String result) {
				try {
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						int resultCode = jsonObject.getInt("code");
						if (resultCode > 0) {
							Toast.makeText(ZoneCommentActiviry.this,jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
						} else {
							JSONArray array = jsonObject.getJSONArray("data");
							if (TextUtils.isEmpty(lastid)) {
								commentList.clear();
							}
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.opt(i);
								Comment comment = new Comment();
								comment.setId(obj.getString("id"));
								comment.setUid(obj.getString("uid"));
								comment.setNickname(obj.getString("nickname"));
								comment.setAvatar(obj.getString("avatar"));
								comment.setContent(obj.getString("content"));
								// Like the post time, a comment's ctime keeps only indexes 5 to
								// 15.
								comment.setCtime((obj.getString("ctime")).substring(5, 16));
								if (obj.getInt("cid") != 0) {
									// A non-zero cid marks a reply. Its "reply" field holds a JSON
									// string, so it is parsed again into the nested Comment.
									JSONObject recomm = new JSONObject(obj.getString("reply"));
									Comment recomment = new Comment();
									recomment.setId(recomm.getString("id"));
									recomment.setUid(recomm.getString("uid"));
									recomment.setNickname(recomm.getString("nickname"));
									recomment.setAvatar(recomm.getString("avatar"));
									recomment.setContent(recomm.getString("content"));
									recomment.setCtime((recomm.getString("ctime")).substring(5, 16));
									comment.setComment(recomment);
								}
								commentList.add(comment);
							}
							// Only a first-page result is cached, so the cache never holds
							// appended pages.
							if ("".equals(lastid)) {
								MyACache myAcache = new MyACache(ZoneCommentActiviry.this);
								myAcache.SaveObject("ZoneCommentActiviryComment"+mid, commentList);
							}
							// The footer is removed first and re-added only for a full page. For
							// example, 50 results set lastid to the last comment's id and show
							// "load more", while 30 results reset lastid and leave no footer.
							lv_comment_list.removeFooterView(footView);
							if (array.length() < 50) {
								lastid = "";
							} else {
								lastid = commentList.get(commentList.size() - 1).getId();
								lv_comment_list.addFooterView(footView);
							}
							zoneComAdapter.updata(commentList);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			@Override
			public void onPreGet() {
				
				
			}
		});
		String url = HttpHelper.buildGetUrl(Constant.URL_HOST,
				Constant.URL_ZONE_COMMENT_LIST,
				HttpHelper.helpStringToArray("mid", "limit", "lastid"),
				HttpHelper.helpStringToArray(mid+"", "50", lastid));
		task.execute(url);
	}
	
	/**
	 * Callbacks to the screen that opened this one. upAssistCount follows a like, and
	 * upCommentCount follows a post (add = true) or a delete (add = false), each given the post's
	 * list index.
	 */
	public interface CountUpListener{
		void upAssistCount(int index);
		void upCommentCount(int index,boolean add);
	}
	
	@Override
	public void resportCom(String rid) {
		this.rid = rid;
		Intent intent = new Intent(this,SetUserInfoDialog.class);
		intent.putExtra("type", "report");
		intent.putExtra("title", "举报");
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == ZoneCommentActiviry.requestCode) {
			String text = data.getStringExtra("report").trim();
			if (!TextUtils.isEmpty(text)) {
				upReport(text);
			} else {
				ToastUtils.showToast("举报内容不能为空");
			}
		}
	}

	/**
	 * Posts a report for comment rid with the entered text; the server's code decides between the
	 * error toast and the success toast.
	 */
	private void upReport(String text) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("type",2+""));
		paramList.add(new BasicNameValuePair("rid",rid));
		paramList.add(new BasicNameValuePair("content",text));
		HttpPostTask task = new HttpPostTask(this, paramList,new HttpPostTask.OnPostListener() {
			
			@Override
			public void onResult(String result) {
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						int resultCode = jsonObj.getInt("code");
						if (resultCode > 0) {
							ToastUtils.showToast(jsonObj.getString("errorMsg"));
						} else {
							ToastUtils.showToast("举报成功!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onPrePost() {
				
			}
		});
		task.execute(Constant.URL_HOST + Constant.URL_REPORT);
	}
	/**
	 * Focuses the field right away. The soft keyboard is toggled 200 ms later from the Timer's own
	 * thread rather than inside the click handler.
	 */
	private void showKeyBoard(final EditText edit) {
		edit.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200);
	}
}
