/*
 * Sets up process-wide services when the app starts and exposes shared state through static fields
 * and an instance reachable by getInstance. onCreate creates the profile store, initializes the
 * chat helper, starts Baidu location, configures the image loader and sets the camera SDK's video
 * cache path before initializing that SDK. Location fixes arrive through a listener that keeps the
 * first fix with a city, stops scanning and, for a logged-in user whose stored district differs,
 * posts the new place to the server and saves it into the profile. The location getters fall back
 * to the stored profile, and restart scanning, while no usable fix exists. The profile is cached
 * in myInfo, loaded lazily from MyInfoShared and dropped whenever it is saved or the user logs
 * out.
 */
package cn.galdarix.main;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import cn.galdarix.main.db.UserDao;
import cn.galdarix.main.domain.MyInfoShared;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.task.HttpPostTask;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.EMCallBack;
import com.yixia.camera.VCamera;
import com.yixia.camera.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * main全局管理类
 * 
 * 
 */
public class MainApplication extends Application {

	/**
	 * Set in onCreate; getInstance returns null before that runs.
	 */
	private static MainApplication instance;
	/**
	 * Loaded from UserDao on the first getContactList call and then reused until setContactList
	 * replaces it.
	 */
	private Map<String, User> contactList;
	/**
	 * imageOptions shows no placeholder; imageOptions2 shows default_photos while loading, for an
	 * empty URI and on failure.
	 */
	public static DisplayImageOptions imageOptions,imageOptions2;
	private static ImageLoader imageLoader;
	private static MyInfoShared myInfoShared;
	/**
	 * Cache of the profile in myInfoShared; null means the next getMyInfo rereads it from the
	 * store.
	 */
	private static User myInfo;
	public static Context applicationContext;
	public static int unreadInviteMsg = 0;//频道消息中好友邀请消息数量
	public static int maxZoneContentId = 0;
	public static MainHXSDKHelper hxSDKHelper = new MainHXSDKHelper();//环信sdk帮助类
	public static LocationClient locationClient;
	public static boolean netWorkOnLine = true;//net
	/**
	 * Stays null until the listener receives a fix whose city is non-null, so every stored fix has
	 * a city.
	 */
	private static BDLocation curLoc = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		// myInfoShared must exist before initBaiduLocation starts the client, because the location
		// listener calls isLogined and getMyInfo.
		instance = this;
		myInfoShared = new MyInfoShared(this);	
		hxSDKHelper.onInit(applicationContext);
		initBaiduLocation(applicationContext);
		initImageLoader(applicationContext);

