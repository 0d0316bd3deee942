package com.gardarel.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.CommonListAdapter;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要发送的图片
 */
@ContentView(R.layout.selectd_image_layout)
public class SelectdImageActivity extends BaseActivity {

	// 布局中用系统id @android:id/list，不需另加应用id
	@ViewInject(android.R.id.list)
	private GridView gdvImage;// 显示手机图片的GRIDVIEW

	private ImageAdapter adapterImage;
	private List<String> arrayImage = new ArrayList<String>();
	/** 选中的图片路径 */
	private String selectPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, true, "发送图片", "发送", R.drawable.btn_yellow_common_round);
		adapterImage = new ImageAdapter(this);
		gdvImage.setAdapter(adapterImage);
		bindEvent();
		initData();
	}

	/**
	 * 查询手机中的图片，最新的在前
	 */
	private void initData() {
		arrayImage.clear();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				arrayImage.add(cursor.getString(0));
			}
			cursor.close();
		}
		adapterImage.setList(arrayImage);
	}

	@Override
	public void bindEvent() {
		this.gdvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPath = arrayImage.get(position);
				adapterImage.notifyDataSetChanged();
			}
		});
		this.setOnRightBtnClick(new RightBtnOnClick() {
			public void onRightClick() {
				if (ObjectUtil.isNotEmpty(selectPath)) {
					Bundle bundle = new Bundle();
					bundle.putString("imagePath", selectPath);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Tools.openToastShort(SelectdImageActivity.this, "请选择要发送的图片");
				}
			}
		});
	}

	/**
	 * 图片网格适配器：正方形缩略图，选中的图片右上角打勾
	 */
	private class ImageAdapter extends CommonListAdapter<String> {
		private int imgWH;

		ImageAdapter(Context context) {
			super(context);
			// 三列之间有两道 horizontalSpacing（selectd_image_layout 中为2dp），从宽度中扣除
			imgWH = (context.getResources().getDisplayMetrics().widthPixels - 2 * Tools.dip2px(context, 2)) / 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageHolder holder = null;
			if (convertView == null) {
				FrameLayout frame = new FrameLayout(mContext);
				frame.setLayoutParams(new AbsListView.LayoutParams(imgWH, imgWH));
				holder = new ImageHolder();
				holder.imgPicture = new ImageView(mContext);
				holder.imgPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				frame.addView(holder.imgPicture, new FrameLayout.LayoutParams(imgWH, imgWH));
				holder.imgSelected = new ImageView(mContext);
				holder.imgSelected.setImageResource(R.drawable.icon_letter_selected);
				frame.addView(holder.imgSelected, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.RIGHT));
				convertView = frame;
				convertView.setTag(holder);
			} else {
				holder = (ImageHolder) convertView.getTag();
			}
			String path = mList.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, holder.imgPicture);
			holder.imgSelected.setVisibility(path.equals(selectPath) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	private class ImageHolder {
		ImageView imgPicture;
		ImageView imgSelected;
	}
}
