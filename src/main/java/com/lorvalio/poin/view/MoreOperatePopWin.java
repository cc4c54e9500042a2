/*
 * Full-screen popup menu shown over parentView. Its three buttons each start an activity and then
 * close the popup, and a tap anywhere else on the content also closes it. The constructor inflates
 * and wires the view once; after that, the show methods and dismiss can be called any number of
 * times. isShow is written on show and dismiss, but isShowing asks the PopupWindow itself.
 */
package com.lorvalio.poin.view;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.lorvalio.poin.MyFriendsActivity;
import com.lorvalio.poin.PersonalHomePageActivity;
import com.lorvalio.poin.R;
import com.lorvalio.poin.SettingActivity;
import com.lorvalio.poin.utils.DensityUtil;

public class MoreOperatePopWin implements View.OnClickListener {

	private View parentView; // 附加的父View
	private PopupWindow  popupWindow;
	private View contentView;

	private boolean isShow = false;

	private Context context;
	public MoreOperatePopWin(Context context,View parentView) {
		this.parentView = parentView;
		this.context = context;
		// Inflated with no parent, so the popup size comes from the setWidth and setHeight calls
		// below, not from the layout's root params.
		contentView = LayoutInflater.from(context).inflate(R.layout.header_bar_more_popwin, null);

		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.popwin_right_anim);


		contentView.findViewById(R.id.myBtn).setOnClickListener(this);
		contentView.findViewById(R.id.friendBtn).setOnClickListener(this);
		contentView.findViewById(R.id.settingBtn).setOnClickListener(this);
		// The content fills the screen, so this listener on the root makes any tap that misses the
		// three buttons close the menu.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		popupWindow.setOutsideTouchable(false);
	}



	//显示窗口，弹出窗口在底部
	public void showAtBottom(){
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		isShow = true;
	}
	//显示窗口，弹出窗口在右上角
	public void showAtRight(){
		// Drops down from parentView, moved up by 50dp converted to pixels for this context.
		popupWindow.showAsDropDown(parentView, 0, DensityUtil.dip2px(context, -50));
		isShow = true;
	}

	public void dismiss(){
		popupWindow.dismiss();

		isShow = false;
	}

	/**
	 * Reads the PopupWindow directly, so the result is right even after closes that skip
	 * dismiss().
	 */
	public boolean isShowing(){
		return popupWindow.isShowing();
	}

	@Override
	public void onClick(View v) {
		// Each button starts its screen first and then closes the popup.
		switch (v.getId()) {
		case  R.id.myBtn:
			context.startActivity(new Intent(context, PersonalHomePageActivity.class));
			dismiss();
			break;
		case R.id.friendBtn:
			context.startActivity(new Intent(context, MyFriendsActivity.class));
			dismiss();
			break;
		case R.id.settingBtn:
			context.startActivity(new Intent(context, SettingActivity.class));
			dismiss();
			break;

		default:
			break;
		}
	}
}
