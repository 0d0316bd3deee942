/*
 * Searches the locally stored friends table for the typed text, lists the matches, and opens the
 * chosen friend's detail screen. A click on the search button runs a "like" query through App.db
 * and puts the result into the adapter. onItemClick reads the friendsList field by position, so
 * that list and the adapter must always be replaced together. Tapping the cancel text or the
 * bottom area closes the screen.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.FriendsAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 查找好友Dialog
 */
@ContentView(R.layout.contact_dialog_layout)
public class SearchContactsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.edtSearch)
	private EditText edtSearch;
	@ViewInject(R.id.imgbtnSearch)
	private ImageButton imgbtnSearch;
	@ViewInject(R.id.txtSearchCancel)
	private TextView txtSearchCancel;
	@ViewInject(R.id.lsvGroup)
	private ListView lsvGroup;// 显示搜索到的好友列表
	@ViewInject(R.id.linearbottom)
	private LinearLayout linearbottom;// 底部取消布局
	/**
	 * Holds the rows currently shown; onItemClick indexes into it, so it must match what the
	 * adapter was last given.
	 */
	List<FriendsVo> friendsList = new ArrayList<FriendsVo>();

	private FriendsAdapter friendsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initHandle();
		initView();
		bindEvent();
	}

	private void initHandle() {
		// The callback handles no messages and returns false, which leaves each message to the
		// handler's default handling.
		handler = new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {
				return false;
			}
		});
	}

	private void initView() {
		
		friendsAdapter = new FriendsAdapter(this);
		lsvGroup.setAdapter(friendsAdapter);

	}

	public void bindEvent() {
		txtSearchCancel.setOnClickListener(this);
		imgbtnSearch.setOnClickListener(this);
		lsvGroup.setOnItemClickListener(this);
		linearbottom.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The bottom area and the cancel text share this case and both close the screen.
		case R.id.linearbottom:
		case R.id.txtSearchCancel:
			finish();
			break;
		case R.id.imgbtnSearch:
			// The adapter is cleared first, so an empty input, no match or a database error all
			// end with an empty list instead of the previous results.
			friendsList = new ArrayList<FriendsVo>();
			friendsAdapter.setList(friendsList);
			String search = edtSearch.getText().toString();
			if (ObjectUtil.isNotEmpty(search)) {
				try {
					// Wrapping the text in percent signs makes a substring match: "li" becomes
					// "%li%" and matches any alias, nickname or username containing "li".
					search = "%" + search + "%";
					friendsList = App.db.findAll(Selector
							.from(FriendsVo.class)
							.where("alias_name", "like", search)
							.or("nickname", "like", search)
							.or("username", "like", search));
					if (ObjectUtil.isNotEmpty(friendsList)) {
						friendsAdapter.setList(friendsList);
					} else {
						Tools.openToastLong(this, "没有搜索到好友");
					}
				} catch (DbException e) {
					Tools.openToastLong(this, "搜索失败");
					e.printStackTrace();
				}

			} else {
				Tools.openToastLong(this, "请输入搜索内容");
			}
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		FriendsVo friendVo = friendsList.get(position);
		 // The name passed on is the alias when one is set, otherwise the nickname; this also
		 // changes the object held in friendsList.
		 String remark = friendVo.getAliasName();
	        if (ObjectUtil.isNotEmpty(remark)) {
	        	friendVo.setName(remark);
	        } else {
	        	friendVo.setName(friendVo.getNickName());
	        }
		Bundle bundle = new Bundle();
		bundle.putSerializable("friendsVo", friendVo);
		Tools.changeActivity(this, InfoFriendsActivity.class, bundle);
		// The search screen closes after opening the detail screen, so Back from the details does
		// not return here.
		finish();

	}

}
