/*
 * Searches one friend's chat history for a text of at most nine characters, with spaces removed,
 * by sending a single request for the first ten matches. Each CMD_SEARCH_MSG_ACK reply on the
 * handler registered in initView is formatted and handed to the adapter together with the search
 * text. An empty result replaces the list and shows a toast. searchName is set on each click and
 * read when a reply is shown, so results are always paired with the latest search text.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.ChatHistoryAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录 搜索界面
 */
@ContentView(R.layout.my_co_search_layout)
public class ChatHistorySearchActivity extends BaseActivity {
    /**
     * Only one page of this size is requested; this screen has no paging.
     */
    private static final int PAGE_NUM = 10;
    @ViewInject(R.id.linearbottom)
    private LinearLayout linearbottom;
    @ViewInject(R.id.edtSearch)
    private EditText edtSearch;
    @ViewInject(R.id.imgbtnSearch)
    private ImageButton imgbtnSearch;
    @ViewInject(R.id.txtSearchCancel)
    private TextView txtSearchCancel;

    private ChatHistoryAdapter adapterHistory;
    @ViewInject(R.id.lsvCoSearch)
    private ListView lsvCoSearch;
    private Iecim mIecIm;
    private int friendId;
    private String searchName;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtil.isNotEmpty(bundle)) {
            friendId = bundle.getInt("friendId");
            type = bundle.getInt("type");
        }
        // The handler must exist before initView registers it with the manager.
        initHandler();
        initView();
        // This no-argument bindEvent is empty; clicks reach bindEvent(View) through the OnClick
        // annotation.
        bindEvent();
    }

    /**
     * 初始化 handler
     */
    private void initHandler() {
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                ReceiveData receiveData = null;
                Bundle bundle = message.getData();
                if (ObjectUtil.isNotEmpty(bundle)) {
                    receiveData = (ReceiveData) bundle.getSerializable("receiveData");
                }
                switch (message.what) {
                    case IecimAckCmd.CMD_SEARCH_MSG_ACK:
                        // A reply without data is ignored, and the list keeps whatever it was
                        // showing.
                        if (!ObjectUtil.isNotEmpty(receiveData.getData()))
                            break;
                        String cusList = JsonTools.getString(receiveData.getData(), "msg", "");
                        List<MessageVo> list = new ArrayList<MessageVo>();
                        list = JsonTools.getListObject(cusList, MessageVo.class);
                        if (ObjectUtil.isNotEmpty(list)) {
                            if (ObjectUtil.isNotEmpty(list)) {
                                for (MessageVo msgItem : list) {
                                    ChatMsgUtil.formatMsgData(msgItem);
                                }
                                // The search text goes to the adapter along with the results.
                                adapterHistory.setList(list, searchName);
                            }
                        } else {
                            // The results of the previous search are cleared.
                            adapterHistory.setList(list, searchName);
                            Tools.openToastLong(ChatHistorySearchActivity.this, "没有搜索到记录");
                        }
                        break;
                }
                return false;
            }
        });
    }

    @OnClick({R.id.txtSearchCancel, R.id.imgbtnSearch})
    public void bindEvent(View view) {
        switch (view.getId()) {
            case R.id.txtSearchCancel:
                finish();
                break;
            case R.id.imgbtnSearch:
                // Every space is removed, so "a b c" becomes "abc", and both checks below apply to
                // the result.
                searchName = edtSearch.getText().toString().replace(" ", "");
                if (ObjectUtil.isNotEmpty(searchName)) {
                    // The limit counts characters after space removal, so "abcdefghij" (ten
                    // characters) is refused with a toast.
                    if (searchName.length() <= 9) {
                        if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
                            Tools.openToastLong(this, getResources().getString(R.string.user_error));
                            return;
                        }
                        // Requests page index 0 with page size ten; the search text is passed in
                        // the position where the history screen passes an empty string.
                        mIecIm.getChatHistoryReq(App.getLoginUser().getUserId(), friendId, type, 0, PAGE_NUM, searchName);
                    } else {
                        Tools.openToastLong(this, "搜索条件不能大于9个字符");
                    }
                } else {
                    Tools.openToastLong(this, "请输入搜索内容");
                }
                break;
        }

    }

    private void initView() {
        mIecIm = IecimManager.getInstance();
        // Registered under this class so that search replies reach this screen's handler.
        mIecIm.registerHandler(handler, getClass());
        edtSearch.setHint("搜索");
        // The adapter gets the type passed in by the history screen.
        adapterHistory = new ChatHistoryAdapter(this, type);
        lsvCoSearch.setAdapter(adapterHistory);
    }

    @Override
    public void bindEvent() {

    }

}
