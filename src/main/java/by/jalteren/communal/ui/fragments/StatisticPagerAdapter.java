/*
 * Feeds a view pager with one StatisticFragment per entry of the owning StatisticPagerFragment's
 * values list, each titled with that entry's date, abbreviated month and year. Every call reads
 * the list live, so count, pages and titles follow its current contents.
 */
package by.jalteren.communal.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.format.DateUtils;

import by.jalteren.communal.data.Value;

/**
 * Pages come from StatisticPagerFragment.values.
 */
class StatisticPagerAdapter extends FragmentStatePagerAdapter {
    final StatisticPagerFragment fragment;

    public StatisticPagerAdapter(StatisticPagerFragment fragment, Fragment itemFragment) {
        super(itemFragment.getChildFragmentManager());
        this.fragment = fragment;
    }

    @Override
    public Fragment getItem(int i) {
        // getItem runs when the pager creates a page fragment, which may be a neighbouring page
        // built ahead rather than the one on screen.
        fragment.currentPage = i;
        return StatisticFragment.newInstance(fragment.values.get(i).getId());
    }

    @Override
    public int getCount() {
        return fragment.values.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return DateUtils.formatDateTime(fragment.getActivity(), fragment.values.get(position).getDate().getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }
}
