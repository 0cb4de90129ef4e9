package com.calverex.yoke.util.comparator;

import com.calverex.yoke.entities.BeanLocalVideo;

import java.util.Comparator;

/**
 * 根据视频日期排序
 */
public class DateComparator implements Comparator<BeanLocalVideo> {

	/**
	 * Sorts videos ascending by the natural order of their getVideoDate values.
	 */
	@Override
    public int compare(BeanLocalVideo beanNote1, BeanLocalVideo beanNote2) {
		return beanNote1.getVideoDate().compareTo(beanNote2.getVideoDate());
    }
}
