/*
 * Shows a group chat screen for one cluster. It loads stored history page by page and shows
 * incoming cluster messages through a Handler registered with IecimManager. It also sends text,
 * voice, picked images, camera photos, files and videos. Every new message, in or out, goes
 * through refreshChatList, which appends to the shared mList, redraws the list and then either
 * saves the message or, for an outgoing attachment, uploads it first and sends the uploaded data
 * in the upload callback. The static clusterVo, set in onCreate from the intent extras, is read by
 * every handler and callback. bindEvent registers a home-key receiver that onDestroy unregisters.
 */
package com.gardarel.im.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.gardarel.im.R;
import com.gardarel.im.adapter.ChatListAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FileVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.MsgDataType;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DateUtil;
import com.gardarel.im.util.FileSizeUtil;
import com.gardarel.im.util.FileUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.CommomMsgSend;
import com.gardarel.im.widget.DropDownListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The layout comes from the xUtils ContentView annotation instead of a setContentView call, and
 * the ViewInject fields below refer to views in that layout.
 */
@ContentView(R.layout.single_chat_layout)
public class ClusterChatActivity extends BaseActivity {

    /**
     * Built in init with mode 1 and fed mList; every change to mList is followed by
     * notifyDataSetChanged on it.
     */
    private ChatListAdapter adapter;
    /**
     * Messages in display order: older pages are inserted at index 0 and new messages are appended
     * at the end, so the newest message is always at size() - 1.
     */
    private List<MessageVo> mList = new ArrayList<>();
    // 发送相同数据类型的请求码
    private static final int IMG_REQUEST = 1000;
    /**
     * These request codes pick the branch in onActivityResult; the settings screen uses its own
     * code, 4444.
     */
    private static final int FILE_REQUEST = 1001;
    private static final int VIDEO_REQUEST = 1002;
    private static final int TAKE_PHOTO_REQUEST = 1003;
    // 图片保存方面
    private final String TAKE_PHOTO_DIR = IConstant.DISKCACHE + "/image/";
    /**
     * Set to a new name just before the camera is launched and read back in onActivityResult to
     * find the photo; it stays empty until the first photo is taken.
     */
    private String TAKE_PHOTO_FILENAME = "";
    /**
     * Static, so it outlives this activity; onCreate overwrites it only when the intent has
     * extras, otherwise the value from an earlier instance stays.
     */
    public static ClusterVo clusterVo = null;
    private Iecim mIecIm;
    /**
     * Latest history entry for this cluster; its send date anchors every page query, and when it
     * is absent no history loads and pull-down does nothing.
     */
    private ChatHistoryVo recentChat;
    @ViewInject(R.id.lsvChat)
    private DropDownListView lsvChat;
    @ViewInject(R.id.comMsgSend)
    private CommomMsgSend commonMsgSend;