		// The cache path is set before VCamera.initialize below. On ZTE devices with no DCIM
		// directory, the path is rewritten, e.g. "/sdcard/DCIM" becomes
		// "/sdcard-ext/DCIM/WeChatJuns/"; a path without "/sdcard/" is left unchanged by replace.
		File dcim = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (DeviceUtils.isZte()) {// 中兴设备：DCIM 不存在时改用 sdcard-ext 下的路径
			if (dcim.exists()) {
				VCamera.setVideoCachePath(dcim + "/WeChatJuns/");
			} else {
				VCamera.setVideoCachePath(dcim.getPath().replace("/sdcard/", "/sdcard-ext/")
						+ "/WeChatJuns/");
			}
		} else {
			VCamera.setVideoCachePath(dcim + "/WeChatJuns/");
		}
		// 初始化拍摄SDK
		VCamera.initialize(this);	
	}
	
	public void initImageLoader(Context context) {
		// Priority NORM_PRIORITY - 2 gives 3. LIFO loads the most recently requested image first,
		// file names on disk are MD5 hashes of the URI, and the disk cache is capped at
		// 104,857,600 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(100 * 1024 * 1024) // 100 MiB
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// The loader singleton must be initialized here before any loadImage call reaches
		// displayImage.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// configuration for displaying
		imageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		imageOptions2 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_photos)
				.showImageForEmptyUri(R.drawable.default_photos)
				.showImageOnFail(R.drawable.default_photos)
				.resetViewBeforeLoading(false)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}
	
	public void initBaiduLocation(Context context){
		SDKInitializer.initialize(context);
		locationClient = new LocationClient(context);
		// Each fix is logged. Only fixes with a city replace curLoc, and the client is then
		// stopped, so scanning ends after the first usable fix until restartLocation starts it
		// again.
		locationClient.registerLocationListener(new BDLocationListener() {	   
	        @Override  
	        public void onReceiveLocation(BDLocation location) {  
	            if(location != null) {  
	                Log.d("locaction", "province:"+location.getProvince());  
	                Log.d("locaction", "cityCode:"+location.getCityCode());
	                Log.d("locaction", "city:"+location.getCity());
	                Log.d("locaction", "district:"+location.getDistrict());  
	                Log.d("locaction", "addr:"+location.getAddrStr());  
	                Log.d("locaction", "error code:"+location.getLocType());  
	                // TextUtils.equals treats two nulls as equal, so a missing district in both
	                // the fix and the profile causes no update.
	                if (location.getCity()!=null){  
	                	curLoc = location;
	                	locationClient.stop();
	                	//if location changed, update
	                	if (isLogined() && 
	                			!TextUtils.equals(location.getDistrict(), getMyInfo().getDistrict())) 
	                		updateRemoteLocation();
	                }
	            }  
	        }  
	    });  
	    LocationClientOption option = new LocationClientOption();         
	    option.setOpenGps(true);            // 打开GPS     
	    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);    // 高精度  
	    option.setCoorType("bd09ll");       // 百度加密坐标  
	    // Requests a fix every 60,000 ms while the client is running.
	    option.setScanSpan(1000*60);        // 1分钟定位一次
	    option.setIsNeedAddress(true);      // 显示详细地址 
	    option.setNeedDeviceDirect(true);
	    locationClient.setLocOption(option);  
	    locationClient.start();  
	}
	
	public static MainApplication getInstance(){
	    return instance;
	}
	
	/**
	 * Writes the profile through to the store and clears the static cache so the next getMyInfo
	 * rereads it.
	 */
	public void saveMyInfo(User myInfo){
		myInfoShared.setMyInfo(myInfo);
		this.myInfo = null;
	}
	
	public User getMyInfo(){
		if (null == myInfo){
			myInfo = myInfoShared.getMyInfo();
		}
	    return myInfo;
	}
	
	public Map<String, User> getContactList() {
	    if (contactList == null) {
	        UserDao dao = new UserDao(this);
	        contactList = dao.getContactList();
	    }
	    return contactList;
	}

	public void setContactList(Map<String, User> contactList) {
	    this.contactList = contactList;
	}
	
	public boolean isFriend(String uid){
		return getContactList().containsKey(uid);
	}
	
	/**
	 * Returns an empty BDLocation rather than null while there is no fix, and starts scanning
	 * again.
	 */
	public BDLocation getCurLoc(){
		if (null == curLoc){
			restartLocation();
			return new BDLocation();
		}else
			return curLoc;
	}
	
	/**
	 * Uses the city from the fix when present, otherwise the profile's city, and restarts location
	 * in that case.
	 */
	public String getCity(){
		if (null==curLoc || null==curLoc.getCity()){
			restartLocation();
			return getMyInfo().getCity();
		}else
			return curLoc.getCity();
	}
	
	public String getDistrict(){
		if (null==curLoc || null==curLoc.getDistrict()){
			restartLocation();
			return getMyInfo().getDistrict();
		}else
			return curLoc.getDistrict();
	}	
	
	/**
	 * Tests only whether a fix exists, so with a fix it returns the fix's city code even when that
	 * code is null.
	 */
	public String getCityCode(){
		if (null==curLoc)
		{
			restartLocation();
			return getMyInfo().getCityCode();
		}
		else
			return curLoc.getCityCode();
	}
	
	/**
	 * Joins the two values with no separator, e.g. "Beijing" + "Haidian" gives "BeijingHaidian".
	 */
	public String getCityAddr(){
		return getCity() + getDistrict();
	}	
	
	/**
	 * Returns null while no fix exists.
	 */
	public String getAddrStr(){
		if (null==curLoc)
		{
			restartLocation();
			return null;
		}
		else
			return curLoc.getAddrStr();
	}	
	
	/**
	 * A latitude of exactly 0 counts as no fix, so the profile value is used; getLng applies the
	 * same rule.
	 */
	public double getLat(){
		if (null==curLoc || 0 == curLoc.getLatitude()){
			restartLocation();
			return getMyInfo().getLat();
		}else
			return curLoc.getLatitude();
	}
	
	public double getLng(){
		if (null==curLoc || 0 == curLoc.getLongitude()){
			restartLocation();
			return getMyInfo().getLng();
		}else
			return curLoc.getLongitude();
	}

	public void restartLocation(){
		locationClient.start();
	}
	
	/**
	 * Logged in means the stored password is non-null; logout sets it to null.
	 */
	public boolean isLogined(){
		return getMyInfo().getPassword() != null;
	}
	
	public void loadImage(String uri, ImageView imageView){
		imageLoader.displayImage(uri, imageView, imageOptions);
	}
	
	public void loadImage2(String uri, ImageView imageView){
		imageLoader.displayImage(uri, imageView, imageOptions2);
	}
	
	public void loadImage(String uri, ImageView imageView, ImageLoadingListener listener){
		imageLoader.displayImage(uri, imageView, imageOptions, listener);
	}

	/**
	 * Removes only the disk-cache entry for the URI, then loads it again with imageOptions.
	 */
	public void reloadImage(String uri, ImageView imageView){
		DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
		loadImage(uri, imageView);
	}
	
	/**
	 * Posts the current fix (lat, lng, province, citycode, city, district) to the profile-update
	 * endpoint. It expects curLoc to be non-null, which holds when it is called from the listener
	 * right after curLoc is assigned. Any non-null response counts as success.
	 */
	public void updateRemoteLocation(){
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("lat",  Double.toString(curLoc.getLatitude())));
		paramList.add(new BasicNameValuePair("lng", Double.toString(curLoc.getLongitude())));
		paramList.add(new BasicNameValuePair("province", curLoc.getProvince()));
		paramList.add(new BasicNameValuePair("citycode", curLoc.getCityCode()));
		paramList.add(new BasicNameValuePair("city", curLoc.getCity()));
		paramList.add(new BasicNameValuePair("district", curLoc.getDistrict()));
		HttpPostTask postTask = new HttpPostTask(this, paramList, 
				new HttpPostTask.OnPostListener(){
			
			@Override
			public void onResult(String response) {
				if (response != null) {
					// Reads curLoc when the response arrives, so a newer fix stored after the post
					// began is the one copied into the profile.
					User me = getMyInfo();
					me.setCityCode(curLoc.getCityCode());
					me.setCity(curLoc.getCity());
					me.setDistrict(curLoc.getDistrict());
					me.setLat(curLoc.getLatitude());
					me.setLng(curLoc.getLongitude());
					saveMyInfo(me);
				}
			}

			@Override
			public void onPrePost() {
				
			}
		});
		String url = Constant.URL_HOST + Constant.URL_UPDATE_INFO;
		postTask.execute(url);
	}

	/**
	 * 退出登录,清空数据
	 */
	public void logout(final EMCallBack emCallBack) {
		// Clearing the cache and the stored password makes isLogined false; other stored profile
		// fields are kept.
		myInfo = null;
		myInfoShared.setPassword(null);
		
		hxSDKHelper.logout(emCallBack);
	}
	
	/**
	 * 获取版本号名称
	 * @return
	 */
	public String getVersionName(){
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo;
		// Returned if the package lookup throws.
		String version = "版本号错误";
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
			return version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	
	/**
	 * 获取版本ID
	 * @return
	 */
	public int getVersionCode(){
		// Stays 0 if the package lookup throws, so callers see 0 rather than an exception.
		int versionCode = 0;
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionCode = packInfo.versionCode;
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
