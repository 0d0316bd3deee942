/*
 * Lists the phone's address-book numbers and asks the IM server which of them belong to registered
 * users, keeping the results in a local database between visits. getPhoneContacts fills
 * adapterList and mContactsNumber on the main thread and then posts message 0, so showData runs
 * after onCreate returns. showData compares the stored rows with the phone's numbers and sends one
 * friendsValidation request. The CMD_ADD_CONTACTS reply is merged by index, in assemblyList on a
 * first run or assemblyListAdd otherwise. isfirst, adapterList and phoneContactsVoDbList are
 * shared by these steps and by the search box, and isfirst decides which list is shown and
 * filtered.
 */
package com.gardarel.im.ui.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.AddFriendAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.PhoneContactsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.add_address_layout)
public class AddressActivity extends BaseActivity {

	/**
	 * Column positions in PHONES_PROJECTION; index 1 reads Phone.NUMBER, so these must change
	 * together with the projection's order.
	 */
	private final static int PHONES_DISPLAY_NAME_INDEX = 0;
	private final static int PHONES_NUMBER_INDEX = 1;
	private final static int PHONES_PHOTO_ID_INDEX = 2;
	private final static int PHONES_CONTACT_ID_INDEX = 3;

	private AddFriendAdapter adapter;
	@ViewInject(R.id.list_view)
	ListView list_view;

	@ViewInject(R.id.edtPageSearch)
	EditText edtPageSearch;

	/**
	 * Phone contacts gathered by getPhoneContacts, without repeated numbers; showData then cuts it
	 * down to numbers not yet stored.
	 */
	private List<PhoneContactsVo> adapterList;
	private List<PhoneContactsVo> list_search = new ArrayList<PhoneContactsVo>();

	// 联系人名称
	private ArrayList<String> mContactsName = new ArrayList<String>();
	// 联系人号码
	private ArrayList<String> mContactsNumber = new ArrayList<String>();
	// 联系人头像
	private ArrayList<Bitmap> mContactsPhonto = new ArrayList<Bitmap>();