    /**
     * 1-based page of 10 messages; raised on each pull-down and lowered again when that page comes
     * back empty.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取传递过来的数据
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtil.isNotEmpty(bundle)) {
            clusterVo = (ClusterVo) bundle.getSerializable("clusterVo");
        }
        // Without a cluster nothing is loaded and the session is not marked read, but bindEvent
        // below still runs.
        if (ObjectUtil.isNotEmpty(clusterVo)) {// 群VO不能为空
            // 设置自定义标题
            setCustomerTitle(true, true, clusterVo.getClusterName(), null, R.drawable.icon_cluster_setting);
            // 初始化数据
            init();
            // Called after init, passing the same value 1 that is also given to
            // getRecentChatHisChat, the adapter and saveChatHis.
            ChatMsgUtil.updateSessionReadStatus(clusterVo.getClusterID(), 1);
        }
        // 事件绑定
        bindEvent();
    }

    private void init() {
        // 加载动画
        lsvChat.setDropDownStyle(true);
        // The mode 1 matches the value passed to the history lookups for this cluster.
        adapter = new ChatListAdapter(this, 1);
        lsvChat.setAdapter(adapter);
        // The history lookup takes the cluster id as a string.
        recentChat = ChatMsgUtil.getRecentChatHisChat(1, "" + clusterVo.getClusterID());
        if (ObjectUtil.isNotEmpty(recentChat)) {
            // Loads page 1, ten messages, bounded by the latest entry's send date; pull-down later
            // requests pages 2, 3 and so on with the same anchor.
            List<MessageVo> list = ChatMsgUtil.findClusterChatList(clusterVo.getClusterID(), recentChat.getSendDate(), page, 10);
            if (ObjectUtil.isNotEmpty(list)) {
                // Inserting at 0 puts older messages ahead of anything already in the list.
                mList.addAll(0, list);
            }
        }
        adapter.setList(mList);
        if (ObjectUtil.isNotEmpty(mList)) {
            // Scrolls to the newest message; skipped when the list is empty, where the index would
            // be -1.
            lsvChat.setSelection(mList.size() - 1);
        }
        // 聊天消息回调
        mIecIm = IecimManager.getInstance();
        // Assigns the handler field inherited from BaseActivity, and the IM manager delivers ack
        // messages to it.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Any exception from parsing, storage or download is printed and swallowed, so one
                // bad payload leaves the screen running.
                try {
                    Bundle bundle = msg.getData();
                    switch (msg.what) {
                        // Online and offline cluster acks are treated the same way.
                        case IecimAckCmd.CMD_CLUSTER_ONLINE_ACK:
                        case IecimAckCmd.CMD_CLUSTER_OFFILE_ACK:
                            // Messages for a blocked cluster are dropped here without being shown
                            // or saved.
                            if (!ChatMsgUtil.isClusterBlock(clusterVo.getClusterID())) {
                                if (ObjectUtil.isNotEmpty(bundle)) {
                                    // 获取数据
                                    ReceiveData data = (ReceiveData) bundle.getSerializable("receiveData");
                                    if (ObjectUtil.isNotEmpty(data)) {
                                        // The payload is JSON; if it does not parse into a
                                        // MessageVo, the break leaves the switch and nothing is
                                        // saved.
                                        MessageVo msgVo = JsonTools.getObject(data.getData(), MessageVo.class);
                                        if (ObjectUtil.isNotEmpty(msgVo)) {
                                            // Marked as incoming, so refreshChatList saves it
                                            // directly and does not upload anything.
                                            msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_IN);
                                            // 格式化数据
                                            ChatMsgUtil.formatMsgData(msgVo);
                                        } else {
                                            break;
                                        }
                                        // 别的群的消息不在本群显示，只按未读保存
                                        if (msgVo.getCluster_id() != clusterVo.getClusterID()) {
                                            // Passes the raw ReceiveData with false, unlike the
                                            // MessageVo overload used for this cluster's own
                                            // messages.
                                            ChatMsgUtil.saveChatHis(data, false);
                                        } else if (msgVo.getData_type() == MsgDataType.IM_MSG_AUDIO) { // 语音类型，先下载再刷新
                                            // The message is added to the list only in the
                                            // download callback, so a failed download never shows
                                            // it.
                                            ChatMsgUtil.downLoad(msgVo, 1, true, new ChatMsgUtil.OnDownLoadSuccess() {

                                                @Override
                                                public void downLoadSuccess(MessageVo msgVo) {
                                                    refreshChatList(msgVo);
                                                }

                                            });
                                        } else { // 普通消息
                                            refreshChatList(msgVo);
                                        }
                                    }
                                }
                            }
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false means the Handler's own handleMessage also runs after this
                // callback.
                return false;
            }
        });
        // Registered together with this class; the manager dispatches the cluster acks handled
        // above to it.
        mIecIm.registerHandler(handler, getClass());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // imgBack is inherited and may be absent; the listener is set again on every focus change
        // and hides the keyboard before finishing.
        if (ObjectUtil.isNotEmpty(imgBack)) {
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 隐藏键盘
                    commonMsgSend.hideKeyBoard(ClusterChatActivity.this);
                    // 结束当前Activity
                    finish();
                }
            });
        }
    }

    /**
     * 刷新列表->该方法只作为本地聊天数据刷新
     *
     * @param msg 新的持有的数据
     */
    private void refreshChatList(MessageVo msg) {
        if (ObjectUtil.isNotEmpty(msg)) {
            mList.add(msg);
        }
        // Redraws and scrolls to the newest item before any upload starts, so the message shows at
        // once with its local path.
        adapter.notifyDataSetChanged();
        lsvChat.setSelection(mList.size() - 1);
        int msgType = msg.getMsg_type();
        // 附件类型
        int dataType = msg.getData_type();
        // Outgoing non-text messages are uploaded first and sent only in the callback; text and
        // incoming messages are just saved, and outgoing text is sent by its caller right after
        // this returns.
        if (dataType != MsgDataType.IM_MSG_TEXT && msgType == ChatListAdapter.MSG_TYPE_OUT) {
            ChatMsgUtil.uploadFile(msg, new ChatMsgUtil.OnUpLoadSuccess() {
                @Override
                public void upLoadSuccess(MessageVo msgVo) {
                    // 上传成功后，把包含服务器地址的附件地址作为消息发送
                    mIecIm.sendClusterMsg(App.getLoginUser().getUserId(), clusterVo.getClusterID(), App.getLoginUser().getNickName(),
                            msgVo.getMsg_data());
                    // 格式化对象
                    ChatMsgUtil.formatMsgData(msgVo);
                    // 保存数据
                    ChatMsgUtil.saveChatHis(msgVo, 1, true);
                }

            });
        } else { // 普通消息
            // 保存数据
            ChatMsgUtil.saveChatHis(msg, 1, true);
        }
    }

