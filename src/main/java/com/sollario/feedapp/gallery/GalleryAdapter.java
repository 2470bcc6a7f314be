/*
 * Feeds the gallery ViewPager one GalleryImageFragment per image, built on demand from the same
 * list object the activity passed in, so the page count always follows that list's size.
 */
package com.sollario.feedapp.gallery;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sollario.feedapp.models.Image;

import java.util.List;

public class GalleryAdapter extends FragmentStatePagerAdapter {

    private List<Image> imageList;
    public GalleryAdapter(FragmentManager supportFragmentManager, List<Image> galleryItems) {
        // Only the visible page's fragment is resumed; the others are held at most at the started
        // state.
        super(supportFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        imageList = galleryItems;
        Log.e("GalleryAdapter", "Constructor");
    }
    @Override
    public Fragment getItem(int position) {
        // A new fragment is built for each requested position; a list change without
        // notifyDataSetChanged leaves the pager's cached pages stale.
        Fragment pagerItem = GalleryImageFragment.getInstance(imageList.get(position));
        Log.e("GalleryAdapter", "pagerItem");
        return pagerItem;
    }
    @Override
    public int getCount() {
        return imageList.size();
    }

}