	private Iecim mIecIm;
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCustomerTitle(true, false, "添加手机联系人", null, 0);
		// Must run before initView, which registers this handler with IecimManager; otherwise a
		// null handler would be registered.
		initHandle();
		adapterList = new ArrayList<PhoneContactsVo>();
		initView();
		bindEvent();
		getPhoneContacts();

	}

	/**
	 * phoneContactsVoList holds the last parsed reply, phoneContactsVoDbList the stored rows, and
	 * isfirst is true when the database held no rows.
	 */
	private List<PhoneContactsVo> phoneContactsVoList = new ArrayList<PhoneContactsVo>();
	private List<PhoneContactsVo> phoneContactsVoDbList = new ArrayList<PhoneContactsVo>();
	private Boolean isfirst = true;

	private void showData() {

		// Each stored row whose number is no longer on the phone is deleted, and each phone number
		// already stored is dropped from adapterList. Example: phone A,B,C and stored A,D; D is
		// deleted and A removed, so B and C are sent for checking while the stored A is shown.
		phoneContactsVoDbList = DbIMUtils.findAll(Selector.from(PhoneContactsVo.class));
		if (ObjectUtil.isNotEmpty(phoneContactsVoDbList)) {
			isfirst = false;
			boolean ishad ;
			// Both loops walk backwards so that remove(i) and remove(j) never shift an entry that
			// is still to be visited; the inner loop also removes every phone entry with the same
			// number.
			for (int i = phoneContactsVoDbList.size() - 1; i >= 0; i--) {
				ishad = false;
				for(int j = adapterList.size() - 1; j >= 0; j--){
					if (phoneContactsVoDbList.get(i).getMobile().equals(adapterList.get(j).getMobile())) {
						adapterList.remove(j);
						ishad = true;
					} 
				}
				if(!ishad){
					System.out.println("删除数据");
					DbIMUtils.delete(phoneContactsVoDbList.get(i));
					phoneContactsVoDbList.remove(i);
				}
			}
			if (ObjectUtil.isNotEmpty(adapterList)) {
				deafultRequest(adapterList);
			}
			// Shows the stored rows at once; a later server reply replaces them through
			// assemblyListAdd.
			handler.sendEmptyMessage(3);
		} else {
			isfirst = true;
			deafultRequest();
		}
	}

	/**
	 * Sends every number in the given list in one request, with the count equal to the list size.
	 */
	private void deafultRequest(List<PhoneContactsVo> adapterListAdd) {
		int friendcount = adapterListAdd.size();
		String[] friendNumber = new String[friendcount];
		for (int i = 0; i < friendcount; i++) {
			friendNumber[i] = adapterListAdd.get(i).getMobile();
		}
		// Without a logged-in user only a toast is shown, so no reply arrives and the list stays
		// as it is.
		if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
			Tools.openToastLong(this,
					getResources().getString(R.string.user_error));
		} else {
			mIecIm.friendsValidation(App.getLoginUser().getUserId(), friendcount,
					friendNumber);
		}

	}

	/**
	 * First-run request: with 80 numbers the first 50 slots are filled and 50 is passed as the
	 * count.
	 */
	private void deafultRequest() {
		int friendcount = mContactsNumber.size();
		// 首次最多校验50个号码
		int requestCount = Math.min(friendcount, 50);
		String[] friendNumber = new String[friendcount];
		for (int i = 0; i < requestCount; i++) {
			friendNumber[i] = mContactsNumber.get(i);
		}
		if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
			Tools.openToastLong(this,
					getResources().getString(R.string.user_error));
		} else {
			mIecIm.friendsValidation(App.getLoginUser().getUserId(), requestCount,
					friendNumber);
		}

	}

	private void initHandle() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String dataStr = null;
				Bundle bundle = msg.getData();
				// Messages 0 and 3 are empty, so dataStr stays null and only the message code
				// matters.
				if (ObjectUtil.isNotEmpty(bundle)) {
					ReceiveData revData = (ReceiveData) bundle
							.getSerializable("receiveData");
					if (ObjectUtil.isNotEmpty(revData)) {
						dataStr = revData.getData();
					}
				}
				switch (msg.what) {
				case IecimAckCmd.CMD_ADD_CONTACTS:
					if (ObjectUtil.isNotEmpty(dataStr)) {
						phoneContactsVoList = null;
						String cusList = JsonTools.getString(dataStr,
								"oContacts", "");
						phoneContactsVoList = JsonTools.getListObject(cusList,
								PhoneContactsVo.class);
						// isfirst was set by showData before the request went out, so the reply is
						// merged the same way the request was built.
						if (isfirst) {
							assemblyList(phoneContactsVoList);
						} else {
							assemblyListAdd(phoneContactsVoList);
						}
					}
					break;
				case 0:
					showData();
					break;
				case 3:
					adapter.setList(phoneContactsVoDbList);
					break;
				}
				// Returning false lets the Handler's own handleMessage run as well.
				return false;
			}

		});
	}

	/**
	 * Copies the reply's fields into each new entry by position, so reply element i must describe
	 * adapterList entry i. The entries are then added to the stored rows, and the combined list is
	 * shown and saved.
	 */
	protected void assemblyListAdd(List<PhoneContactsVo> phoneContactsVoListAdd) {
		for (int i = 0; i < adapterList.size(); i++) {
			adapterList.get(i).setFlag(
					phoneContactsVoListAdd.get(i).getFlag());
			adapterList.get(i).setNickname(
					phoneContactsVoListAdd.get(i).getNickname());
			adapterList.get(i).setUserid(
					phoneContactsVoListAdd.get(i).getUserid());
			adapterList.get(i).setTruename(
					phoneContactsVoListAdd.get(i).getTruename());
			adapterList.get(i).setIshad(true);
		}
		phoneContactsVoDbList.addAll(adapterList);
		adapter.setList(phoneContactsVoDbList);
		DbIMUtils.saveOrUpdateAll(phoneContactsVoDbList);
	}

	/**
	 * First-run merge by position, limited to the 50 numbers sent by deafultRequest(). Entries
	 * beyond 50 keep ishad false; then the whole list is shown and saved.
	 */
	protected void assemblyList(List<PhoneContactsVo> phoneContactsVoListNow) {
		for (int i = 0; i < 50 && i < adapterList.size(); i++) {
			adapterList.get(i).setFlag(
					phoneContactsVoListNow.get(i).getFlag());
			adapterList.get(i).setNickname(
					phoneContactsVoListNow.get(i).getNickname());
			adapterList.get(i).setUserid(
					phoneContactsVoListNow.get(i).getUserid());
			adapterList.get(i).setTruename(
					phoneContactsVoListNow.get(i).getTruename());
			adapterList.get(i).setIshad(true);
		}
		adapter.setList(adapterList);
		DbIMUtils.saveOrUpdateAll(adapterList);
	}

	@Override
	public void bindEvent() {
		edtPageSearch.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters the shown list (adapterList on a first run, else the stored list) by a
				// case-sensitive substring of name or number; a blank or whitespace-only query
				// restores it.
				List<PhoneContactsVo> shownList = isfirst ? adapterList : phoneContactsVoDbList;
				list_search = new ArrayList<PhoneContactsVo>();
				String str = s.toString().trim();
				if (str.length() > 0) {

					for (int i = 0; i < shownList.size(); i++) {
						PhoneContactsVo vo = shownList.get(i);
						if (vo.getContactName().contains(str)
								|| vo.getMobile().contains(str)) {
							list_search.add(vo);
						}
					}
					adapter.setList(list_search);
				} else {
					adapter.setList(shownList);
				}
			}
		});

	}

	private void initView() {
		adapter = new AddFriendAdapter(this);
		list_view.setAdapter(adapter);
		edtPageSearch.setHint("搜索");
		mIecIm = IecimManager.getInstance();
		mIecIm.registerHandler(handler, getClass());

	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private void getPhoneContacts() {
		// Each phone number is a row, so one contact with two numbers gives two entries.
		ContentResolver resolver = getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;

				// 得到联系人名称
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);

				// 得到联系人ID
				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

				// 得到联系人头像ID
				Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

				// 得到联系人头像Bitamp
				Bitmap contactPhoto = null;

				// photoid 大于0 表示联系人有头像 如果没有给此人设置头像则给他一个默认的
				if (photoid > 0) {
					// The photo is read through the contact URI built from the contact id, not
					// from photoid itself.
					Uri uri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, contactid);
					InputStream input = ContactsContract.Contacts
							.openContactPhotoInputStream(resolver, uri);
					contactPhoto = BitmapFactory.decodeStream(input);
				} else {
					contactPhoto = BitmapFactory.decodeResource(
							this.getResources(), R.drawable.icon_avatar);
				}
				// A number already collected is skipped, so mContactsNumber and adapterList grow
				// together and keep the same order; deafultRequest() and assemblyList depend on
				// that order.
				if (adapterList.size() > 0) {
					boolean ishad = false;
					for (int i = 0; i < adapterList.size(); i++) {
						if (phoneNumber
								.equals(adapterList.get(i).getMobile())) {
							ishad = true;
						}
					}
					if (!ishad) {
						mContactsName.add(contactName);
						mContactsNumber.add(phoneNumber);
						mContactsPhonto.add(contactPhoto);
						PhoneContactsVo vo = new PhoneContactsVo();
						vo.setContactName(contactName);
						vo.setMobile(phoneNumber);
						vo.setIshad(false);
						// New entries start with ishad false and flag 3 until a server reply
						// overwrites these fields.
						vo.setFlag(3);
						adapterList.add(vo);
					}
				} else {
					mContactsName.add(contactName);
					mContactsNumber.add(phoneNumber);
					mContactsPhonto.add(contactPhoto);
					PhoneContactsVo vo = new PhoneContactsVo();
					vo.setContactName(contactName);
					vo.setMobile(phoneNumber);
					vo.setIshad(false);
					vo.setFlag(3);
					adapterList.add(vo);
				}
			}
			phoneCursor.close();
		}
		// Sent even when the query returns null, so showData still runs, with an empty
		// adapterList.
		handler.sendEmptyMessage(0);
	}
}
