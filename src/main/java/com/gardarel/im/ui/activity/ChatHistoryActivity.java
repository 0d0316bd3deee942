/*
 * Shows a friend's chat history ten messages per page, with each page requested from the messaging
 * manager and then cached. getCurPageHistory queues each requested page number in reqPages before
 * sending. Each CMD_SEARCH_MSG_ACK reply on the registered handler is matched to the oldest queued
 * page, since replies are taken to arrive in request order. A reply is formatted, reversed, cached
 * in map and shown only if its page is still cur, and a short page lowers total. Up and Down read
 * the page number back from txtNumCur, change cur, and reuse the cached page or request it.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 聊天记录界面
 */
@ContentView(R.layout.chat_history_layout)
public class ChatHistoryActivity extends BaseActivity {
    /**
     * Page size sent with every request; a reply holding fewer messages than this marks the last
     * page.
     */
    private static final int PAGE_NUM = 10;
    @ViewInject(R.id.txtNumCur)
    private TextView txtNumCur;
    @ViewInject(R.id.txtNumTotal)
    private TextView txtNumTotal;
    @ViewInject(R.id.edtPageSearch)
    private EditText edtPageSearch;
    @ViewInject(R.id.lsvChatHistory)
    private ListView lsvChatHistory;
    private ChatHistoryAdapter adapterHistory;
    @ViewInject(R.id.radioUp)
    private RadioButton radioUp;
    @ViewInject(R.id.radioDown)
    private RadioButton radioDown;
    private Iecim mIecIm;
    private int friendId;
    /**
     * Page numbers start at 1, and requests send cur - 1, so page 1 goes out as index 0.
     */
    private int cur = 1;//当前页
    /**
     * Upper bound used until a short or empty page arrives and sets it to that page's number.
     */
    private int total = 100;//总页数
    /**
     * While this is false, replies are dropped after their page is dequeued, so that page stays
     * uncached and is requested again when it is next shown.
     */
    private boolean isCur = true;//当前界面true;否则false;
    /**
     * Answered pages keyed by page number; an empty list is stored, but getCurPageHistory treats
     * it as missing and asks again.
     */
    private Map<Integer, List<MessageVo>> map = new HashMap<Integer, List<MessageVo>>();
    /**
     * 已请求、还没有应答的页，按请求顺序
     */
    private LinkedList<Integer> reqPages = new LinkedList<Integer>();
    /**
     * Taken from the intent and passed on to the adapter, to every request and to the search
     * screen.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomerTitle(true, false, "聊天记录", null, 0);
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtil.isNotEmpty(bundle)) {
            friendId = bundle.getInt("friendId");
            type = bundle.getInt("type");
        }
        // The handler must exist before initView registers it with the manager.
        initHandler();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        isCur = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isCur = false;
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
                        // 应答按请求的顺序到达：取出它所答的页
                        Integer page = reqPages.poll();
                        // Polling before the checks keeps the queue aligned with later replies
                        // even when this reply is ignored.
                        if (page == null || !ObjectUtil.isNotEmpty(receiveData.getData()) || !isCur)
                            break;
                        String cusList = JsonTools.getString(receiveData.getData(), "msg", "");
                        List<MessageVo> list = new ArrayList<MessageVo>();
                        list = JsonTools.getListObject(cusList, MessageVo.class);
                        if (list != null) {
                            for (MessageVo messageVo : list) {
                                ChatMsgUtil.formatMsgData(messageVo);
                                LogUtils.s("messageVo--dataType--------->" +messageVo.getData_type());
                            }
                            // Reversed before caching and display, so the adapter gets the
                            // messages in the opposite order from the reply.
                            Collections.reverse(list);
                            // Cached under the page it answers, and shown only if that page is
                            // still the current one; an empty page is shown empty.
                            if (page == cur) {
                                adapterHistory.setList(list);
                            }
                            map.put(page, list);
                            // For example, 7 messages on page 3 makes total 3, so Down stops
                            // there; an empty page 3 makes it 3 too, and a full page leaves total
                            // unchanged.
                            if (list.size() < PAGE_NUM) {
                                total = page;
                                showTextView(txtNumTotal, total);
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }


    private void initView() {
        mIecIm = IecimManager.getInstance();
        // Registered under this class so that CMD_SEARCH_MSG_ACK replies reach the handler built
        // in initHandler.
        mIecIm.registerHandler(handler, getClass());
        edtPageSearch.setHint("搜索");
        // Not focusable, so a tap runs the click handler and opens the search screen instead of
        // the keyboard.
        edtPageSearch.setFocusable(false);
        adapterHistory = new ChatHistoryAdapter(this, type);
        lsvChatHistory.setAdapter(adapterHistory);

        // Shows the starting bound of 100 until a short or empty page lowers it.
        showTextView(txtNumTotal, total);
        getCurPageHistory();
    }

    @Override
    public void bindEvent() {

    }

    @OnClick({R.id.edtPageSearch, R.id.radioUp, R.id.radioDown})
    public void bindEvent(View view) {
        switch (view.getId()) {
            case R.id.edtPageSearch:
                bundle = new Bundle();
                bundle.putInt("friendId", friendId);
                bundle.putInt("type", type);
                Tools.changeActivity(this, ChatHistorySearchActivity.class, bundle);
                break;
            case R.id.radioUp:
                // The page number is read back from the label, which showTextView keeps in step
                // with cur.
                cur = Integer.parseInt(txtNumCur.getText().toString());
                if (cur == 1) {
                    Tools.openToastLong(this, "当前已经是第一页");
                    return;
                }
                showTextView(txtNumCur, --cur);
                getCurPageHistory();
                break;
            case R.id.radioDown:
                cur = Integer.parseInt(txtNumCur.getText().toString());
                // Down acts only once page 1 is cached with at least one message, so it does
                // nothing while history is empty or page 1 has not arrived.
                List<MessageVo> list = map.get(1);
                if (ObjectUtil.isNotEmpty(list)) {
                    // For example, after a short page 3 sets total to 3, Down on page 3 only shows
                    // a toast; while total is still 100, Down can reach a page past the end, whose
                    // empty reply then sets total to that page.
                    if (cur == total) {
                        Tools.openToastLong(this, "当前已经是最后一页");
                        return;
                    }
                    showTextView(txtNumCur, ++cur);
                    getCurPageHistory();
                }
                break;
        }
    }

    /**
     * 获取分页历史记录
     */
    private void getCurPageHistory() {
        // A non-empty cached page is shown directly; otherwise the page is queued in reqPages
        // before the request, so that its reply can be matched.
        List<MessageVo> listNow = map.get(cur);
        if (ObjectUtil.isNotEmpty(map.get(cur))) {
            adapterHistory.setList(listNow);
        } else {
            // Without a logged-in user no request is sent and nothing is queued.
            if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
                Tools.openToastLong(this, getResources().getString(R.string.user_error));
                return;
            }
            reqPages.add(cur);
            mIecIm.getChatHistoryReq(App.getLoginUser().getUserId(), friendId, type, cur - 1, PAGE_NUM, "");
        }
    }

    /**
     * Writes the number as text; Up and Down parse it back with Integer.parseInt.
     */
    private void showTextView(TextView txt, int num) {
        txt.setText("" + num);
    }

}
