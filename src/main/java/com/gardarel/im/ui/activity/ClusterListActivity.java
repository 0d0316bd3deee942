/*
 * Shows the user's groups. onCreate builds the handler first, then registers it with Iecim and
 * sets the adapter, then shows groups cached in the local database and asks the server for the
 * current list. The server's ack goes through saveCluster, which deletes local rows for groups no
 * longer returned, saves the rest, sorts by id descending and posts message 0 so the adapter
 * refreshes. Tapping a group opens its chat for result with request code 4444, and returning from
 * it reloads the list.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.MyGroupAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 群列表
 */
@ContentView(R.layout.my_group_layout)
public class ClusterListActivity extends BaseActivity {
	@ViewInject(R.id.lsvGroup) private ListView lsvGroup;								//群列表
	private Iecim mIecIm;
	private MyGroupAdapter adapterGroup = null;
	/**
	 * List shown by the adapter; replaced by showClusterList from the database and refilled in
	 * place by saveCluster.
	 */
	List<ClusterVo> arrayCluster = new ArrayList<ClusterVo>();		//群列表数据
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "我的群", null, 0);
		initHandle();
		initView();
		bindEvent();
		showClusterList();
	}
	
	private void initHandle(){
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case IecimAckCmd.CMD_GET_CLUSTER_LIST_ACK:					//群列表
						closeLoadingDialog();
						Bundle bundle = msg.getData();
						ReceiveData receiveData = null;
						if(ObjectUtil.isNotEmpty(bundle)){
							receiveData = (ReceiveData) bundle.getSerializable("receiveData");
						}
						String result = receiveData.getData();
						if(ObjectUtil.isNotEmpty(result)){
							// The ack data is JSON whose "cluster_info" field holds the group
							// array; an empty or missing array saves an empty list and shows a
							// notice.
							String cusList = JsonTools.getString(result, "cluster_info", "");
							List<ClusterVo> list = JsonTools.getListObject(cusList, ClusterVo.class);
							if(ObjectUtil.isNotEmpty(list)){
								saveCluster(list);
							}else {
								saveCluster(new ArrayList<ClusterVo>());
								Tools.openToastLong(ClusterListActivity.this, "没有加入群");
							}
						}
						break;
					// Pushes the current arrayCluster into the adapter; posted by saveCluster and
					// showClusterList.
					case 0:							//刷新列表
						adapterGroup.setList(arrayCluster);
						break;
				}
				
				return false;
			}
		});
	}
	
	private void initView(){
		mIecIm = IecimManager.getInstance();
		mIecIm.registerHandler(handler, getClass());			//绑定handler
		adapterGroup = new MyGroupAdapter(this);
		lsvGroup.setAdapter(adapterGroup);
	}
	
	/**
	 * 保存群列表
	 * @param list
	 */
	@SuppressWarnings("unchecked")
	private void saveCluster(List<ClusterVo> list){
		
		// Local pruning runs only when groups are already held; otherwise the server list is added
		// directly.
		if(ObjectUtil.isNotEmpty(arrayCluster)){
			
			//获取已存在的ids
			String clusterIds = "";
			int size = list.size();
			// Builds the id list, e.g. groups 3 and 7 give "3,7" once the trailing comma is cut.
			for (int i = 0; i < size; i++) {
				int clusterId = list.get(i).getClusterID();
				clusterIds = clusterIds + clusterId + ",";
			}
			
			//删除本地存储的不在群的列表
			String sql;
			if(clusterIds.length() > 0){
				clusterIds = clusterIds.substring(0, clusterIds.lastIndexOf(","));
				sql = "delete from tab_cluster where id not in ("+clusterIds+")";
			}else{
				// When the server returns no groups, every local row is deleted.
				sql = "delete from tab_cluster";
			}
			DbIMUtils.execNonQuery(sql);
			
			//清空本地数组
			arrayCluster.clear();
			arrayCluster.addAll(list);
		}else{
			arrayCluster.addAll(list);
		}
		
		// Upserts every current group so the local table holds the server's list.
		DbIMUtils.saveOrUpdateAll(arrayCluster);
		
		//对数组进行排序
		Collections.sort(arrayCluster,new Comparator<ClusterVo>(){
			@Override
			public int compare(ClusterVo c1, ClusterVo c2) {
				// Sorts by id descending, e.g. 7 before 3.
				return c2.getClusterID().intValue() - c1.getClusterID().intValue();
			}
		});
		
		handler.sendEmptyMessage(0);
	}
	
	@Override
	public void bindEvent() {
		lsvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes arrayCluster directly, which relies on the adapter holding the
				// same list in the same order.
				ClusterVo clusterVo = arrayCluster.get(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("clusterVo", clusterVo);
				LogUtils.s("clusterVo.getId--------------------->"+clusterVo.getClusterID()+", name--->"+clusterVo.getClusterName());
				Tools.changeActivityForResult(ClusterListActivity.this, ClusterChatActivity.class, bundle, 4444);
			}
		});
	}
	
	/**
	 * 群列表
	 */
	public void showClusterList(){
		
		//从本地存储中获取群
		arrayCluster = DbIMUtils.findAll(Selector.from(ClusterVo.class).orderBy("id", true));
		// Cached groups are shown at once, before the server reply arrives.
		if(ObjectUtil.isNotEmpty(arrayCluster)){
			handler.sendEmptyMessage(0);
		}
		
		//请求群列表
		if(ObjectUtil.isNotEmpty(App.getLoginUser())){
			// The reply arrives as CMD_GET_CLUSTER_LIST_ACK in the handler; no request is made
			// without a logged-in user.
			mIecIm.groupList(App.getLoginUser().getUserId());
		}
	}
	
	/**
	 * @category 返回刷新
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the chat screen reloads the list, whatever the resultCode.
		if(requestCode == 4444){
			showClusterList();
			LogUtils.s("-------------------------->重新刷新群列表");
		}
		
	}
	

	
}
