/*
 * Views a single image whose URL arrives in the "imgUrl" extra. The URL becomes a one-item list
 * that feeds a pager adapter, which creates a PhotoView per page and loads it through the
 * Universal Image Loader singleton. A page listener keeps the "current/total" label in step.
 */
package com.gardarel.im.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.widget.photoview.HackyViewPager;
import com.gardarel.im.widget.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/***
 * 图片浏览类
 * 
 */
public class PhotoScaleActivity extends Activity {
	private HackyViewPager viewPager;
	private TextView txtPage;
	/**
	 * Zero-based; the label shows it plus one.
	 */
	private int mCurrIndex = 0; // 当前页
	private ArrayList<String> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_scale_layout);
		LogUtils.s("PhotoScaleActivity------------------>");
		initView();
		bindEvent();

		Bundle bundle = getIntent().getExtras();
		// Without extras no adapter is set and mList stays null, so the pager shows nothing.
		if (ObjectUtil.isNotEmpty(bundle)) {
			mList = new ArrayList<String>();
			String imgUrl = bundle.getString("imgUrl");
			mList.add(imgUrl);
			mCurrIndex = 0;
			// size is always 1 here, so the label reads "1/1".
			int size = mList.size();
			if (size > 0) {
				viewPager.setAdapter(new SamplePagerAdapter());
				viewPager.setCurrentItem(mCurrIndex, true);
				txtPage.setText((mCurrIndex + 1) + "/" + size);
			}
		}
	}

	private void initView() {
		viewPager = (HackyViewPager) findViewById(R.id.viewPager);
		txtPage = (TextView) findViewById(R.id.txtPage);
	}

	public void bindEvent() {
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(mList.get(position), photoView);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	// 监听切换页事件
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Converts the zero-based position to the 1-based label, so position 0 of one image
			// shows "1/1".
			txtPage.setText((position + 1) + "/" + mList.size());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	};

}
