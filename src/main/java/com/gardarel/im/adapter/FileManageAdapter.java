/*
 * Shows each FileVo in the inherited mList as a row with a name, a file-type icon and a right-hand
 * selection icon. Both icons are resource ids read straight from the item.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FileVo;

public class FileManageAdapter extends CommonListAdapter<FileVo> {

	private LayoutInflater mInflater = null;
	/**
	 * Only holds the item drawn last; each getView call overwrites it.
	 */
	private FileVo fileVo = null;
	
	public FileManageAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// convertView is ignored and a fresh row is inflated on every call, so no state from an
		// earlier row can carry over.
		View view = mInflater.inflate(R.layout.selectd_file_item, null);
		
		ImageView imgFileIcon = (ImageView) view.findViewById(R.id.imgFileIcon);
		TextView txtFileName = (TextView) view.findViewById(R.id.txtFileName);
		ImageView imgFileelected = (ImageView) view.findViewById(R.id.imgFileelected);
		
		fileVo = mList.get(position);
		txtFileName.setText(fileVo.getName());
		imgFileIcon.setImageResource(fileVo.getImgFileId());
		imgFileelected.setImageResource(fileVo.getImgRightId());
		
		return view;
	}

}
