/*
 * Pages through all readings of one counter with a ViewPager, opening at the page given to
 * newInstance. The readings are loaded once the host activity exists, and the pager is set up only
 * when that query returns a list. When the host is ValuesActivity, each page the user settles on
 * is reported to it through OnPageSelectedListener.
 */
package by.jalteren.communal.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.jalteren.communal.R;
import by.jalteren.communal.ValuesActivity;
import by.jalteren.communal.data.Value;
import by.jalteren.communal.db.DatabaseAdapter;

import java.util.List;

public class StatisticPagerFragment extends Fragment {
    List<Value> values;
    int page;
    int currentPage;
    /**
     * Set only when the host is ValuesActivity; with any other host it stays null, and page
     * changes go unreported.
     */
    OnPageSelectedListener listener;

    /**
     * Callback that a ValuesActivity host must implement to learn the selected position.
     */
    public interface OnPageSelectedListener {
        void OnPageSelected(int position);
    }

    /**
     * page is the pager's starting position.
     */
    public static StatisticPagerFragment newInstance(int counterId, int page) {
        StatisticPagerFragment fragment = new StatisticPagerFragment();
        Bundle arg = new Bundle();
        arg.putInt("counterId", counterId);
        arg.putInt("page", page);
        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistic_pager, container, false);
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a ValuesActivity host is required to implement the listener; one that does not
        // fails here with a clearer message.
        if (activity instanceof ValuesActivity)
            try {
                listener = (OnPageSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnPageSelectedListener");
            }
    }

    /**
     * Defaults to 0 when the argument is absent.
     */
    int getCounterId() {
        return getArguments().getInt("counterId", 0);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        page = getArguments().getInt("page");

        values = DatabaseAdapter.getInstance(getActivity()).getValues(getCounterId());
        if (values != null) {
            ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
            pager.setAdapter(new StatisticPagerAdapter(this, this));
            // The start page is set before the change listener is attached, so the opening
            // position is not reported to the host; only later selections are.
            pager.setCurrentItem(page);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (listener != null) listener.OnPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }
}
