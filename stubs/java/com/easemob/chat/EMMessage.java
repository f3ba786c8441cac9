// Stand-in for the EaseMob chat SDK (com.easemob): in-memory, one process.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class EMMessage implements Parcelable {
	/**
	 * Only text and command messages exist here; the SDK's Type also covers image, video,
	 * location, voice and file messages.
	 */
	public enum Type { TXT, CMD }

	public enum ChatType { Chat, GroupChat }

	public enum Direct { SEND, RECEIVE }

	public boolean isAcked;
	public boolean unread;
	public Direct direct;
	private Type type;
	private ChatType chatType = ChatType.Chat;
	private String msgId = UUID.randomUUID().toString();
	private String from;
	private String to;
	private MessageBody body;

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
		unread = direct == Direct.RECEIVE;
	}

	public static EMMessage createReceiveMessage(Type type) {
		return new EMMessage(type, Direct.RECEIVE);
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	/** The copy the other side receives. */
	EMMessage receivedCopy() {
		EMMessage copy = createReceiveMessage(type);
		copy.chatType = chatType;
		copy.msgId = msgId;
		copy.from = from;
		copy.to = to;
		copy.body = body;
		return copy;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public MessageBody getBody() {
		return body;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "msg{from:" + from + ", to:" + to + ", body:" + body.content() + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(direct.name());
		out.writeString(chatType.name());
		out.writeString(msgId);
		out.writeString(from);
		out.writeString(to);
		out.writeString(body.content());
		out.writeInt(isAcked ? 1 : 0);
		out.writeInt(unread ? 1 : 0);
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
		public EMMessage createFromParcel(Parcel in) {
			EMMessage msg = new EMMessage(Type.valueOf(in.readString()), Direct.valueOf(in.readString()));
			msg.chatType = ChatType.valueOf(in.readString());
			msg.msgId = in.readString();
			msg.from = in.readString();
			msg.to = in.readString();
			String content = in.readString();
			msg.body = msg.type == Type.TXT ? new TextMessageBody(content) : new CmdMessageBody(content);
			msg.isAcked = in.readInt() == 1;
			msg.unread = in.readInt() == 1;
			return msg;
		}

		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
