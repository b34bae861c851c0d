package com.dalteno.megadeththemes;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/*
* A PagerAdapter that returns a fragment corresponding to one of the primary sections of the app.
* */

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The behavior flag is passed through unchanged to FragmentPagerAdapter.
     */
    public SectionsPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    //returns the fragment which contains layout for this position
    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment f;

        // Position 1 is the wallpaper page and 2 is help; 0 and any unexpected position fall back
        // to the clock.
        switch (position) {
            case 1:
                f = new FragmentWallpaperLive();  //Themes
                break;
            case 2:
                f = new FragmentHelp();  //Help
                break;
            case 0:
            default:
                f = new FragmentClock();  //Clock
                break;
        }

        //return fragment
        return f;
    }

    /**
     * Must stay equal to the number of distinct cases above (0 to 2), or pages become unreachable
     * or show the clock again.
     */
    @Override
    public int getCount() {
        //return the number of fragments
        return 3;
    }

}
