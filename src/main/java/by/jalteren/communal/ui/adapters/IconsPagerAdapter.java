/*
 * Pager adapter with one page per IconsEnum constant, each page an ImageView of that constant's
 * icon. Pages follow declaration order, so a page position equals the constant's ordinal.
 */
package by.jalteren.communal.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import by.jalteren.communal.R;
import by.jalteren.communal.util.IconsEnum;

import java.util.Arrays;
import java.util.List;

public class IconsPagerAdapter extends PagerAdapter {
	private final LayoutInflater inflater;
	private final List<IconsEnum> icons;

	public IconsPagerAdapter(Context context) {
		super();

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		icons = Arrays.asList(IconsEnum.values());
	}

	@Override
	public int getCount(){
		return icons.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object){
		// instantiateItem returns the page view itself as its key, so a plain equality check
		// matches them.
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position){
		View view = inflater.inflate(R.layout.view_imageview, null, false);
		ImageView imageView = (ImageView)view;
		imageView.setImageResource(icons.get(position).getResId());
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		// Removes the view that instantiateItem added for this page.
		container.removeView((View)object);
	}
}
