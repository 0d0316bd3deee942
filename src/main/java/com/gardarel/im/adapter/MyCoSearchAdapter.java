/*
 * Lists coworker search results. Each row has an avatar, a name line and right-hand action text.
 * Rows whose item is already added get grey "added" text on a grey background and are not
 * clickable. Other rows report presses to the listener from setOnItemClickListener, which must be
 * set before any press.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.CoSearchVo;
import com.gardarel.im.util.ObjectUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyCoSearchAdapter extends CommonListAdapter<CoSearchVo>{
	
	private OnItemClickListener onItemClick = null;
	private Context mContext = null;
	
	/**
	 * Loaded once in the constructor and reused as the background of every added row.
	 */
	private Drawable drawable = null;
    
    public MyCoSearchAdapter(Context mContext) {
		super(mContext);
		this.mContext = mContext;
		this.drawable = mContext.getResources().getDrawable(R.drawable.btn_gray_common_round);
	}

    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A fresh row is inflated on each call, so unset widgets keep the layout's defaults.
    	View view = LayoutInflater.from(mContext).inflate(R.layout.my_co_search_item, null);

    	ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
    	TextView txtName = (TextView) view.findViewById(R.id.txtName);
    	TextView txtMyCoSearchRight = (TextView) view.findViewById(R.id.txtMyCoSearchRight);
    	
    	CoSearchVo csv = mList.get(position);
    	
    	String headUrl = csv.getHeadUrl();
    	if (ObjectUtil.isNotEmpty(headUrl)){
        	ImageLoader.getInstance().displayImage(headUrl, imgHead);
    	}else{
    		// When there is no avatar URL, type 0 gets the person icon and any other type gets the
    		// coworker icon.
    		int type = csv.getType();
    		if (type == 0){
    			imgHead.setImageResource(R.drawable.icon_avatar);
    		}else{
    			imgHead.setImageResource(R.drawable.icon_coworker);
    		}
    	}
    	
    	String name = csv.getName();
    	// For example, user name u1 with name Dev shows "u1 , Dev". An empty name leaves the text
    	// at the layout default.
    	if (ObjectUtil.isNotEmpty(name)){
    		if (ObjectUtil.isNotEmpty(csv.getUserName())){
    			txtName.setText(csv.getUserName() + " , " + name);
    		}else{
    			txtName.setText(name);
    		}
    	}
    	
    	// Only isAdd 1 changes the text's color, label and background. Other values keep the
    	// freshly inflated defaults.
    	if (csv.getIsAdd() == 1){
    		txtMyCoSearchRight.setTextColor(Color.parseColor("#8c8080"));
    		txtMyCoSearchRight.setText("已添加");
    		txtMyCoSearchRight.setBackgroundDrawable(drawable);
    	}
    	
    	txtMyCoSearchRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The final position is captured for the callback, and the second argument is
				// always 1.
				onItemClick.onConfirm(position, 1);
			}
		});
    	// setOnClickListener makes the button clickable, so an added row is made unclickable after it.
    	txtMyCoSearchRight.setClickable(csv.getIsAdd() != 1);
        
        return view;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener){
    	onItemClick = listener;
    }
    
    public interface OnItemClickListener {
    	/**
    	 *
    	 * 点击同意或发送按钮
    	 *
    	 */
    	void onConfirm(int postion, int btnLevel);
    }

}
