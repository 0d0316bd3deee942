/*
 * Shows the details of a sent group message, with recipient ids, content and time taken from the
 * launching intent's extras. initData looks up each id in msgIdentify on a background thread and
 * uses the friend's alias, or else the nickname. It then posts message 0, and the handler closes
 * the loading dialog and fills the three text views.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DateUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 群发消息  详情
 */
@ContentView(R.layout.cluster_msg_history_layout)
public class ClusterMsgHistoryActivity extends BaseActivity{
	@ViewInject(R.id.txtFSendFriendsName) private TextView txtFSendFriendsName;
	@ViewInject(R.id.txtFSendTime) private TextView txtFSendTime;
	@ViewInject(R.id.txtFSendContent) private TextView txtFSendContent;
	
	private String msgIdentify = ""; 		//收信人id，逗号分隔
	private String content = "";	//发送内容
	/**
	 * Recipient count header followed by names; built on the background thread and read by the
	 * handler.
	 */
	private String names = "";			
	private Long time = 0l; 						//发送时间
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "群发消息记录", null, 0);
		bundle = getIntent().getExtras();
		if(ObjectUtil.isNotEmpty(bundle)){
			msgIdentify = bundle.getString("msgIdentify");
			content = bundle.getString("content");
			time = bundle.getLong("cluster_time");
		}
		initHandler();
		initView();
		bindEvent();
		initData();
	}
	
	private void initData(){
		showLoadingDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// When msgIdentify is empty no message is posted and the handler never runs.
				if(ObjectUtil.isNotEmpty(msgIdentify)){
					String[] ids = msgIdentify.split(",");
					StringBuilder sb = new StringBuilder();
					// The count includes every id, even ones not found, e.g. "12,34" with only 12
					// stored gives a count of 2 and one name.
					sb.append(ids.length + "位收信人：\n");
					for (int i = 0; i < ids.length; i++) {
						FriendsVo fv = DbIMUtils.findById(FriendsVo.class, ids[i]);
						LogUtils.s("ids[i]---------------->"+ids[i]);
						if(ObjectUtil.isNotEmpty(fv)){
							// The alias name is preferred; the nickname is used when the alias is
							// empty.
							String name = fv.getAliasName();
							if(!ObjectUtil.isNotEmpty(name)){
								name = fv.getNickName();
							}
							sb.append(name + ", ");
						}
					}
					if(ObjectUtil.isNotEmpty(sb.toString())){
						// Removes the trailing ", " after the last name; with no name only the header stays.
						names = sb.toString().endsWith(", ") ? sb.substring(0,sb.length()-2) : sb.toString();
					}
					
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
		
	}
	
	private void initHandler(){
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				closeLoadingDialog();
				switch (msg.what) {
					case 0:
						txtFSendFriendsName.setText(names);
						ChatMsgUtil.showMsgContent(ClusterMsgHistoryActivity.this, txtFSendContent, content);
						
						// A missing "cluster_time" extra leaves time at 0, which hides the time
						// view.
						if(time == 0){
							txtFSendTime.setVisibility(View.GONE);
						}else{
							txtFSendTime.setVisibility(View.VISIBLE);
							txtFSendTime.setText(DateUtil.getSessionTime(time));
						}
						
						break;
				}
				return false;
			}
		});
	}
	
	private void initView(){
		
		
	}

	@Override
	public void bindEvent() {
		
		
	}

}
