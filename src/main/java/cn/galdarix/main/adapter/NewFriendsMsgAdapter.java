/*
 * Adapter for friend invitations and group applications. getView sets each row's text and agree
 * button from the message status. A click accepts through the chat SDK, then marks the message
 * AGREED both in memory and in the InviteMessgeDao table before redrawing. The row's new look then
 * comes from the updated status, because notifyDataSetChanged rebinds it.
 */
package cn.galdarix.main.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.db.InviteMessgeDao;
import cn.galdarix.main.domain.InviteMessage;
import cn.galdarix.main.domain.InviteMessage.InviteMesageStatus;

import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;

import java.util.List;

/**
 * 申请与通知列表：好友请求和入群申请可点“同意”
 */
public class NewFriendsMsgAdapter extends ArrayAdapter<InviteMessage> {
	private InviteMessgeDao dao;

	public NewFriendsMsgAdapter(Context context, int textViewResourceId, List<InviteMessage> objects) {
		super(context, textViewResourceId, objects);
		dao = new InviteMessgeDao(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_row_invite, parent, false);
		// The sender id stands in for the name when the nickname is empty.
		final InviteMessage msg = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(TextUtils.isEmpty(msg.getNick()) ? msg.getFrom() : msg.getNick());
		MainApplication.getInstance().loadImage2(msg.getAvatar(), (ImageView) convertView.findViewById(R.id.avatar));
		TextView reason = (TextView) convertView.findViewById(R.id.message);
		Button agree = (Button) convertView.findViewById(R.id.chat_agree);
		// Recycled rows are first reset to a visible, disabled button. Only the BEINVITEED and
		// BEAPPLYED cases enable it.
		agree.setVisibility(View.VISIBLE);
		agree.setEnabled(false);
		switch (msg.getStatus()) {
		case BEINVITEED:
			reason.setText(TextUtils.isEmpty(msg.getReason()) ? "请求加你为好友" : msg.getReason());
			agree.setText("同意");
			agree.setEnabled(true);
			break;
		case AGREED:
			reason.setText(msg.getReason());
			agree.setText("已同意");
			break;
		case BEAGREED:
			reason.setText("已同意你的好友请求");
			// BEAGREED rows show a fixed text with no button.
			agree.setVisibility(View.GONE);
			break;
		case BEAPPLYED:
			// Names the group, and appends the reason after a comma only when one was given.
			reason.setText("申请加入群：" + msg.getGroupName() + (TextUtils.isEmpty(msg.getReason()) ? "" : "，" + msg.getReason()));
			agree.setText("同意");
			agree.setEnabled(true);
			break;
		}
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A group id marks a group application, which is accepted for that group.
				// Otherwise the message is a friend invitation.
				if (msg.getGroupId() != null)
					EMGroupManager.getInstance().acceptApplication(msg.getFrom(), msg.getGroupId());
				else
					EMContactManager.getInstance().acceptInvitation(msg.getFrom());
				msg.setStatus(InviteMesageStatus.AGREED);
				// The status is written back by row id, so a later reload from the table shows the
				// row as agreed.
				dao.updateStatus(msg.getId(), InviteMesageStatus.AGREED);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
