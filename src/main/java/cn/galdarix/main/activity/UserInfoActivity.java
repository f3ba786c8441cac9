/*
 * Shows another user's profile, lets the viewer chat with that user, view their album, and manage
 * the relationship through a popup menu. onCreate first fills the views from the locally stored
 * User, then getInfo fetches fresh data. parseResult refreshes the views and calls getPhoto, which
 * stores up to three photo URLs and saves the merged User back through UserDao. Menu actions first
 * open an AlertDialog for confirmation, and onActivityResult then dispatches to addContact,
 * moveToBlacklist, deleteContact or report. The uid, info, isFriend and blackList fields are
 * shared across all these steps.
 */
package cn.galdarix.main.activity;


import cn.galdarix.main.Constant;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpGetTask;
import cn.galdarix.main.task.HttpPostTask;
import cn.galdarix.main.utils.CircularImage;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户详情
 *
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Made visible when the user-info request starts and hidden when its result arrives, whether
     * it succeeded or not.
     */
    private RelativeLayout loadingLayout;
    /**
     * Id of the profile being viewed, read from the "uid" intent extra; every request, dialog
     * action and DAO call uses it.
     */
    private String uid;
    /**
     * Profile shared by the cached load, parseResult, getPhoto and the final save, so data from
     * the later network calls overwrites the cached fields in place.
     */
    private User info;
    private CircularImage avatarIv;
    private TextView nicknameTv, levelTv, ageTv, starTv, cityTv, distanceTv,
            heightTv, weightTv, signatureTv, bmiTv,descript,award;
    private LinearLayout lin_descript,lin_award;
    private ImageView genderIv;
    /**
     * Built once in onCreate, so its item visibility reflects isFriend and blackList as they were
     * at that moment.
     */
    private PopupMenu mPopupMenu;
    /**
     * Exactly three slots; getPhoto requests limit=3, and both photo loops stop at this length.
     */
    private ImageView[] photoViews;
    /**
     * Snapshot of the chat SDK's blacklist taken once in onCreate and used only to hide the
     * blacklist menu item.
     */
    private List<String> blackList;
    /**
     * Snapshot taken in onCreate; it picks which menu item appears and marks the saved User as a
     * friend.
     */
    private boolean isFriend;

    // 添加好友
    private static final int REQUEST_CODE_ADD_CONTACT = 4;
    // 添加黑名单
    private static final int REQUEST_CODE_ADD_BLACKLIST = 5;
    // 删除好友
    private static final int REQUEST_CODE_DEL_FRIEND = 6;
    // 举报
    private static final int REQUEST_CODE_REPORT = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        // isFriend and blackList must be read before the PopupMenu is constructed, because its
        // constructor uses both to choose which items to show.
        uid = getIntent().getStringExtra("uid");
        isFriend = MainApplication.getInstance().isFriend(uid);
        blackList = EMContactManager.getInstance().getBlackListUsernames();

        signatureTv = (TextView) findViewById(R.id.signature);
        avatarIv = (CircularImage) findViewById(R.id.avatar);
        nicknameTv = (TextView) findViewById(R.id.nickname);
        levelTv = (TextView) findViewById(R.id.level);
        ageTv = (TextView) findViewById(R.id.age);
        starTv = (TextView) findViewById(R.id.star);
        cityTv = (TextView) findViewById(R.id.city);
        distanceTv = (TextView) findViewById(R.id.distance);
        heightTv = (TextView) findViewById(R.id.height);
        weightTv = (TextView) findViewById(R.id.weight);
        bmiTv = (TextView) findViewById(R.id.bmi);
        genderIv = (ImageView) findViewById(R.id.gender);
        lin_descript=(LinearLayout) findViewById(R.id.lin_descript);
        lin_award=(LinearLayout) findViewById(R.id.lin_award);
        descript=(TextView) findViewById(R.id.descript);
        award=(TextView) findViewById(R.id.award);

        mPopupMenu = new PopupMenu(this);

        photoViews = new ImageView[3];
        photoViews[0] = (ImageView) findViewById(R.id.photo_1);
        photoViews[1] = (ImageView) findViewById(R.id.photo_2);
        photoViews[2] = (ImageView) findViewById(R.id.photo_3);

        // The cached profile is shown at once, so the screen has content while the network refresh
        // runs; setUpViews runs only when the stored record carries a uid.
        UserDao dao = new UserDao(this);
        info = dao.getUser(uid);
        if (info.getUid() != null) {
            setUpViews();
            setUpPhotoViews();
        }
        // Always refreshes from the server, even when a cached copy was already shown.
        getInfo();

    }

    /**
     * 发起聊天,定位到聊天界面
     *
     * @param v
     */
    public void goToChat(View v) {
        // Chat needs the viewer's own nickname and avatar; if either is empty, the
        // profile-completion dialog opens instead and this screen stays.
        if(info != null){
            if (TextUtils.isEmpty(MainApplication.getInstance().getMyInfo().getNick())
                    || TextUtils.isEmpty(MainApplication.getInstance().getMyInfo().getAvatar())) { // 完善资料提示
                Intent intent = new Intent(UserInfoActivity.this, SetUserInfoDialog.class);
                intent.putExtra("type", "complete");
                intent.putExtra("title", "完善资料");
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("uid", uid);
                // Null nick or avatar is passed as "" so ChatActivity always receives a string,
                // and finish() removes this profile from the back stack.
                intent.putExtra("nick", info.getNick() != null ? info.getNick() : "");
                intent.putExtra("avatar", info.getAvatar() != null ? info.getAvatar() : "");
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * 打开相册
     *
     * @param v
     */
    public void goToPhotos(View v) {
        Intent intent = new Intent(this, MyZoneActivity.class);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    /**
     * 显示弹窗菜单
     *
     * @param v
     */
    public void popup(View v) {
        // Toggles the menu: a second tap on the anchor closes it; otherwise it drops down 1 pixel
        // below the anchor with no horizontal offset.
        if (mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            mPopupMenu.showAsDropDown(v, 0, 1);
        }
    }

    /**
     * 添加好友
     */
    public void addContact(final String reason) {
        // Refuses to send a request to oneself or to someone already in the contact map, showing
        // an AlertDialog message instead of contacting the SDK.
        if (MainApplication.getInstance().getMyInfo().getUid().equals(uid)) {

            startActivity(new Intent(this, AlertDialog.class).putExtra("msg", "不能添加自己"));
            return;
        }
        if (MainApplication.getInstance().getContactList().containsKey(uid)) {
            // 已在好友列表中，不再发起添加好友请求
            startActivity(new Intent(this, AlertDialog.class).putExtra("msg", "此用户已是你的好友"));
            return;
        }

        // The request runs on a worker thread, and the dialog and toasts are posted back with
        // runOnUiThread because views may only be touched on the main thread.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在发送请求...");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Success here only means the request was sent; the toast tells the user the
                    // other side still has to accept.
                    EMContactManager.getInstance().addContact(uid, reason);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(getApplicationContext(), "发送请求成功,等待对方验证", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            // Any exception from the SDK call is caught, and its message is
                            // appended to the failure toast.
                            Toast.makeText(getApplicationContext(), "请求添加好友失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 删除好友
     */
    private void deleteContact() {
        // Same worker-thread pattern as addContact; on success the dialog just closes with no
        // toast.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在删除...");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {

            public void run() {
                try {
                    // Deletes on the server first, then the local DB row, then the in-memory
                    // contact entry; if the server call throws, the later two steps are skipped.
                    EMContactManager.getInstance().deleteContact(uid);
                    UserDao dao = new UserDao(getBaseContext());
                    dao.deleteUser(uid);
                    MainApplication.getInstance().getContactList().remove(uid);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                        }
                    });

                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(getBaseContext(), "删除失败: " + e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * 移入黑名单
     */
    private void moveToBlacklist() {
        // Only EaseMobException is caught here; on failure the stack trace is printed and a
        // failure toast shown.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在移入黑名单...");
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 移入黑名单
                    EMContactManager.getInstance().addUserToBlackList(uid, false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(getBaseContext(), "移入黑名单成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (EaseMobException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            Toast.makeText(getBaseContext(), "移入黑名单失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 显示弹窗菜单(添加好友、删除好友、加入黑名单、举报)
     *
     */
    public class PopupMenu extends PopupWindow {
        /**
         * Builds the relationship menu; exactly one of add-friend and delete-friend is visible,
         * chosen by isFriend.
         */
        public PopupMenu(Context mContext) {
            View view = View.inflate(mContext, R.layout.userinfo_popup_menu, null);

            LinearLayout addContact = (LinearLayout) view.findViewById(R.id.add_contact);
            LinearLayout addBlacklist = (LinearLayout) view.findViewById(R.id.add_blacklist);
            LinearLayout report = (LinearLayout) view.findViewById(R.id.report);
            LinearLayout delFriend = (LinearLayout) view.findViewById(R.id.del_friend);

            setContentView(view);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent background drawable, together with focusable and outside-touchable,
            // lets a tap outside the window dismiss it.
            setBackgroundDrawable(new ColorDrawable(0));
            setFocusable(true);
            setOutsideTouchable(true);

            if (isFriend) {
                delFriend.setVisibility(View.VISIBLE);
                addContact.setVisibility(View.GONE);
            } else {
                addContact.setVisibility(View.VISIBLE);
                delFriend.setVisibility(View.GONE);
            }

            // Hides the blacklist item when this uid is already in the snapshot, so a user cannot
            // be blacklisted twice from here.
            if (blackList.contains(uid)) { // 已在黑名单中
                addBlacklist.setVisibility(View.GONE);
            } else {
                addBlacklist.setVisibility(View.VISIBLE);
            }

            addContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This dialog also shows a text field; its text comes back under the
                    // "edittext" extra and becomes the friend-request reason.
                    Intent intent = new Intent(UserInfoActivity.this, AlertDialog.class);
                    intent.putExtra("title", "发送好友申请");
                    intent.putExtra("msg", "说点什么吧……");
                    intent.putExtra("cancel", true);
                    intent.putExtra("editTextShow", true);
                    // Each item only asks for confirmation; the real action starts in
                    // onActivityResult when the dialog returns RESULT_OK with this request code.
                    startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
                    mPopupMenu.dismiss();
                }
            });

            addBlacklist.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this, AlertDialog.class);
                    intent.putExtra("title", "移入黑名单");
                    intent.putExtra("msg", "确定将此用户移入黑名单吗？");
                    intent.putExtra("cancel", true);
                    startActivityForResult(intent, REQUEST_CODE_ADD_BLACKLIST);
                    mPopupMenu.dismiss();
                }
            });

            report.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this, AlertDialog.class);
                    intent.putExtra("title", "举报");
                    intent.putExtra("msg", "确定要举报此用户吗？");
                    intent.putExtra("cancel", true);
                    startActivityForResult(intent, REQUEST_CODE_REPORT);
                    mPopupMenu.dismiss();
                }
            });

            delFriend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this, AlertDialog.class);
                    intent.putExtra("title", "删除好友");
                    intent.putExtra("msg", "确定删除此好友吗？");
                    intent.putExtra("cancel", true);
                    startActivityForResult(intent, REQUEST_CODE_DEL_FRIEND);
                    mPopupMenu.dismiss();
                }
            });
        }
    }

    /**
     * 对话框返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled dialogs are ignored, so no action runs unless the user confirms.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_CONTACT: {
                    // An empty or missing reason is replaced by a default, e.g. a blank field
                    // sends "加个好友呗".
                    String reason = data.getStringExtra("edittext");
                    if (TextUtils.isEmpty(reason)) {
                        reason = "加个好友呗";
                    }
                    addContact(reason);
                }
                    break;
                case REQUEST_CODE_ADD_BLACKLIST:
                    moveToBlacklist();
                    break;
                case REQUEST_CODE_DEL_FRIEND:
                    deleteContact();
                    break;
                case REQUEST_CODE_REPORT:
                    report();
                    break;
            }
        }
    }

    /**
     * 举报此用户（addReport.php，type 1）
     */
    private void report() {
        // Posts type "1", the target uid as "rid", and a fixed content string to the report
        // endpoint.
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair("type", "1"));
        paramList.add(new BasicNameValuePair("rid", uid));
        paramList.add(new BasicNameValuePair("content", "举报此用户"));
        new HttpPostTask(this, paramList, new HttpPostTask.OnPostListener() {
            @Override
            public void onPrePost() {
            }

            @Override
            public void onResult(String result) {
                // A null result shows nothing; a positive "code" shows the server's errorMsg, and
                // any other code counts as success.
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        Toast.makeText(UserInfoActivity.this, jsonObj.getInt("code") > 0 ? jsonObj.getString("errorMsg")
                                : "举报成功", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(UserInfoActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).execute(Constant.URL_HOST + Constant.URL_REPORT);
    }

    /**
     * 解析用户信息
     *
     * @param result
     */
    private void parseResult(String result) {
        // A null result is ignored; a missing key makes getString/getInt throw, which skips the
        // remaining setters, setUpViews and getPhoto.
        if (result != null) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                JSONObject data = jsonObj.getJSONObject("data");
                // When info already holds the cached row, the same object is updated in place.
                if (info == null) {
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
                info.setLat(data.getDouble("lat"));
                info.setLng(data.getDouble("lng"));
                info.setGender(data.getInt("gender"));
                info.setHeight(data.getInt("height"));
                info.setWeight(data.getInt("weight"));
                info.setLevel(data.getInt("level"));
                info.setUtype(data.getInt("utype"));//会员等级
                info.setMessage(data.getString("descript"));//用户描述
                info.setPraise(data.getString("award"));//颁奖
                // The views are refreshed before the album request, and getPhoto later saves this
                // same object, so the stored row gets both profile and photos.
                setUpViews();
                getPhoto();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取用户信息
     */
    public void getInfo() {
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
            @Override
            public void onPreGet() {
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String result) {
                loadingLayout.setVisibility(View.GONE);
                // A null result only hides the loader; a positive code shows errorMsg; otherwise
                // the whole response string is parsed again in parseResult.
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(UserInfoActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            parseResult(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(UserInfoActivity.this, "数据返回格式错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        });
        String url;
        try {
            // String.valueOf turns a null uid into "null"; if URL encoding fails, the method
            // returns without sending a request.
            url = Constant.URL_HOST + Constant.URL_GET_USERINFO + "?uid="
                    + URLEncoder.encode(String.valueOf(uid), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        task.execute(url);
    }

    /**
     * 获取用户相册
     */
    public void getPhoto() {
        HttpGetTask task = new HttpGetTask(this, new HttpGetTask.OnGetListener() {
            @Override
            public void onPreGet() {

            }

            @Override
            public void onResult(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int resultCode = jsonObj.getInt("code");
                        if (resultCode > 0) {
                            Toast.makeText(UserInfoActivity.this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            String str = null;
                            JSONArray photos = jsonObj.getJSONArray("data");
                            // Joins at most three URLs with "|"; e.g. ["a.jpg","b.jpg"] gives
                            // "a.jpg|b.jpg". An empty array leaves str null, and setUpPhotoViews
                            // then draws nothing.
                            for (int i = 0; i < photos.length() && i <= photoViews.length - 1; i++) {
                                String uri = photos.getString(i);
                                if (str == null) {
                                    str = uri;
                                } else {
                                    str = str + "|" + uri;
                                }
                            }
                            // Overwrites any photo string from the cached row, so the DB gets only
                            // the server's current list.
                            info.setPhotos(str);
                            setUpPhotoViews();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error returns before the save below, and so does a positive code;
                        // a null result falls through and still saves info.
                        return;
                    }
                }

                // Marks the stored record as a friend when the snapshot says so; it is never
                // cleared here.
                if (isFriend) {
                    info.setFriend(1);
                }

                UserDao dao = new UserDao(UserInfoActivity.this);
                dao.saveUser(info);

            }
        });
        String url;
        try {
            url = Constant.URL_HOST + Constant.URL_GET_PHOTOS + "?limit=3&uid="
                    + URLEncoder.encode(String.valueOf(uid), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        task.execute(url);
    }

    /**
     * 设置用户基本信息视图
     */
    private void setUpViews() {
        // Avatar loads only when a URL is set; other fields are written unconditionally and may
        // show null values as text.
        if (info.getAvatar() != null) {
            MainApplication.getInstance().loadImage(info.getAvatar(), avatarIv);
        }

        starTv.setText(info.getStar());
        distanceTv.setText(info.getDistanceStr(MainApplication.getInstance().getLat(),
                MainApplication.getInstance().getLng()));

        // Gender 1 shows the male icon; any other value, including 0, shows the female icon.
        int resGender = info.getGender() == 1 ? R.drawable.gender_man : R.drawable.gender_woman;
        genderIv.setImageResource(resGender);
        nicknameTv.setText(info.getNickOrUid());
        // Numbers are formatted with fixed prefixes and units, e.g. level 5 becomes "LV.5" and
        // height 170 becomes "170cm".
        levelTv.setText("LV." + info.getLevel());
        ageTv.setText(info.getAge());
        heightTv.setText(info.getHeight() + "cm");
        weightTv.setText(info.getWeight() + "kg");
        signatureTv.setText(info.getSignature());
        cityTv.setText(info.getCity() + info.getDistrict());
        bmiTv.setText(info.getBmiStr() + "(" + info.getBmiDesc() + ")");
        // The description and award sections are only ever made visible here; an empty value
        // leaves them as the layout defines them.
        if(!TextUtils.isEmpty(info.getMessage())){
            lin_descript.setVisibility(View.VISIBLE);
            descript.setText(info.getMessage());
        }
        if(!TextUtils.isEmpty(info.getPraise())){
            lin_award.setVisibility(View.VISIBLE);
            award.setText(info.getPraise());
        }
    }

    /**
     * 设置相册视图
     */
    private void setUpPhotoViews() {
        if (info.getPhotos() != null) {
            // The split argument is a regex, so "|" must be escaped; "a.jpg|b.jpg" becomes two
            // entries.
            String[] photos = info.getPhotos().split("\\|");

            // Each photo goes through the resize endpoint at 100x100, with the original URL
            // encoded as the url parameter, e.g. "a b.jpg" becomes "a+b.jpg".
            String preurl = Constant.URL_HOST + Constant.URL_PIC_RESIZE + "?width=100&height=100&url=";
            for (int i = 0; i < photos.length && i < photoViews.length; i++) {
                // Empty segments are skipped, so that slot keeps whatever visibility the layout
                // gave it.
                if (!TextUtils.isEmpty(photos[i])) {
                    try {
                        String url = preurl + URLEncoder.encode(photos[i],"UTF-8");
                        photoViews[i].setVisibility(View.VISIBLE);
                        MainApplication.getInstance().loadImage(url,photoViews[i]);
                    } catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
