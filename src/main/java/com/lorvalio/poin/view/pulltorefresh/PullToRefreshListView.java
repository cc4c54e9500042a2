/*
 * Adapts a ListView to PullToRefreshBase. It builds the list, puts the header view it is given
 * into the list as a header row, and tells whether the list rests exactly at its top or bottom
 * edge, so a pull from that end can begin.
 */
package com.lorvalio.poin.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The start loading layout is the ListView's header row, so item positions start at 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// ListActivity looks the list up by this id
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected void addHeaderLayout(View header) {
		// The null data and false isSelectable make the header row one that can't be clicked or
		// selected.
		getRefreshableView().addHeaderView(header, null, false);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		// A list with no child views counts as being at its top, so a pull can start on an empty
		// list.
		if (listView.getChildCount() == 0) {
			return true;
		}
		// The list is at its top only when adapter position 0 (the header row) is shown and its
		// top hasn't scrolled above the top padding. With padding 0, a first child at top -5 is
		// partly scrolled off, so this returns false.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		int count = listView.getChildCount();
		if (count == 0) {
			return true;
		}
		// getCount includes header rows. The list is at its end when the last position is shown
		// and its bottom fits above the bottom padding.
		return listView.getLastVisiblePosition() >= listView.getCount() - 1
				&& listView.getChildAt(count - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
