/*
 * Builds a paged list of the device's phone contacts, marks which of them are already users by
 * asking the IM server, and lets the user send a friend request or an SMS invitation. onCreate
 * creates the handler, registers it with the IM manager, then starts a background thread that
 * reads the phonebook (or the SIM if the phonebook yields nothing) and the stored contacts, and
 * posts message 0. The handler merges both sources into allPhoneContactList and requests the first
 * page. Each server reply fills the current page in place and persists the merged list; scrolling
 * to the bottom requests the next page.
 */
package com.gardarel.im.ui.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.gardarel.im.R;
import com.gardarel.im.adapter.AddFriendAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.PhoneContactsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.DropDownListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.mobile_contacts_layout)
public class MobileContactsActivity extends BaseActivity implements Runnable, View.OnClickListener {
    /**
     * Column order here must match the four *_INDEX constants below, since the phonebook cursor is
     * read by position.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID};
    /**
     * 联系人显示名称
     **/
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    /**
     * 电话号码
     **/
    private static final int PHONES_NUMBER_INDEX = 1;
    /**
     * 头像ID
     **/
    private static final int PHONES_PHOTO_ID_INDEX = 2;
    /**
     * 联系人的ID
     **/
    private static final int PHONES_CONTACT_ID_INDEX = 3;
    @ViewInject(R.id.list)
    DropDownListView list;
    @ViewInject(R.id.edtPageSearch)
    EditText edtPageSearch;
    /**
     * 1-based page of allPhoneContactList last requested; deafultRequest turns it into a slice of
     * pageSize entries.
     */
    private int page = 1;
    private int totalNum = 0;
    private int totalPage = 0;
    private final int pageSize = 20;// 每页条数
    private AddFriendAdapter adapter;
    /**
     * Replaced on each CMD_ADD_CONTACTS reply; entries are matched to curList by position, not by
     * number.
     */
    private List<PhoneContactsVo> serverList = new ArrayList<PhoneContactsVo>();
    /**
     * A subList view of allPhoneContactList, so setters called on its entries change the merged
     * list's own objects.
     */
    private List<PhoneContactsVo> curList = new ArrayList<PhoneContactsVo>();
    private List<PhoneContactsVo> mList = new ArrayList<PhoneContactsVo>();
    private Iecim mIecIm;
    private String mCurRefresh;

