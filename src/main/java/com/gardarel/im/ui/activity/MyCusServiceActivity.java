/*
 * Shows the logged-in user's customer-service contacts and opens a single chat with the one
 * tapped. onCreate builds the handler, registers it with the shared Iecim instance, attaches the
 * adapter and the click listener, then sends the request in initData. The reply handler fills
 * listService, which the click listener reads by position.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.MyServiceAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 类描述：我的客服模块
 */
@ContentView(R.layout.my_service_layout)
public class MyCusServiceActivity extends BaseActivity {

	@ViewInject(R.id.lsvService)
	private ListView lsvService;
	private MyServiceAdapter adpService = null;
	private Iecim mIecIm;
	private List<FriendsVo> listService = new ArrayList<FriendsVo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true,false,"我的客服",null,0);
		
		initHandler();
		mIecIm = IecimManager.getInstance();
		mIecIm.registerHandler(handler, this.getClass());
		initView();
		bindEvent();
		initData();
	}
	
	private void initView(){
		adpService = new MyServiceAdapter(this);
		lsvService.setAdapter(adpService);
	}
	
	private void initData(){
		// Without a logged-in user only a toast appears and the list stays empty.
		if(!ObjectUtil.isNotEmpty(App.getLoginUser())){
			Tools.openToastLong(MyCusServiceActivity.this,getResources().getString(R.string.user_error));
			return;
		}
		mIecIm.getMyCustomerServiceReq(App.getLoginUser().getUserId());
	}
	
	private void initHandler(){
		handler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				ReceiveData receiveData = null;
				Bundle data = msg.getData();
				if(ObjectUtil.isNotEmpty(data))
					receiveData = (ReceiveData)data.getSerializable("receiveData");
				switch(msg.what){
					case IecimAckCmd.CMD_GET_MY_CUS_SERVICE_ACK: // 获取我的客服返回
						String dataStr = receiveData.getData();
						if(ObjectUtil.isNotEmpty(dataStr)){
							// The parsed list replaces listService outright, so a repeated reply
							// does not add duplicates.
							listService = JsonTools.getListObject(dataStr, FriendsVo.class);
							if(ObjectUtil.isNotEmpty(listService)){
								for(Iterator<FriendsVo> iter = listService.iterator(); iter.hasNext();){
									FriendsVo fv = iter.next();
									// Each entry's userId is copied into friendId before the list
									// reaches the adapter and, through a click, the chat screen.
									fv.setFriendId(fv.getUserId());
								}
								adpService.setList(listService);
							}
						}
					break;
					default:break;
				}
				return false;
			}
			
		});
		
	}

	@Override
	public void bindEvent() {
		lsvService.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Bundle bundle = new Bundle();
				// The FriendsVo at the tapped row is passed under "friendsVo", along with
				// my_service set to 1.
				bundle.putSerializable("friendsVo", listService.get(position)); 
				bundle.putInt("my_service", 1);
				changeActivity(MyCusServiceActivity.this, SingleChatActivity.class, bundle);
				// Finishing here means back from the chat does not return to this list.
				finish();
			}
		});
		
	}

}
