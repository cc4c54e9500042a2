/*
 * Feeds a fragment pager one PhotoFragment per photo, passing the photo, its index and whether it
 * is the final entry.
 */
package com.lorvalio.poin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorvalio.poin.fragment.PhotoFragment;
import com.lorvalio.poin.model.PhotoData;

import java.util.ArrayList;

public class PhotoFragmentAdapter extends FragmentStatePagerAdapter {

	private ArrayList<PhotoData> photos;

	public PhotoFragmentAdapter(FragmentManager fm, ArrayList<PhotoData> photos) {
		super(fm);
		this.photos = photos;
	}

	public PhotoFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		boolean hasLast = false;
		// Only the final index sets hasLast: with 5 photos, position 4.
		if (position == photos.size() - 1)
			hasLast = true;
		return PhotoFragment.newInstance(photos.get(position), position, hasLast);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

}