    // 通讯录与本地数据库合并后的联系人列表
    private List<PhoneContactsVo> allPhoneContactList = new ArrayList<PhoneContactsVo>();
    private List<PhoneContactsVo> dbPhoneContactList = new ArrayList<PhoneContactsVo>();
    private List<PhoneContactsVo> bookPhoneContactList = new ArrayList<PhoneContactsVo>();
    /**
     * startSer and endSer only time the round trip between a page request and its reply for
     * logging.
     */
    private long startSer = 0;
    private long endSer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomerTitle(true, false, "添加手机联系人", null, 0);
        // Must run before initView, which registers this handler with the IM manager, and before
        // the loader thread, whose run() posts to it.
        initHandle();
        mCurRefresh = "3";
        initView();
        bindEvent();
        // Contact reading runs off the UI thread; the handler, built here on the UI thread, brings
        // the result back.
        Thread getContactInfo = new Thread(this);
        getContactInfo.start();
    }

    private void initHandle() {
        // 实例化公用的handler
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every message closes the dialog, so the one shown for a page request is closed
                // by its reply, and an empty contact list leaves no dialog open.
                closeLoadingDialog();
                ReceiveData revData = null;
                String dataStr = null;
                Bundle bundle = msg.getData();
                if (ObjectUtil.isNotEmpty(bundle)) {
                    revData = (ReceiveData) bundle.getSerializable("receiveData");
                    if (ObjectUtil.isNotEmpty(revData)) {
                        dataStr = revData.getData();
                    }
                }
                switch (msg.what) {
                    case 0:
                        // Runs once, after run() has filled both source lists.
                        mergeContact();
                        totalNum = allPhoneContactList.size();
                        // Example: 45 contacts gives 3 pages, 40 gives 2.
                        totalPage = (totalNum + pageSize - 1) / pageSize;
                        if (ObjectUtil.isNotEmpty(allPhoneContactList)) {
                            showLoadingDialog();
                            // With no contacts no request is sent and the list stays empty.
                            deafultRequest(page);
                        }
                        break;
                    // Reply to friendsValidation for the page in curList.
                    case IecimAckCmd.CMD_ADD_CONTACTS:
                        endSer = System.currentTimeMillis();
                        LogUtils.s("-------------上传联系人到服务器返回时间-----------------" + (endSer - startSer));
                        if (ObjectUtil.isNotEmpty(dataStr)) {
                            serverList = null;
                            String cusList = JsonTools.getString(dataStr, "oContacts", "");
                            // The contact array is read from the oContacts field of the reply's
                            // JSON data.
                            serverList = JsonTools.getListObject(cusList, PhoneContactsVo.class);
                            // 当前展示出来的联系人
                            assemblyList(serverList);
                        }
                        break;
                    // 返回加好友
                    case IecimAckCmd.CMD_ADD_FRIENDS_ACK:
                        if (ObjectUtil.isNotEmpty(revData)) {
                            // ret 0 means the request was accepted; the returned invitation is
                            // stored locally with action 3 and the local time as its creation
                            // date.
                            if (revData.getRet() == 0) {
                                Tools.openToastShort(MobileContactsActivity.this, "申请发送成功，等待对方审核");
                                if (ObjectUtil.isNotEmpty(revData.getData())) {
                                    FriendInvoteVo friendInvoteVo = JsonTools.getObject(revData
                                            .getData(), FriendInvoteVo.class);
                                    if (ObjectUtil.isNotEmpty(friendInvoteVo)) {
                                        // 以当前时间戳作为创建时间
                                        friendInvoteVo.setCreateDate(System.currentTimeMillis());
                                        friendInvoteVo.setAction(3);
                                        DbIMUtils.saveOrUpdate(friendInvoteVo);
                                    }
                                }
                            } else {
                                Tools.openToastLong(MobileContactsActivity.this, "申请失败");
                            }
                        }
                        break;
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });
    }

    /**
     * Copies flag, nickname, user id and real name from the server list onto the page entries by
     * index, so the reply must hold at least as many entries as curList, in the order the numbers
     * were sent. Because curList is a view of allPhoneContactList, saving the whole merged list
     * afterwards also stores the updated page.
     */
    protected void assemblyList(List<PhoneContactsVo> curServerList) {
        long start = System.currentTimeMillis();
        for (int i = 0; i < curList.size(); i++) {
            PhoneContactsVo pcv = curList.get(i);
            PhoneContactsVo pcv2 = curServerList.get(i);
            pcv.setFlag(pcv2.getFlag());
            pcv.setNickname(pcv2.getNickname());
            pcv.setUserid(pcv2.getUserid());
            pcv.setTruename(pcv2.getTruename());
        }
        list.showListViewNew(mCurRefresh, adapter, mList, curList, totalNum);
        DbIMUtils.saveOrUpdateAll(allPhoneContactList);
        // On the last page the bottom loader is switched off so no further request is offered.
        if (page == totalPage) {
            list.setOnBottomStyle(false);
            list.setAutoLoadOnBottom(false);
        }
        long end = System.currentTimeMillis();
        LogUtils.s("----------assemblyList------------------>" + (end - start));
    }

    /**
     * Example with 45 contacts and pageSize 20: page 3 gives startIndex 40 and toIndex 60, clamped
     * to 45, so five numbers are sent. curpage must lie between 1 and totalPage or subList throws.
     */
    protected void deafultRequest(int curpage) {
        int startIndex = (curpage - 1) * pageSize;
        int toIndex = curpage * pageSize;
        if (toIndex > totalNum) {
            toIndex = totalNum;
        }
        curList = null;
        // 要查询好友关系的分页集合
        curList = allPhoneContactList.subList(startIndex, toIndex);
        int friendcount = curList.size();
        String[] friendNumber = new String[friendcount];
        for (int i = 0; i < friendcount; i++) {
            // Numbers are sent in curList order, which assemblyList relies on when pairing the
            // reply back to entries.
            friendNumber[i] = curList.get(i).getMobile();
        }
        startSer = System.currentTimeMillis();
        // Without a logged-in user no page is requested, so the list is not refreshed and the
        // loading dialog is closed here.
        if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
            closeLoadingDialog();
            Tools.openToastLong(this, getResources().getString(R.string.user_error));
        } else {
            // The reply arrives asynchronously as CMD_ADD_CONTACTS.
            mIecIm.friendsValidation(App.getLoginUser().getUserId(), friendcount, friendNumber);
        }
    }

    private void initView() {
        // Pull-down refresh is off; only bottom loading is used for paging.
        list.setDropDownStyle(false);
        list.setOnBottomStyle(true);
        list.setAutoLoadOnBottom(true);
        // 列表数据adapter
        adapter = new AddFriendAdapter(this);
        adapter.setOnButtonClick(this);
        // 绑定im
        mIecIm = IecimManager.getInstance();
        mIecIm.registerHandler(handler, getClass());
    }

    @Override
    public void bindEvent() {
        edtPageSearch.addTextChangedListener(mTextWatcher);
        list.setOnBottomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // page is incremented before the check, so a request is made only while the new
                // page is within totalPage.
                page++;
                if (totalPage >= page) {
                    // Refresh mode "2" is used for appended pages, "3" for a fresh first page.
                    mCurRefresh = "2";
                    deafultRequest(page);
                }
            }
        });
    }

    /**
     * 后台读取通讯录和数据库中的联系人
     */
    @Override
    public void run() {
        // Phonebook is read first; both lists must be complete before message 0 triggers the merge
        // on the UI thread.
        getBookContact();
        getDbContect();
        handler.sendEmptyMessage(0);
    }

    /**
     * 合并两种数据
     */
    protected void mergeContact() {
        // Walks stored contacts backwards so removing one does not shift the indexes still to
        // visit. A stored contact whose number is still in the phonebook is kept (with the server
        // data saved earlier) and its phonebook twin is dropped; one no longer in the phonebook is
        // deleted from the database. Example: stored {A, B}, phonebook {B, C} gives
        // allPhoneContactList [B (stored), C (new)], and A is deleted.
        long start = System.currentTimeMillis();
        if (ObjectUtil.isNotEmpty(dbPhoneContactList)) {
            for (int i = dbPhoneContactList.size() - 1; i >= 0; i--) {
                boolean ishad = false;
                for (int j = bookPhoneContactList.size() - 1; j >= 0; j--) {
                    if (dbPhoneContactList.get(i).getMobile().equals(bookPhoneContactList.get(j).getMobile())) {
                        // Only the first matching phonebook entry is removed; getBookContact
                        // already keeps phone numbers unique.
                        bookPhoneContactList.remove(j);
                        ishad = true;
                        break;
                    }
                }
                if (!ishad) {
                    DbIMUtils.delete(dbPhoneContactList.get(i));
                    dbPhoneContactList.remove(i);
                }
            }
            // Stored contacts come first, then numbers seen for the first time.
            allPhoneContactList.addAll(dbPhoneContactList);
            allPhoneContactList.addAll(bookPhoneContactList);
        } else {
            allPhoneContactList.addAll(bookPhoneContactList);
        }
        long end = System.currentTimeMillis();
        LogUtils.s("----------mergeContact------------------>" + (end - start));
    }

    private void getDbContect() {
        long start = System.currentTimeMillis();
        dbPhoneContactList = DbIMUtils.findAll(Selector.from(PhoneContactsVo.class));
        long end = System.currentTimeMillis();
        LogUtils.s("----------getDbContect------------------>" + (end - start));
    }

    private void getBookContact() {
        long start = System.currentTimeMillis();
        // 得到ContentResolver对象
        ContentResolver resolver = getContentResolver();
        // 取得电话本的光标
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, "sort_key");
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                // 取得电话号码(可能存在多个号码)
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                if (TextUtils.isEmpty(phoneNumber))
                    continue;
                // 取得联系人名字
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                // Numbers are deduplicated by exact string match, so the same number written with
                // different spacing or prefix is kept twice; each check scans the whole list.
                if (bookPhoneContactList.size() > 0) {
                    boolean ishad = false;
                    for (int i = 0; i < bookPhoneContactList.size(); i++) {
                        if (phoneNumber.equals(bookPhoneContactList.get(i).getMobile())) {
                            ishad = true;
                            break;
                        }
                    }
                    if (!ishad) {
                        PhoneContactsVo vo = new PhoneContactsVo();
                        vo.setContactName(contactName);
                        vo.setMobile(phoneNumber);
                        vo.setIshad(false);
                        // New entries start with flag 3 and ishad false until a server reply
                        // overwrites the flag.
                        vo.setFlag(3);
                        bookPhoneContactList.add(vo);
                    }
                } else {
                    PhoneContactsVo vo = new PhoneContactsVo();
                    vo.setContactName(contactName);
                    vo.setMobile(phoneNumber);
                    vo.setIshad(false);
                    vo.setFlag(3);
                    bookPhoneContactList.add(vo);
                }
            }
            phoneCursor.close();
        }
        // 通讯录为空时从SIM卡读取
        if (!ObjectUtil.isNotEmpty(bookPhoneContactList)) {
            ContentResolver resolverS = getContentResolver();
            Uri uri = Uri.parse("content://icc/adn");
            Cursor phoneCursorS = resolverS.query(uri, PHONES_PROJECTION, null, null, null);
            if (phoneCursorS != null) {
                while (phoneCursorS.moveToNext()) {
                    // 部分手机 columnIndex 为 -1;
                    int numberIndex = phoneCursorS.getColumnIndex("data1");
                    if (numberIndex == -1)
                        numberIndex = phoneCursorS.getColumnIndex("number");
                    String phoneNumber = phoneCursorS.getString(numberIndex);
                    if (!ObjectUtil.isNotEmpty(phoneNumber)) {
                        continue;
                    }
                    // 得到联系人名称
                    int nameIndex = phoneCursorS.getColumnIndex("display_name");
                    if (nameIndex == -1)
                        nameIndex = phoneCursorS.getColumnIndex("name");
                    String contactName = phoneCursorS.getString(nameIndex);
                    // Same deduplication and defaults as the phonebook loop above.
                    if (bookPhoneContactList.size() > 0) {
                        boolean ishad = false;
                        for (int i = 0; i < bookPhoneContactList.size(); i++) {
                            if (phoneNumber.equals(bookPhoneContactList.get(i).getMobile())) {
                                ishad = true;
                                break;
                            }
                        }
                        if (!ishad) {
                            PhoneContactsVo vo = new PhoneContactsVo();
                            vo.setContactName(contactName);
                            vo.setMobile(phoneNumber);
                            vo.setIshad(false);
                            vo.setFlag(3);
                            bookPhoneContactList.add(vo);
                        }
                    } else {
                        PhoneContactsVo vo = new PhoneContactsVo();
                        vo.setContactName(contactName);
                        vo.setMobile(phoneNumber);
                        vo.setIshad(false);
                        vo.setFlag(3);
                        bookPhoneContactList.add(vo);
                    }
                }
                phoneCursorS.close();
            }
        }
        long end = System.currentTimeMillis();
        LogUtils.s("----------getBookContact------------------>" + (end - start));
    }

    /**
     * Filters the merged list on each edit; clearing the field restores the first page.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void afterTextChanged(Editable s) {
            // A local list, so a page reply still pending is paired with the page it asked about.
            List<PhoneContactsVo> searchList = new ArrayList<PhoneContactsVo>();
            String str = s.toString().trim();
            if (str.length() > 0) {
                PhoneContactsVo vo = null;
                for (int i = 0; i < allPhoneContactList.size(); i++) {
                    vo = allPhoneContactList.get(i);
                    // Case-sensitive substring match on either the name or the number, over all
                    // merged contacts rather than only loaded pages.
                    if (vo.getContactName().contains(str) || vo.getMobile().contains(str)) {
                        searchList.add(vo);
                    }
                }
                // Results go straight into the adapter; page is not changed, so bottom loading
                // continues from the last requested page.
                adapter.setList(searchList);
            } else if (str.length() == 0) {
                searchList = null;
                // Example: 45 contacts show entries 0 to 19; page returns to 1 and mode "3" so the
                // next bottom load asks for page 2.
                if (allPhoneContactList.size() > pageSize) {
                    searchList = allPhoneContactList.subList(0, pageSize);
                } else {
                    // With 20 or fewer contacts, searchList is the merged list itself.
                    searchList = allPhoneContactList;
                }
                page = 1;
                mCurRefresh = "3";
                // totalNum stays the full merged count, not the number shown.
                list.showListViewNew(mCurRefresh, adapter, mList, searchList, totalNum);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 点击加好友
            case R.id.txt_add:
                // For the add button the tag holds the target user id as an Integer.
                final int friendId = (Integer) v.getTag();
                AlertUtils.showDialog(v.getContext(), null, "您需要发送验证申请,等待对方通过:", "发送", false, true);
                AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {
                    @Override
                    public void onPositiveClick(String edit) {
                        // The text typed in the dialog is sent as the verification message; the
                        // result arrives as CMD_ADD_FRIENDS_ACK.
                        mIecIm.friendsManageReq(App.getLoginUser().getUserId(), friendId, 0, 0, 0, edit);
                    }
                });
                break;
            // 点击邀请
            case R.id.txt_invitation:
                // For the invite button the tag holds the contact's phone number.
                String tag = (String) v.getTag();
                if (ObjectUtil.isNotEmpty(tag)) {
                    Uri smsToUri = Uri.parse("smsto:" + tag);
                    // ACTION_SENDTO with an smsto URI opens the SMS app addressed to that number,
                    // and sms_body prefills the invitation text.
                    Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                    String smsContent = getSmsContent(IConstant.MAIN_APP_PACKAGE);
                    mIntent.putExtra("sms_body", smsContent);
                    startActivity(mIntent);
                }
                break;
        }
    }

    /**
     * Picks the app name for the invitation by package; the logged-in user's name is inserted as
     * the referral code. An unrecognised or empty package yields an empty message.
     */
    private String getSmsContent(String packageName) {
        String desc = "";
        if (ObjectUtil.isNotEmpty(packageName)) {
            if (packageName.equals("com.gardarel.vip.agency")) {
                desc = String.format("请下载%s，注册时输入推荐码：%s,立即成为%s会员。好房、好邻、好收益，邀请朋友齐开心！下载地址：%s",
                        "安家房", App.getLoginUser().getUserName(), "安家房",
                        IConstant.MAIN_APP_DOWNLOAD_URL);
            } else if (packageName.equals("com.gardarel.agency")) {
                desc = String.format("请下载%s，注册时输入推荐码：%s,立即成为%s会员。好房、好邻、好收益，邀请朋友齐开心！下载地址：%s",
                        "安家客", App.getLoginUser().getUserName(), "安家客",
                        IConstant.MAIN_APP_DOWNLOAD_URL);
            } else if (packageName.equals("com.gardarel.homeji")) {
                desc = String.format("请下载%s，注册时输入推荐码：%s,立即成为%s会员。好房、好邻、好收益，邀请朋友齐开心！下载地址：%s",
                        "安家", App.getLoginUser().getUserName(), "安家",
                        IConstant.MAIN_APP_DOWNLOAD_URL);
            }
        }
        return desc;
    }
}
