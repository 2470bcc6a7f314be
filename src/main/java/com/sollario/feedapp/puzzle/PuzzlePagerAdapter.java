/*
 * Supplies one page per list entry. A non-null Item gets a PuzzleFragment built from the shared
 * font and palette plus the item's puzzle id; a null entry gets a blank Fragment. getItem records
 * each fragment by position and destroyItem removes it, so getRegisteredFragment returns a live
 * page or null. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the current page reach the resumed
 * state.
 */
package com.sollario.feedapp.puzzle;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sollario.feedapp.model.Item;

import java.util.List;

public class PuzzlePagerAdapter extends FragmentStatePagerAdapter {
    private AppCompatActivity activity;
    private List<Item> puzzleList;
    private String paletteName;
    private String fontName;

    /**
     * Maps page position to the fragment created for it.
     */
    protected SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public PuzzlePagerAdapter(FragmentManager fm, AppCompatActivity activity, List<Item> puzzles, String fontName, String paletteName) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        puzzleList = puzzles;
        this.activity = activity;
        this.fontName = fontName;
        this.paletteName = paletteName;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions from 0 to getCount() - 1. List.get throws for any
        // other value.
        Item puzzle = puzzleList.get(position);
        Fragment fragment = null;
        if (puzzle != null) {
            fragment = new PuzzleFragment(activity, puzzle, position, fontName, puzzle.getPuzzleid(), paletteName);

        } else {
            fragment = new Fragment();
        }
        // Re-creating a page overwrites any earlier entry at the same position.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        if (puzzleList != null)
            return puzzleList.size();
        return 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // The entry is dropped before the base class removes the fragment.
            registeredFragments.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        try {
            // Returns null for an empty map, a negative position, or a position with no entry,
            // since SparseArray.get returns null for a missing key.
            if (registeredFragments != null && registeredFragments.size() > 0 && position >= 0) {
                return registeredFragments.get(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
