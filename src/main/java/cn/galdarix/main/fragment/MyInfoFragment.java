/*
 * Shows the signed-in user's profile from the application's cached `User`, along with unread
 * message and new-friend counts taken from the host `MainActivity`. Both the profile and the
 * counts are redrawn on every resume, so changes made elsewhere appear when the user returns.
 */
package cn.galdarix.main.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galdarix.main.MainApplication;
import cn.galdarix.main.R;
import cn.galdarix.main.activity.MainActivity;
import cn.galdarix.main.domain.User;
import cn.galdarix.main.utils.CircularImage;

public class MyInfoFragment extends Fragment {

	private TextView unreadMsgLable;
	private TextView unreadContactLable;
	private CircularImage avatarIv;
	private TextView nicknameTv;
	private TextView levelTv;
	private TextView ageTv;
	private TextView starTv;
	private TextView heightTv;
	private TextView weightTv;
	private TextView cityTv;
	private TextView signatureTv;
	private ImageView genderIv;
	private TextView bmiTv;
	private LinearLayout lin_cocach;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		unreadMsgLable = (TextView) getView().findViewById(R.id.unread_msg_number);
		unreadContactLable = (TextView) getView().findViewById(R.id.unread_contact_number);
		signatureTv = (TextView) getView().findViewById(R.id.signature);
		avatarIv = (CircularImage) getView().findViewById(R.id.avatar);
		nicknameTv = (TextView) getView().findViewById(R.id.nickname);
		levelTv = (TextView) getView().findViewById(R.id.level);
		ageTv = (TextView) getView().findViewById(R.id.age);
		starTv = (TextView) getView().findViewById(R.id.star);
		heightTv = (TextView) getView().findViewById(R.id.height);
		weightTv = (TextView) getView().findViewById(R.id.weight);
		cityTv = (TextView) getView().findViewById(R.id.city);
		bmiTv = (TextView) getView().findViewById(R.id.bmi);
		genderIv = (ImageView) getView().findViewById(R.id.gender);
		lin_cocach = (LinearLayout)getView().findViewById(R.id.lin_cocach);
		// A user type of 5 reveals the `lin_cocach` block and the level text. Other types leave
		// them as the layout defines them.
		if(5==MainApplication.getInstance().getMyInfo().getUtype()){
			lin_cocach.setVisibility(View.VISIBLE);
			levelTv.setVisibility(View.VISIBLE);
		}
		initViews();
	}
	
	/**
	 * Copies the current `User` fields into the views. It is safe to call repeatedly, since each
	 * field is overwritten.
	 */
	private void initViews() {
		User user = MainApplication.getInstance().getMyInfo();
		// A gender of 1 picks the male icon. Every other value, including 0, picks the female
		// icon.
		int resGender = user.getGender() == 1 ? R.drawable.gender_man : R.drawable.gender_woman;
		if(user.getAvatar()!=null){
			MainApplication.getInstance().loadImage(user.getAvatar(), avatarIv);
		}
		genderIv.setImageResource(resGender);
		nicknameTv.setText(user.getNickOrUid());
		// `getAge` is passed straight to `setText`. If it returned an int, it would be read as a
		// string resource id.
		ageTv.setText(user.getAge());
		starTv.setText(user.getStar());
		heightTv.setText(user.getHeight() + "cm");
		weightTv.setText(user.getWeight() + "kg");
		signatureTv.setText(user.getSignature());
		// City and district are joined with no separator.
		cityTv.setText(user.getCity() + user.getDistrict());
		bmiTv.setText("BMI:" + user.getBmiStr() + "(" + user.getBmiDesc() + ")");
	}

	@Override
	public void onResume() {
		updateUnreadLabel();
		initViews();
		super.onResume();
	}

	/**
	 * The casts require the host activity to be a `MainActivity`.
	 */
	public void updateUnreadLabel() {
		int fcount = ((MainActivity)getActivity()).getUnreadNewFriends();
		int mcount = ((MainActivity)getActivity()).getUnreadMsgCountTotal();
		// A count of 0 or less hides the badge. `INVISIBLE` keeps its space in the layout, unlike
		// `GONE`.
		if (mcount > 0) {
			unreadMsgLable.setText(String.valueOf(mcount));
			unreadMsgLable.setVisibility(View.VISIBLE);
		} else {
			unreadMsgLable.setVisibility(View.INVISIBLE);
		}

		if (fcount > 0) {
			unreadContactLable.setText(String.valueOf(fcount));
			unreadContactLable.setVisibility(View.VISIBLE);
		} else {
			unreadContactLable.setVisibility(View.INVISIBLE);
		}
	}

	}
