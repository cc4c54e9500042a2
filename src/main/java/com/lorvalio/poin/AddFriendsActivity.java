/*
 * Shows the add-friends screen with a search button and an invite button; the activity itself
 * listens for both clicks, and a search click opens SearchUserActivity.
 */
package com.lorvalio.poin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 添加好友页面
 */
public class AddFriendsActivity extends BaseActivity implements OnClickListener {
	private View rlSearchBtn;
	private View rlInviteBtn;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.add_friends_layout);
		initUI();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void setListener() {
	}

	private void initUI() {
		rlSearchBtn = findViewById(R.id.rl_search_btn);
		rlInviteBtn = findViewById(R.id.rl_invite_btn);
		// Both buttons route to onClick below, which picks the action by switching on the clicked
		// view's id.
		rlSearchBtn.setOnClickListener(this);
		rlInviteBtn.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_search_btn:
			startActivity(new Intent(context, SearchUserActivity.class));
			break;

		// Any other id, the invite button included, lands here and nothing happens.
		default:
			break;
		}

	}

}
