/*
 * Backs a view pager with one ValuesListFragment per counter in the owning ValuesPagerFragment's
 * counters list, keyed by counter id and titled with the counter's name. It uses the owner's child
 * fragment manager, so the pages are nested inside that fragment.
 */
package by.jalteren.communal.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import by.jalteren.communal.data.Counter;

class ValuesPagerAdapter extends FragmentStatePagerAdapter {
    final ValuesPagerFragment fragment;

    public ValuesPagerAdapter(ValuesPagerFragment fragment, Fragment itemFragment) {
        super(itemFragment.getChildFragmentManager());
        this.fragment = fragment;
    }

    @Override
    public Fragment getItem(int i) {
        return ValuesListFragment.newInstance(fragment.counters.get(i).getId());
    }

    @Override
    public int getCount() {
        return fragment.counters.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragment.counters.get(position).getName();
    }
}
