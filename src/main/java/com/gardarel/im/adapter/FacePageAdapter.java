/*
 * Builds an emoji panel for a ViewPager in which each page is a seven-column GridView over one
 * Integer[] of resource ids. Tapping a cell passes that cell's resource id to the registered
 * OnFaceItemClick. instantiateItem creates a page's grid, adds it to the container and returns the
 * grid itself as the page key. destroyItem removes that same view again. The inner grid adapter
 * reuses ImageViews and decodes each face bitmap again on every getView call.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.gardarel.im.util.Tools;

import java.util.List;

/**
 * 表情面板分页适配器：每页一个表情网格，点击表情回调其R.raw资源id
 */
public class FacePageAdapter extends PagerAdapter {

	/** 每行表情个数 */
	private static final int NUM_COLUMNS = 7;

	private Context mContext;
	private List<Integer[]> mPages;
	private OnFaceItemClick onFaceItemClick;

	public FacePageAdapter(Context context, List<Integer[]> pages) {
		this.mContext = context;
		this.mPages = pages;
	}

	public void setOnFaceItemClick(OnFaceItemClick onFaceItemClick) {
		this.onFaceItemClick = onFaceItemClick;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the GridView itself as the page object, so comparing identities
		// is enough to match a view to its page.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Final so the anonymous click listener can read this page's array; the click position
		// indexes the same array the grid adapter displays, so position 3 returns faces[3].
		final Integer[] faces = mPages.get(position);
		GridView gridFace = new GridView(mContext);
		gridFace.setNumColumns(NUM_COLUMNS);
		gridFace.setGravity(Gravity.CENTER);
		gridFace.setVerticalSpacing(Tools.dip2px(mContext, 8));
		gridFace.setAdapter(new FaceGridAdapter(faces));
		gridFace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The listener field is read at click time, so setOnFaceItemClick may be called
				// after pages already exist; while it is null, taps do nothing.
				if (onFaceItemClick != null) {
					onFaceItemClick.onClick(faces[pos]);
				}
			}
		});
		// The view must be added to the container here, because the pager only adds the object
		// this method returns as its key.
		container.addView(gridFace);
		return gridFace;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * 一页表情的网格适配器
	 */
	private class FaceGridAdapter extends BaseAdapter {
		private Integer[] faces;

		FaceGridAdapter(Integer[] faces) {
			this.faces = faces;
		}

		@Override
		public int getCount() {
			return faces.length;
		}

		@Override
		public Object getItem(int position) {
			return faces[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is always an ImageView built below, so the cast holds; new cells get
			// a fixed 32dp square that fits inside the centered seven-column row.
			ImageView imgFace = (ImageView) convertView;
			if (imgFace == null) {
				int size = Tools.dip2px(mContext, 32);
				imgFace = new ImageView(mContext);
				imgFace.setLayoutParams(new AbsListView.LayoutParams(size, size));
				imgFace.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// 表情是raw下的图片文件，需解码为位图显示
			imgFace.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), faces[position]));
			return imgFace;
		}
	}

	public interface OnFaceItemClick {
		void onClick(Integer res);
	}
}
