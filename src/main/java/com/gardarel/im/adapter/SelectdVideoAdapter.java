/*
 * Shows video entries as a three-column grid of square thumbnails; an entry whose record ID is 1
 * is drawn as a record-video tile without duration or size. Thumbnails come from each VideoVo and
 * are kept in a LruCache measured in kilobytes and keyed by media path, so rebinding a row reuses
 * the cached bitmap. Each newly inflated row's holder is also appended to holderList, which
 * callers read through getHolderList.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.VideoVo;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表适配器
 */
public class SelectdVideoAdapter extends CommonListAdapter<VideoVo> {

	private static final String BITMAP_KEY_TAG = "position";

	private LayoutInflater inflater;
	private FrameLayout.LayoutParams params = null;

	private List<VideoItemHolder> holderList = new ArrayList<VideoItemHolder>();

	/**
	 * 图片缓存
	 **/
	private LruCache<String, Bitmap> mMemoryCache;

	public SelectdVideoAdapter(Context context, int parentWidth) {
		super(context);

		inflater = LayoutInflater.from(context);

		// 设置图片的显示大小
		int imgWH = (parentWidth - Tools.dip2px(context, 14.0F)) / 3;
		params = new FrameLayout.LayoutParams(imgWH, imgWH);

		// 初始化Lru缓存器
		initLruCache();
	}

	/**
	 * 初始化Lru缓存器
	 */
	private void initLruCache() {
		// Sizes are in kilobytes: a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB
		// of bitmaps.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// This must use the same unit as cacheSize; a 200 x 200 ARGB_8888 bitmap weighs
				// 160000 bytes and is counted as 156.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * 将图片加入Lru缓存中
	 * 
	 * @param key
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry for the key is kept rather than replaced.
		if (this.getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 从Lru缓存中获取图片
	 * 
	 * @param key
	 * @return
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public List<VideoItemHolder> getHolderList() {
		return holderList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.selectd_video_item, null);

			// 绑定holder
			holder = new VideoItemHolder();
			// 初始化holder
			holder.imgVideoIcon = (ImageView) convertView.findViewById(R.id.img_video_icon);
			holder.imgVideoIcon.setLayoutParams(params);
			holder.txtVideoDuration = (TextView) convertView.findViewById(R.id.txt_video_duration);
			holder.txtVideoSize = (TextView) convertView.findViewById(R.id.txt_video_size);
			holder.relVideo = (RelativeLayout) convertView.findViewById(R.id.relVideo);

			convertView.setTag(holder);

			// Only rows created here are added, so the list grows with the number of distinct row
			// views, not with the number of items.
			holderList.add(holder);
		} else {
			holder = (VideoItemHolder) convertView.getTag();
		}

		VideoVo mVideoVo = mList.get(position);

		if (mVideoVo.getRecId() == 1) {
			holder.imgVideoIcon.setImageResource(R.drawable.icon_record_video);
			holder.relVideo.setVisibility(View.GONE);
		} else {
			// 显示视频相关内容
			holder.relVideo.setVisibility(View.VISIBLE);

			holder.txtVideoDuration.setText(mVideoVo.getDuration());
			holder.txtVideoSize.setText(mVideoVo.getSize());

			// 获取缓存缩略图（按视频路径，列表换了也不会错位）
			String keyTag = BITMAP_KEY_TAG + mVideoVo.getMediapath();
			Bitmap cacheThumbBmp = getBitmapFromMemCache(keyTag);
			if (ObjectUtil.isNotEmpty(cacheThumbBmp)) {
				holder.imgVideoIcon.setImageBitmap(cacheThumbBmp);
			} else {
				// 获取当前视频缩略图
				Bitmap curThumbBmp = mVideoVo.getMiniThumbBitmap();
				if (ObjectUtil.isNotEmpty(curThumbBmp)) {
					addBitmapToMemoryCache(keyTag, curThumbBmp);
					holder.imgVideoIcon.setImageBitmap(curThumbBmp);
				} else {
					holder.imgVideoIcon.setImageResource(R.drawable.icon_video_thumb_loading);
				}
			}
		}

		return convertView;
	}

	public class VideoItemHolder {
		public ImageView imgVideoIcon;
		public TextView txtVideoDuration;
		public TextView txtVideoSize;
		public RelativeLayout relVideo;
	}
}
