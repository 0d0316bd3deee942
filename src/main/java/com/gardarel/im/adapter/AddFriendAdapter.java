/*
 * Binds phone-contact rows into a list and gives each contact one of three action labels, chosen
 * by the contact's flag. Row views are reused through a ViewHolder kept in the view tag. The
 * clickable labels carry the mobile number or user id as their tag. Taps reach the adapter and are
 * forwarded to the listener set through setOnButtonClick, which reads that tag to tell which
 * contact was tapped.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.PhoneContactsVo;

public class AddFriendAdapter  extends CommonListAdapter<PhoneContactsVo> implements View.OnClickListener{
	private Context mContext;
	/**
	 * Holds the item bound most recently by getView and is overwritten on every call.
	 */
	private PhoneContactsVo info;
	private View.OnClickListener clickListener;

	public AddFriendAdapter(Context context) {
		super(context);
		this.mContext=context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView==null) {
			convertView=LayoutInflater.from(mContext).inflate(R.layout.addfriend_item, null);
			holder=new ViewHolder();
			holder.txt_user_name=(TextView) convertView.findViewById(R.id.txt_user_name);
			holder.txt_user_phone=(TextView) convertView.findViewById(R.id.txt_user_phone);
			holder.txt_add=(TextView) convertView.findViewById(R.id.txt_add);
			holder.txt_haveAdd=(TextView) convertView.findViewById(R.id.txt_haveAdd);
			holder.txt_invitation=(TextView) convertView.findViewById(R.id.txt_invitation);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		
		info=mList.get(position);
		
		//用来判断是否是好友关系
		if (info.getFlag()==1) {
			holder.txt_add.setVisibility(View.GONE);
			holder.txt_haveAdd.setVisibility(View.VISIBLE);
			holder.txt_invitation.setVisibility(View.GONE);
			holder.txt_user_name.setTextColor(mContext.getResources().getColor(R.color.common));
		}  else if (info.getFlag()==2) {
			holder.txt_user_name.setTextColor(mContext.getResources().getColor(R.color.address_username));
			holder.txt_add.setVisibility(View.VISIBLE);
			holder.txt_haveAdd.setVisibility(View.GONE);
			holder.txt_invitation.setVisibility(View.GONE);
			
		} else if (info.getFlag()==3) {
			holder.txt_user_name.setTextColor(mContext.getResources().getColor(R.color.address_username));
			
			holder.txt_add.setVisibility(View.GONE);
			holder.txt_invitation.setVisibility(View.VISIBLE);
			holder.txt_haveAdd.setVisibility(View.GONE);
			
		}
		holder.txt_user_phone.setText(info.getMobile());
		
		// The number line is hidden when the contact name is just the number, so it is not shown
		// twice.
		if (info.getMobile().equals(info.getContactName())) {
			holder.txt_user_phone.setVisibility(View.GONE);
		} else {
			holder.txt_user_phone.setVisibility(View.VISIBLE);
		}
		
		holder.txt_user_name.setText(info.getContactName());
		
		// The invitation tag is the mobile number but the add tag is the user id, so the forwarded
		// listener must read the tag according to the view tapped.
		holder.txt_invitation.setTag(info.getMobile());
		holder.txt_invitation.setOnClickListener(this);
		
		//加好友Tag设置用户Id
		holder.txt_add.setTag(info.getUserid());
		holder.txt_add.setOnClickListener(this);
		
		return convertView;
	}
	
	/**
	 * Must be set before any label is tapped, since onClick forwards to it without a check.
	 */
	public void setOnButtonClick(View.OnClickListener clickListener){
		this.clickListener=clickListener;
	}

	public class ViewHolder{
		TextView desc,txt_user_name,txt_user_phone,txt_add,txt_invitation,txt_haveAdd;;
		ImageView user_img;
	}

	@Override
	public void onClick(View v) {
		this.clickListener.onClick(v);
	}
}
