package cn.galdarix.main;

import android.content.Context;

import cn.galdarix.main.db.DbOpenHelper;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * 环信sdk帮助类: starts the chat SDK and logs out of it, dropping the per-account local data.
 */
public class MainHXSDKHelper {

	public void onInit(Context context) {
		EMChat.getInstance().init(context);
	}

	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout();
		DbOpenHelper.getInstance(MainApplication.applicationContext).closeDB();
		MainApplication.getInstance().setContactList(null);
		MainApplication.unreadInviteMsg = 0;
		if (callback != null)
			callback.onSuccess();
	}
}
