/*
 * Feeds two pages to a ViewPager: position 0 builds a FragmentLocalVideoList and position 1 a
 * FragmentMine. The page count is the length of CONTENT, which holds the two page titles.
 */
package com.calverex.yoke.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calverex.yoke.fragment.FragmentLocalVideoList;
import com.calverex.yoke.fragment.FragmentMine;

public class MainPagerAdapter extends FragmentPagerAdapter {
        
        protected static final String[] CONTENT = new String[] { "录制", "个人中心"};
        
        private int mCount = CONTENT.length;
        
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            if (position == 0){
                return new FragmentLocalVideoList();
            }else if(position == 1){
                return new FragmentMine();
            }
            // Not reached while getCount returns 2, since the pager only asks for positions 0 and
            // 1.
            return null;
        }
        
        @Override
        public int getCount() {
            return mCount;
        }
    }
