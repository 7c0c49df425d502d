/*
 * Hosts a ViewPager of per-counter value lists. newInstance stores the start page and the counter
 * list in the arguments; each onStart reads them back, attaches a new ValuesPagerAdapter and jumps
 * to the stored page. Every page change writes the position back into the arguments and, when the
 * host is a CountersActivity, passes it to that activity as an OnPageSelectedListener.
 */
package by.jalteren.communal.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.jalteren.communal.CountersActivity;
import by.jalteren.communal.R;
import by.jalteren.communal.data.Counter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValuesPagerFragment extends Fragment {
	List<Counter> counters;
	OnPageSelectedListener listener;

	public static ValuesPagerFragment newInstance(int page, List<Counter> counters) {
		ValuesPagerFragment fragment = new ValuesPagerFragment();
		Bundle args = new Bundle();
		args.putInt("PAGE", page);
		// The list is cast to Serializable, so the caller must pass a list type that implements it
		// (ArrayList does), or this throws ClassCastException.
		args.putSerializable("COUNTERS", (Serializable) counters);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_values_pager, container, false);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hosts other than CountersActivity leave listener null, and page changes then go
		// unreported.
		if ((activity instanceof CountersActivity)) {
			try {
				listener = ((OnPageSelectedListener) activity);
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnPageSelectedListener");
			}
		}
	}

	@Override
	public void onStart() {
		int page = getArguments().getInt("PAGE");
		try {
			// Any failure here falls back to an empty list, so the pager shows no pages instead of
			// crashing.
			counters = (List<Counter>) getArguments().getSerializable("COUNTERS");
		} catch (Exception e) {
			counters = new ArrayList<Counter>();
			e.printStackTrace();
		}
		ViewPager pager = (ViewPager) getView().findViewById(R.id.fragment_values_pager);
		pager.setAdapter(new ValuesPagerAdapter(this, this));
		// Called after setAdapter so the pager knows the page count; ViewPager clamps a stored
		// page outside the range.
		pager.setCurrentItem(page);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Kept as the start page, so a return to the screen (onStart again) stays on it.
				getArguments().putInt("PAGE", position);
				if (listener != null)
					listener.OnPageSelected(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		super.onStart();
	}

	/**
	 * Implemented by the host activity to learn the newly selected page index.
	 */
	public interface OnPageSelectedListener {
		public void OnPageSelected(int position);
	}
}
