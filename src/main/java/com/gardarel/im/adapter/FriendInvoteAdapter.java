/*
 * Lists friend invitations from the inherited mList. Each row shows an avatar, a nickname, a
 * message, and either an accept button or a status label chosen by the item's action code.
 * Pressing accept passes the row position to the listener registered through
 * setOnItemClickListener, which has to be set before any button is pressed.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.util.ObjectUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FriendInvoteAdapter extends CommonListAdapter<FriendInvoteVo>{
	
	private LayoutInflater inflater = null;
	private OnItemClickListener onItemClick = null;
	
	/**
	 * These fields refer to the widgets of the row built last; each getView call rebinds all of
	 * them.
	 */
	private ImageView imgInvoteAvatar = null;
	private TextView btnAccept = null;
	private TextView txtInvoteName = null;
	private TextView txtInvoteDesc = null;
	private TextView txtInvoteState = null;
    
    public FriendInvoteAdapter(Context mContext) {
		super(mContext);
		inflater = LayoutInflater.from(mContext);
	}

    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A fresh row is inflated for every call. When the nickname or info is empty, that row
    	// keeps the layout's default text.
    	View view = inflater.inflate(R.layout.friends_invote_item, null);
    	
    	imgInvoteAvatar = (ImageView) view.findViewById(R.id.imgInvoteAvatar);
    	btnAccept = (TextView) view.findViewById(R.id.btnAccept);
    	txtInvoteName = (TextView) view.findViewById(R.id.txtInvoteName);
    	txtInvoteDesc = (TextView) view.findViewById(R.id.txtInvoteDesc);
    	txtInvoteState = (TextView) view.findViewById(R.id.txtInvoteState);
    	
    	FriendInvoteVo invote = mList.get(position);
    	ImageLoader.getInstance().displayImage(invote.getHeadUrl(), imgInvoteAvatar);
    	
    	if (ObjectUtil.isNotEmpty(invote.getNickname())){
    		txtInvoteName.setText(invote.getNickname());
    	}
    	
    	if (ObjectUtil.isNotEmpty(invote.getInfo())){
    		txtInvoteDesc.setText(invote.getInfo());
    	}
    	
    	// Action 0 shows the accept button. Actions 1, 2 and 3 hide the button and show the
    	// agreed, refused or pending label. Any other value leaves both widgets at the layout's
    	// default visibility.
    	int state = invote.getAction();
    	if (state == 0){
    		txtInvoteState.setVisibility(View.GONE);
        	btnAccept.setVisibility(View.VISIBLE);
        	btnAccept.setText("同意");
    	}else if (state == 1){
    		txtInvoteState.setVisibility(View.VISIBLE);
        	btnAccept.setVisibility(View.GONE);
        	txtInvoteState.setText("已同意");
    	}else if (state == 2){
    		txtInvoteState.setVisibility(View.VISIBLE);
        	btnAccept.setVisibility(View.GONE);
        	txtInvoteState.setText("已拒绝");
    	}else if (state == 3){
    		txtInvoteState.setVisibility(View.VISIBLE);
        	btnAccept.setVisibility(View.GONE);
        	txtInvoteState.setText("申请中");
    	}
    	
    	// The final position parameter is captured for the callback, and the second argument is
    	// always 1. A listener is attached even when the button is hidden.
    	btnAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClick.onConfirm(position, 1);
			}
		});
    	
    	return view;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener){
    	onItemClick = listener;
    }
    
    /**
     * Reports the pressed row position. This adapter always passes btnLevel 1.
     */
    public interface OnItemClickListener {
    	/**
    	 *
    	 * 点击同意或发送按钮
    	 *
    	 */
    	void onConfirm(int postion, int btnLevel);
    }

}