    /**
     * Created and registered in bindEvent and unregistered in onDestroy.
     */
    HomeKeyEventBroadCastReceiver receiverHome;

    @Override
    public void bindEvent() {
        receiverHome = new HomeKeyEventBroadCastReceiver();
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS with a reason extra when the home key is
        // pressed, which the receiver reads.
        registerReceiver(receiverHome, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // 右边点击事件
        setOnRightBtnClick(new BaseActivity.RightBtnOnClick() {
            @Override
            public void onRightClick() {
                // 进入群设置
                bundle = new Bundle();
                // The cluster id goes under the key "fimaryId" as written.
                bundle.putSerializable("fimaryId", clusterVo.getClusterID());
                LogUtils.s("clusterVo.getClusterID--------------------->" + clusterVo.getClusterID() + ", name--->" + clusterVo.getClusterName());
                // Request code 4444 sends the result to the branch in onActivityResult that closes
                // this screen.
                Tools.changeActivityForResult(ClusterChatActivity.this, ClusterSettingActivity.class, bundle, 4444);
            }
        });
        // 下拉刷新事件
        lsvChat.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
            @Override
            public void onDropDown() {
                // Example: page 1 shows ten messages; a pull asks for page 2 and prepends the next
                // ten older ones, and if page 2 is empty, page goes back to 1 so the next pull
                // asks for page 2 again.
                if (ObjectUtil.isNotEmpty(recentChat)) {
                    page += 1;
                    List<MessageVo> list = ChatMsgUtil.findClusterChatList(clusterVo.getClusterID(), recentChat.getSendDate(), page, 10);
                    if (ObjectUtil.isNotEmpty(list)) {
                        mList.addAll(0, list);
                        adapter.notifyDataSetChanged();
                    } else {
                        page -= 1;
                    }
                    // The drop-down is always completed, with or without new data, so the header
                    // does not stay in loading state.
                    lsvChat.onDropDownComplete();
                    // Position 1 keeps the view near the top where the older messages were
                    // inserted, not at the newest one.
                    lsvChat.setSelection(1);
                } else {
                    lsvChat.onDropDownComplete();
                }
            }
        });
        // 发送语音事件
        commonMsgSend.setOnSendVoiceClick(new CommomMsgSend.OnSendVoiceClick() {
            @Override
            public void sendVoiceClick(String voicePath, int recordTime) {
                // An empty path means no recording came back, and nothing is sent.
                if (ObjectUtil.isNotEmpty(voicePath)) {
                    MessageVo message = new MessageVo();
                    message.setFrom_id(App.getLoginUser().getUserId());
                    message.setTo_id(clusterVo.getClusterID());
                    message.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
                    message.setData_type(MsgDataType.IM_MSG_AUDIO);
                    message.setAttaLocUrl(voicePath);
                    // 设置录音时长
                    message.setDuration(recordTime);
                    // 录音大小
                    message.setSize(FileSizeUtil.getFileSizeLong(voicePath));
                    // 录音名字
                    String fileName = voicePath.substring(voicePath.lastIndexOf("/") + 1);
                    message.setName(fileName);
                    message.setSend_time(new Date().getTime());
                    message.setFrom_nickname(App.getLoginUser().getNickName());
                    // 刷新列表
                    refreshChatList(message);
                }
            }
        });
        // 点击发送按钮事件
        commonMsgSend.setOnSendMsgClick(new CommomMsgSend.OnSendMsgClick() {
            @Override
            public void sendMsgClick(String msg) {
                if (ObjectUtil.isNotEmpty(msg)) {
                    // Only input that is all blanks with no line break is rejected; "\n" trims to
                    // empty but contains a newline, so it is sent.
                    if (msg.trim().isEmpty() && msg.indexOf("\n") == -1) {
                        Tools.openToastLong(ClusterChatActivity.this, "输入的内容不能为空!");
                    } else {
                        MessageVo message = new MessageVo();
                        message.setFrom_id(App.getLoginUser().getUserId());
                        message.setTo_id(clusterVo.getClusterID());
                        message.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
                        message.setData_type(MsgDataType.IM_MSG_TEXT);
                        message.setMsg_data(msg);
                        message.setSend_time(new Date().getTime());
                        message.setFrom_nickname(App.getLoginUser().getNickName());
                        // Shown and saved locally first, then sent straight to the cluster as text
                        // with no upload step.
                        refreshChatList(message);
                        mIecIm.sendClusterMsg(App.getLoginUser().getUserId(), clusterVo.getClusterID(), App.getLoginUser().getNickName(), msg);
                    }
                }
            }
        });
        // 选择图片按钮事件
        commonMsgSend.setOnAddImgClick(new CommomMsgSend.OnAddImgClick() {
            @Override
            public void addImgClick() {
                Tools.changeActivityForResult(ClusterChatActivity.this, SelectdImageActivity.class, null, IMG_REQUEST);
            }
        });
        // 拍照上传图片按钮事件
        commonMsgSend.setOnTakePhotoClick(new CommomMsgSend.OnTakePhotoClick() {
            @Override
            public void takePhotoClick() {
                // A fresh file name from DateUtil.get14sDateStr plus ".jpg" for each photo;
                // onActivityResult rebuilds the path from this field.
                TAKE_PHOTO_FILENAME = DateUtil.get14sDateStr(new Date()) + ".jpg";
                // 照相intent
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 为了重新选择图片时不出现曾经选择图片，每次选择之前都创建这样一个新图片用于保存
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TAKE_PHOTO_DIR, TAKE_PHOTO_FILENAME)));
                startActivityForResult(intentCamera, TAKE_PHOTO_REQUEST);
            }
        });
        // 选择文件按钮事件
        commonMsgSend.setOnAddFileClick(new CommomMsgSend.OnAddFileClick() {
            @Override
            public void addFileClick() {
                Tools.changeActivityForResult(ClusterChatActivity.this, SelectdFileActivity.class, null, FILE_REQUEST);
            }
        });
        // 选择视频按钮事件
        commonMsgSend.setOnAddVideoClick(new CommomMsgSend.OnAddVideoClick() {
            @Override
            public void addVideoClick() {
                Tools.changeActivityForResult(ClusterChatActivity.this, SelectdVideoActivity.class, null, VIDEO_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen is treated as closing the chat when either code is 4444; 4444 is
        // passed on to this screen's caller before finishing.
        if (4444 == requestCode || 4444 == resultCode) {
            // 设置返回值码
            setResult(4444);
            // 结束当前Activity
            this.finish();
        } else {
            // Cancelled or failed picks are ignored here.
            if (resultCode == RESULT_OK) {
                // Closes the attachment menu before the picked item is sent.
                commonMsgSend.goneSendMenu();
                // 获取选择data
                Bundle bundle = null;
                if (ObjectUtil.isNotEmpty(data)) {
                    bundle = data.getExtras();
                }
                switch (requestCode) {
                    case IMG_REQUEST:
                        if (ObjectUtil.isNotEmpty(bundle)) {
                            String imgPath = bundle.getString("imagePath");
                            long imgLength = FileSizeUtil.getFileSizeLong(imgPath);
                            // Nothing is sent for a missing path; for a file over 8MB
                            // isOverMaxUploadLength shows the toast and returns true.
                            if (ObjectUtil.isNotEmpty(imgPath) && !isOverMaxUploadLength(MsgDataType.IM_MSG_IMAGE, imgLength)) {
                                MessageVo msgVo = new MessageVo();
                                msgVo.setFrom_id(App.getLoginUser().getUserId());
                                msgVo.setTo_id(clusterVo.getClusterID());
                                msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
                                msgVo.setData_type(MsgDataType.IM_MSG_IMAGE);
                                msgVo.setAttaLocUrl(imgPath);
                                msgVo.setName(FileUtils.getFileName(imgPath));
                                msgVo.setSize(FileSizeUtil.getFileSizeLong(imgPath));
                                msgVo.setSend_time(new Date().getTime());
                                msgVo.setFrom_nickname(App.getLoginUser().getNickName());
                                refreshChatList(msgVo);
                            }
                        }
                        break;
                    case FILE_REQUEST:
                        // The file picker returns a serialized ArrayList of FileVo under
                        // "fileList".
                        ArrayList<FileVo> list = null;
                        if (ObjectUtil.isNotEmpty(bundle)) {
                            list = (ArrayList<FileVo>) bundle.getSerializable("fileList");
                        }
                        if (ObjectUtil.isNotEmpty(list)) {
                            int size = list.size();
                            for (int i = 0; i < size; i++) {
                                FileVo fileVo = list.get(i);
                                long fileLength = fileVo.getSize();
                                // The loop stops at the first file over the limit. Example: sizes
                                // 1MB, 9MB and 2MB send the first file, show one toast and skip
                                // the rest.
                                if (isOverMaxUploadLength(MsgDataType.IM_MSG_FILE, fileLength)) {
                                    break;
                                }
                                MessageVo msgVo = new MessageVo();
                                msgVo.setFrom_id(App.getLoginUser().getUserId());
                                msgVo.setTo_id(clusterVo.getClusterID());
                                msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
                                msgVo.setData_type(MsgDataType.IM_MSG_FILE);
                                // The picker path is URL-decoded before use as the local
                                // attachment path.
                                msgVo.setAttaLocUrl(Uri.decode(fileVo.getPath()));
                                msgVo.setName(fileVo.getName());
                                msgVo.setSize(fileVo.getSize());
                                msgVo.setSend_time(new Date().getTime());
                                msgVo.setFrom_nickname(App.getLoginUser().getNickName());
                                refreshChatList(msgVo);
                            }
                        }
                        break;
                    case VIDEO_REQUEST:
                        if (ObjectUtil.isNotEmpty(bundle)) {
                            // The video path is decoded before its size is read, so size and path
                            // refer to the same file.
                            String videoPath = Uri.decode(bundle.getString("videoPath"));
                            long voideoLength = FileSizeUtil.getFileSizeLong(videoPath);
                            if (ObjectUtil.isNotEmpty(videoPath) && !isOverMaxUploadLength(MsgDataType.IM_MSG_VIDEO, voideoLength)) {
                                MessageVo msgVo = new MessageVo();
                                msgVo.setFrom_id(App.getLoginUser().getUserId());
                                msgVo.setTo_id(clusterVo.getClusterID());
                                msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
                                msgVo.setData_type(MsgDataType.IM_MSG_VIDEO);
                                msgVo.setAttaLocUrl(videoPath);
                                msgVo.setName(FileUtils.getFileName(videoPath));
                                msgVo.setSize(FileSizeUtil.getFileSizeLong(videoPath));
                                msgVo.setSend_time(new Date().getTime());
                                msgVo.setFrom_nickname(App.getLoginUser().getNickName());
                                LogUtils.i(this.getClass(), videoPath);
                                refreshChatList(msgVo);
                            }
                        }
                        break;
                    case TAKE_PHOTO_REQUEST:
                        // The path is rebuilt from the fields set when the camera was launched,
                        // not from the result intent.
                        String localImgPath = TAKE_PHOTO_DIR + TAKE_PHOTO_FILENAME;
                        boolean imgExist = FileUtils.isFileExist(localImgPath);
                        // A message is sent only if the camera actually wrote the file.
                        if (imgExist) {
                            MessageVo msgVo = new MessageVo();
                            msgVo.setFrom_id(App.getLoginUser().getUserId());
                            msgVo.setTo_id(clusterVo.getClusterID());
                            msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
                            msgVo.setData_type(MsgDataType.IM_MSG_IMAGE);
                            msgVo.setAttaLocUrl(Uri.decode(localImgPath));
                            msgVo.setName(FileUtils.getFileName(localImgPath));
                            msgVo.setSize(FileSizeUtil.getFileSizeLong(localImgPath));
                            msgVo.setSend_time(new Date().getTime());
                            msgVo.setFrom_nickname(App.getLoginUser().getNickName());
                            refreshChatList(msgVo);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 判断是否超过了上传附件大小的最大值->8MB
     *
     * @param msgType      消息类型
     * @param uploadLength 上传附件的长度
     * @return true超过->false没超过
     */
    private boolean isOverMaxUploadLength(int msgType, long uploadLength) {
        boolean isOverMaxUploadLength = false;
        // The limit is 8 * 1024 * 1024 = 8,388,608 bytes, and the test is strictly greater, so a
        // file of exactly 8MB passes.
        if (uploadLength > 8 * 1024 * 1024) {
            String toastContent = "上传文件的大小不能超过8MB";
            // Images and videos get their own wording; files and all other types keep the general
            // file message.
            switch (msgType) {
                case MsgDataType.IM_MSG_IMAGE:
                    toastContent = "上传图片的大小不能超过8MB";
                    break;
                case MsgDataType.IM_MSG_VIDEO:
                    toastContent = "上传视频的大小不能超过8MB";
                    break;
                default:
                    break;
            }
            Tools.openToastLong(this, toastContent);
            isOverMaxUploadLength = true;
        }
        return isOverMaxUploadLength;
    }

    /**
     * 点击物理按钮事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hides the keyboard and consumes the key; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            commonMsgSend.hideKeyBoard(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 监听Home键的广播，按下Home键时隐藏键盘
     *
     */
    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        /**
         * Extra key and values carried by ACTION_CLOSE_SYSTEM_DIALOGS; "homekey" is a home press
         * and "recentapps" a long press.
         */
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey";// home key
        static final String SYSTEM_RECENT_APPS = "recentapps";// long press home key

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // The reason extra may be absent, and then the broadcast is ignored.
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        commonMsgSend.hideKeyBoard(ClusterChatActivity.this);
                        Log.e(SYSTEM_HOME_KEY, "home键被点击");
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                        // A long press on home is only logged; the keyboard stays as it is.
                        Log.e(SYSTEM_HOME_KEY, "长按home键");
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in bindEvent.
        unregisterReceiver(receiverHome);
    }
}
