/*
 * Renders a chat conversation as list rows and handles taps on them. getView wraps each message in
 * a new vertical LinearLayout and adds a centred time header when the message is the first one or
 * comes more than 300000 send_time units after the one before. It then inflates a layout chosen by
 * direction (incoming 1, outgoing 2) and data type, and fills it through an xUtils-injected
 * holder. Clickable views carry the row position as their tag, so onClick can fetch the message
 * back from mList and open a profile, a full-size image, a file, a video or a voice clip.
 * Downloads go under FILE_PATH, show progress in the tapped TextView and write the local path back
 * into the message. Voice clips share one MediaPlayer, and mLastImgAudio holds the icon animating
 * for the current clip.
 */
package com.gardarel.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.MsgDataType;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.InfoStrangerActivity;
import com.gardarel.im.ui.activity.PhotoScaleActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.AndroidFileUtil;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DateUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.FileSizeUtil;
import com.gardarel.im.util.FileUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.MediaPlayerUtil;
import com.gardarel.im.util.MediaUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.AvatarCircularImage;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

/**
 * The adapter is its own click and long-click listener for every row view. Any per-view state it
 * needs later travels in view tags: the row position for taps, the raw text for long presses, and
 * the message type on the voice icon.
 */
public class ChatListAdapter extends CommonListAdapter<MessageVo> implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private LayoutInflater mInflater;

    /**
     * Values compared with MessageVo.getMsg_type. A message with any other value matches neither
     * branch of getView, and playAudio then changes no icon background for it.
     */
    public static final int MSG_TYPE_IN = 1;//接收消息
    public static final int MSG_TYPE_OUT = 2;//发送消息

    /**
     * Only the value 1 is tested, and only incoming rows use it, to show the sender's nickname
     * above the bubble.
     */
    private int chatType;//聊天类型：1：群聊

    /**
     * Voice icon of the clip that playAudio started most recently. Its tag is replaced with the
     * message type so stopAudio can restore the matching idle icon later, even from the completion
     * listener.
     */
    private ImageView mLastImgAudio = null;
    /**
     * Directory that holds downloaded attachments. getLocalFilePath resolves every attachment name
     * against it, both to check for an existing copy and to pick a download target.
     */
    private final String FILE_PATH = IConstant.DISKCACHE + "/file";

    /**
     * Besides storing the inflater and chat type, it routes audio to the speakerphone through
     * MediaPlayerUtil each time an adapter is created.
     */
    public ChatListAdapter(Context context, int chatType) {
        super(context);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.chatType = chatType;
        //使用扬声器播放音乐
        MediaPlayerUtil.setSpeakerphone(mContext, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view tree is built on every call. Each handled type assigns a newly inflated
        // layout to convertView, so the recycled view passed in is not reused. Holders, tags and
        // listeners are set up from scratch each time.
        MessageVo msgVo = mList.get(position);
        LinearLayout viewGroup = getViewGroup();
        // Runs before the item is inflated, so the optional time header is the first child of the
        // wrapper and sits above the message.
        addSendTimeView(viewGroup, msgVo, position);

        UserInfoVo infoVo = null;

        int msgType = msgVo.getMsg_type();
        int dataType = msgVo.getData_type();

        // The sender record drives the avatar in both directions, because outgoing rows also look
        // it up by from_id. A missing record or an empty head URL falls back to icon_avatar.
        infoVo = DbIMUtils.getUserInfo(msgVo.getFrom_id());
        String headUrl = "";
        if (ObjectUtil.isNotEmpty(infoVo)) {
            headUrl = infoVo.getHeadUrl();
        }
        if (msgType == MSG_TYPE_IN) {
            switch (dataType) {
                case MsgDataType.IM_MSG_TEXT:
                    String msgData = msgVo.getMsg_data();
                    convertView = mInflater.inflate(R.layout.chat_text_in_item, null);
                    TextInHolder textInHolder = new TextInHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, textInHolder.imgAvatar);
                    } else {
                        textInHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    // The nickname line is shown only in group chats and only when the nickname is
                    // non-empty. Outside group chats the view keeps whatever visibility the layout
                    // file declares.
                    if (chatType == 1) {//群聊
                        String from_nickname = msgVo.getFrom_nickname();
                        if (ObjectUtil.isNotEmpty(from_nickname)) {
                            textInHolder.txtSendName.setText(from_nickname);
                            textInHolder.txtSendName.setVisibility(View.VISIBLE);
                        } else {
                            textInHolder.txtSendName.setVisibility(View.GONE);
                        }
                    }
                    textInHolder.imgAvatar.setOnClickListener(this);
                    // The position tag is how onClick finds the message again. Every view in
                    // getView that gets this adapter as click listener is tagged with its position
                    // in the same way.
                    textInHolder.imgAvatar.setTag(position);

                    // The text bubble's tag holds the raw message text, not the position, because
                    // onLongClick copies that tag straight to the clipboard.
                    ChatMsgUtil.showMsgContent(mContext, textInHolder.txtContent, msgData);
                    textInHolder.txtContent.setTag(msgData);
                    textInHolder.txtContent.setOnLongClickListener(this);
                    break;
                case MsgDataType.IM_MSG_IMAGE:
                    convertView = mInflater.inflate(R.layout.chat_picture_in_item, null);
                    ImgInHolder imgHolder = new ImgInHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, imgHolder.imgAvatar);
                    } else {
                        imgHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    if (chatType == 1) {//群聊
                        String from_nickname = msgVo.getFrom_nickname();
                        if (ObjectUtil.isNotEmpty(from_nickname)) {
                            imgHolder.txtSendName.setText(from_nickname);
                            imgHolder.txtSendName.setVisibility(View.VISIBLE);
                        } else {
                            imgHolder.txtSendName.setVisibility(View.GONE);
                        }
                    }
                    imgHolder.imgAvatar.setOnClickListener(this);
                    imgHolder.imgAvatar.setTag(position);

                    // A null URI is still passed to ImageLoader rather than skipped, so the loader
                    // handles the view either way instead of leaving it unset.
                    String url = msgVo.getAttachSerUrl();
                    if (ObjectUtil.isNotEmpty(url)) {
                        ImageLoader.getInstance().displayImage(url, imgHolder.imgInPicture);
                    } else {
                        ImageLoader.getInstance().displayImage(null, imgHolder.imgInPicture);
                    }
                    // A tap opens the server copy full-size through onClick. Nothing happens if
                    // the message has no server URL.
                    imgHolder.imgInPicture.setTag(position);
                    imgHolder.imgInPicture.setOnClickListener(this);
                    break;
                case MsgDataType.IM_MSG_AUDIO:
                    convertView = mInflater.inflate(R.layout.chat_audio_in_item, null);
                    AudioInHolder audioHolder = new AudioInHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, audioHolder.imgAvatar);
                    } else {
                        audioHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    if (chatType == 1) {//群聊
                        String from_nickname = msgVo.getFrom_nickname();
                        if (ObjectUtil.isNotEmpty(from_nickname)) {
                            audioHolder.txtSendName.setText(from_nickname);
                            audioHolder.txtSendName.setVisibility(View.VISIBLE);
                        } else {
                            audioHolder.txtSendName.setVisibility(View.GONE);
                        }
                    }
                    audioHolder.imgAvatar.setOnClickListener(this);
                    audioHolder.imgAvatar.setTag(position);

                    // The whole voice bubble is the tap target. onClick later finds the animated
                    // imgAudio icon inside it.
                    audioHolder.linearAudio.setOnClickListener(this);
                    audioHolder.linearAudio.setTag(position);
                    // Duration followed by a double-quote mark; for example, a duration of 12 is
                    // shown as 12".
                    audioHolder.txtAudioTime.setText(msgVo.getDuration() + "\"");
                    break;
                case MsgDataType.IM_MSG_VIDEO:
                    convertView = mInflater.inflate(R.layout.chat_video_in_item, null);
                    VideoInHolder videoHolder = new VideoInHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, videoHolder.imgAvatar);
                    } else {
                        videoHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    if (chatType == 1) {//群聊
                        String from_nickname = msgVo.getFrom_nickname();
                        if (ObjectUtil.isNotEmpty(from_nickname)) {
                            videoHolder.txtSendName.setText(from_nickname);
                            videoHolder.txtSendName.setVisibility(View.VISIBLE);
                        } else {
                            videoHolder.txtSendName.setVisibility(View.GONE);
                        }
                    }
                    videoHolder.imgAvatar.setOnClickListener(this);
                    videoHolder.imgAvatar.setTag(position);

                    // isVideoExist also writes the local path it finds into the message. That is
                    // why the lines below can read getAttaLocUrl, and why a later tap on txtPlay
                    // plays the video instead of downloading it. With no local copy the thumbnail
                    // view stays as inflated.
                    if (isVideoExist(msgVo)) {
                        // getDimension returns pixels as a float, and the cast truncates; for
                        // example, 120.5 becomes 120. These values bound the thumbnail size.
                        int maxWidth = (int) mContext.getResources().getDimension(R.dimen.chat_img_w);
                        int maxHeight = (int) mContext.getResources().getDimension(R.dimen.chat_img_h);
                        String videoUrl = msgVo.getAttaLocUrl();
                        if (ObjectUtil.isNotEmpty(videoUrl)) {
                            Bitmap bitmap = MediaUtils.getVideoThumbnail(videoUrl, maxWidth, maxHeight,
                                    MediaStore.Video.Thumbnails.MICRO_KIND);
                            videoHolder.imgInVideo.setImageBitmap(bitmap);
                        } else {
                            videoHolder.imgInVideo.setImageBitmap(null);
                        }
                    }
                    // txtPlay both starts playback and, while no local copy exists, acts as the
                    // download progress label.
                    videoHolder.txtPlay.setTag(position);
                    videoHolder.txtPlay.setOnClickListener(this);
                    break;
                case MsgDataType.IM_MSG_FILE:
                    convertView = mInflater.inflate(R.layout.chat_file_in_item, null);
                    FileInHolder fileHolder = new FileInHolder(convertView);

                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, fileHolder.imgAvatar);
                    } else {
                        fileHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    if (chatType == 1) {//群聊
                        String from_nickname = msgVo.getFrom_nickname();
                        if (ObjectUtil.isNotEmpty(from_nickname)) {
                            fileHolder.txtSendName.setText(from_nickname);
                            fileHolder.txtSendName.setVisibility(View.VISIBLE);
                        } else {
                            fileHolder.txtSendName.setVisibility(View.GONE);
                        }
                    }
                    fileHolder.imgAvatar.setOnClickListener(this);
                    fileHolder.imgAvatar.setTag(position);

                    // Name and size are written only when present; otherwise the labels keep the
                    // text from the layout. long2StringSize formats the stored byte count.
                    String fileName = msgVo.getName();
                    Long size = msgVo.getSize();
                    if (ObjectUtil.isNotEmpty(fileName)) {
                        fileHolder.txtFileName.setText(fileName);
                    }
                    if (ObjectUtil.isNotEmpty(size)) {
                        fileHolder.txtFileSize.setText(FileSizeUtil.long2StringSize(size));
                    }


                    // The label shows open only when the name resolves to an existing file inside
                    // FILE_PATH. A null name, or one that resolves outside that directory, leaves
                    // the download label.
                    String localFile = getLocalFilePath(fileName);
                    if (localFile != null && FileUtils.isFileExist(localFile)) {
                        fileHolder.txtDownload.setText(R.string.file_open);
                    } else {
                        fileHolder.txtDownload.setText(R.string.download);
                    }
                    // The same button serves both jobs. onClick repeats the existence check and
                    // either opens the file or downloads it into this TextView.
                    fileHolder.txtDownload.setOnClickListener(this);
                    fileHolder.txtDownload.setTag(position);
                    break;
            }
        } else if (msgType == MSG_TYPE_OUT) {
            switch (dataType) {
                case MsgDataType.IM_MSG_TEXT:
                    // Outgoing rows never show a nickname, and they follow the same position-tag
                    // and text-tag scheme as incoming ones.
                    convertView = mInflater.inflate(R.layout.chat_text_out_item, null);
                    TextOutHolder textOutHolder = new TextOutHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, textOutHolder.imgAvatar);
                    } else {
                        textOutHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    textOutHolder.imgAvatar.setOnClickListener(this);
                    textOutHolder.imgAvatar.setTag(position);

                    ChatMsgUtil.showMsgContent(mContext, textOutHolder.txtContent, msgVo.getMsg_data());
                    textOutHolder.txtContent.setTag(msgVo.getMsg_data());
                    textOutHolder.txtContent.setOnLongClickListener(this);
                    break;
                case MsgDataType.IM_MSG_IMAGE:
                    convertView = mInflater.inflate(R.layout.chat_picture_out_item, null);
                    ImgOutHolder imgHolder = new ImgOutHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, imgHolder.imgAvatar);
                    } else {
                        imgHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    imgHolder.imgAvatar.setOnClickListener(this);
                    imgHolder.imgAvatar.setTag(position);

                    String localPath = msgVo.getAttaLocUrl();

                    if (ObjectUtil.isNotEmpty(localPath)) {
                        File file = new File(localPath);

                        Uri new_uri = Uri.fromFile(file);
                        ImageLoader.getInstance().displayImage(new_uri.toString(), imgHolder.imgOutPicture);
                    } else {
                        ImageLoader.getInstance().displayImage(null, imgHolder.imgOutPicture);
                    }
                    imgHolder.imgOutPicture.setTag(position);
                    imgHolder.imgOutPicture.setOnClickListener(this);
                    imgHolder.imgOutPicture.setTag(position);
                    break;
                case MsgDataType.IM_MSG_AUDIO:
                    convertView = mInflater.inflate(R.layout.chat_audio_out_item, null);
                    // Same as the incoming voice row minus the nickname. The clip path comes from
                    // getAttaLocUrl when tapped.
                    AudioOutHolder audioHolder = new AudioOutHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, audioHolder.imgAvatar);
                    } else {
                        audioHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    audioHolder.imgAvatar.setOnClickListener(this);
                    audioHolder.imgAvatar.setTag(position);

                    audioHolder.linearAudio.setOnClickListener(this);
                    audioHolder.linearAudio.setTag(position);
                    audioHolder.txtAudioTime.setText(msgVo.getDuration() + "\"");
                    break;
                case MsgDataType.IM_MSG_VIDEO:
                    convertView = mInflater.inflate(R.layout.chat_video_out_item, null);
                    VideoOutHolder videoOutHolder = new VideoOutHolder(convertView);
                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, videoOutHolder.imgAvatar);
                    } else {
                        videoOutHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    videoOutHolder.imgAvatar.setOnClickListener(this);
                    videoOutHolder.imgAvatar.setTag(position);

                    // For outgoing videos the thumbnail is built straight from the local path the
                    // message already carries. No lookup in FILE_PATH is made here.
                    int maxWidth = (int) mContext.getResources().getDimension(R.dimen.chat_img_w);
                    int maxHeight = (int) mContext.getResources().getDimension(R.dimen.chat_img_h);
                    String videoUrl = msgVo.getAttaLocUrl();
                    Bitmap bitmap = MediaUtils.getVideoThumbnail(videoUrl, maxWidth, maxHeight,
                            MediaStore.Video.Thumbnails.MICRO_KIND);
                    videoOutHolder.imgOutVideo.setImageBitmap(bitmap);

                    // imgPlay always plays the local path directly; unlike txtPlay it never
                    // downloads.
                    videoOutHolder.imgPlay.setTag(position);
                    videoOutHolder.imgPlay.setOnClickListener(this);
                    break;
                case MsgDataType.IM_MSG_FILE:
                    convertView = mInflater.inflate(R.layout.chat_file_out_item, null);
                    FileOutHolder fileHolder = new FileOutHolder(convertView);

                    if (ObjectUtil.isNotEmpty(headUrl)) {
                        ImageLoader.getInstance().displayImage(headUrl, fileHolder.imgAvatar);
                    } else {
                        fileHolder.imgAvatar.setImageResource(R.drawable.icon_avatar);
                    }
                    fileHolder.imgAvatar.setOnClickListener(this);
                    fileHolder.imgAvatar.setTag(position);

                    // The name comes from the message. The size text is read from the local file
                    // through FileSizeUtil.getFileSize, and the stored size only decides whether
                    // that text is set.
                    String fileName = msgVo.getName();
                    Long size = msgVo.getSize();
                    if (ObjectUtil.isNotEmpty(fileName)) {
                        fileHolder.txtFileName.setText(fileName);
                    }
                    if (ObjectUtil.isNotEmpty(size)) {
                        fileHolder.txtFileSize.setText(FileSizeUtil.getFileSize(msgVo.getAttaLocUrl()));
                    }
                    fileHolder.txtFileSize.setTag(position);
                    fileHolder.txtFileSize.setOnClickListener(this);
                    break;
            }
        }
        // The item goes below the optional time header inside the wrapper, and the wrapper, not
        // the item, is returned to the list.
        viewGroup.addView(convertView);
        return viewGroup;
    }

    /**
     * A new wrapper per row lets a header be stacked above any item layout without a separate
     * header layout file.
     */
    private LinearLayout getViewGroup() {
        LinearLayout viewGroup = new LinearLayout(context);
        viewGroup.setOrientation(LinearLayout.VERTICAL);
        return viewGroup;
    }

    /**
     * Adds the header only when getTime returns a positive value. The same send_time is then
     * formatted by DateUtil.getSessionTime.
     */
    private void addSendTimeView(LinearLayout viewGroup, MessageVo message, int position) {
        if (getTime(position, message) > 0) {
            TextView tvTime = getTimeTextView();
            String sendTime = DateUtil.getSessionTime(message.getSend_time());
            tvTime.setText(sendTime);
            viewGroup.addView(tvTime);
        }
    }

    /**
     * Returns the message's send_time when a header is due, and 0 otherwise. For example, with the
     * previous message at 1000000 and this one at 1400000, the gap of 400000 exceeds 300000, so a
     * header is shown. At 1200000 the gap of 200000 gives none. A first row whose send_time is 0
     * or less also gets no header, because the caller tests for a value above 0.
     */
    private long getTime(int position, MessageVo message) {
        if (position == 0) {
            return message.getSend_time();
        } else {
            MessageVo lastMessage = (MessageVo) getItem(position - 1);
            if (message.getSend_time() - lastMessage.getSend_time() > 300000) {
                return message.getSend_time();
            } else {
                return 0;
            }
        }
    }

    /**
     * Builds a gray label, centred both as a child and as text, on the chat_time_block background.
     * The size of 15 is in sp, the default unit of TextView.setTextSize.
     */
    private TextView getTimeTextView() {
        TextView txt = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        txt.setLayoutParams(params);
        txt.setGravity(Gravity.CENTER);
        txt.setTextColor(context.getResources().getColor(R.color.gray));
        txt.setBackgroundResource(R.drawable.chat_time_block);
        txt.setTextSize(15);
        return txt;
    }

    /**
     * Returns true only when the message has a server URL and a file with the derived name exists
     * under FILE_PATH. When no name is stored, a name is made from the URL's extension through
     * FileUtils.getUuidFileName. On success the local path is written into the message as a side
     * effect.
     */
    private boolean isVideoExist(MessageVo msgVo) {
        boolean isExist = false;
        String serverPath = msgVo.getAttachSerUrl();
        if (ObjectUtil.isNotEmpty(serverPath)) {
            String type = FileUtils.getFileExt(serverPath);
            String fileName = msgVo.getName();
            if (!ObjectUtil.isNotEmpty(fileName)) {
                fileName = FileUtils.getUuidFileName(type);
            }
            String localPath = getLocalFilePath(fileName);
            isExist = localPath != null && FileUtils.isFileExist(localPath);
            if (isExist) {
                msgVo.setAttaLocUrl(localPath);
            }
        }
        return isExist;
    }

    /**
     * Joins the name onto FILE_PATH and accepts it only if its canonical path still lies under the
     * directory plus a separator. For example, "a.pdf" yields FILE_PATH/a.pdf, while "../../x"
     * resolves outside and yields null. The returned path is the joined, not the canonical, form.
     * A null name or an IOException also gives null.
     */
    private String getLocalFilePath(String fileName) {
        if (fileName == null) {
            return null;
        }
        File base = new File(FILE_PATH);
        File file = new File(base, fileName);
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file.getPath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads the message's server attachment into FILE_PATH and uses the given TextView as the
     * status label: start text, a percentage while loading, a retry text on failure, and a final
     * state that depends on the data type. Nothing happens when the message has no server URL.
     */
    private void downLoad(final MessageVo msgVo, final TextView textView) {
        final HttpUtils http = new HttpUtils();
        final String serverPath = msgVo.getAttachSerUrl();
        if (ObjectUtil.isNotEmpty(serverPath)) {
            String type = FileUtils.getFileExt(serverPath);
            String fileName = msgVo.getName();
            if (!ObjectUtil.isNotEmpty(fileName)) {
                fileName = FileUtils.getUuidFileName(type);
            }
            // When the stored name resolves outside FILE_PATH, a generated name with the same
            // extension is tried instead. If that is rejected too, the retry label is shown and no
            // request is made.
            String targetPath = getLocalFilePath(fileName);
            if (targetPath == null) {
                targetPath = getLocalFilePath(FileUtils.getUuidFileName(type));
            }
            if (targetPath == null) {
                textView.setText(R.string.redown_file);
                return;
            }
            final String localPath = targetPath;
            // The callbacks write into the TextView captured here. Because getView builds new
            // views on every call, this is the view of the row as it was when tapped.
            http.download(serverPath, localPath, true, true, new RequestCallBack<File>() {

                @Override
                public void onStart() {
                    LogUtils.i(SingleChatActivity.class, "正在下载文件，url:" + serverPath);
                    textView.setText(R.string.begin_download);
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    // Integer percentage. Example: total 2048, current 512 gives "25%".
                    // An empty attachment reports total 0, shown as "100%".
                    String progress = (total == 0 ? 100 : current * 100 / total) + "%";
                    LogUtils.i(SingleChatActivity.class, "下载文件进度，url:" + progress);
                    textView.setText(progress);
                }

                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    textView.setText(R.string.redown_file);
                }

                @Override
                public void onSuccess(ResponseInfo<File> arg0) {
                    // Storing the path in the message lets later taps play or open the file
                    // without downloading again.
                    msgVo.setAttaLocUrl(localPath);
                    int dataType = msgVo.getData_type();
                    // A downloaded video turns txtPlay back into the play icon and starts playback
                    // at once. A file only switches its label to open. Other types just keep the
                    // stored path.
                    if (dataType == MsgDataType.IM_MSG_VIDEO) {
                        textView.setText("");
                        textView.setBackgroundResource(R.drawable.icon_play_video);
                        MediaUtils.playVideo(mContext, localPath);
                    } else if (dataType == MsgDataType.IM_MSG_FILE) {
                        textView.setText(R.string.file_open);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the row position set in getView. It is parsed through toString and used as an
        // index into mList.
        Object tag = v.getTag();
        int pos = -1;
        if (ObjectUtil.isNotEmpty(tag)) {
            pos = Integer.parseInt(tag.toString());
        }
        MessageVo msg = mList.get(pos);
        switch (v.getId()) {
            case R.id.imgAvatar:
                Bundle bundle = new Bundle();
                // Incoming rows open the sender's profile; outgoing rows open the logged-in user's
                // own profile.
                int userId = 0;
                int msgType = msg.getMsg_type();
                if (msgType == MSG_TYPE_IN) {
                    userId = msg.getFrom_id();
                } else if (msgType == MSG_TYPE_OUT) {
                    userId = App.getLoginUser().getUserId();
                }
                try {
                    // Looks the user up among stored friends. The user's own id skips the friend
                    // record and passes a FriendsVo holding only the id. A known friend passes the
                    // full record to InfoFriendsActivity, and anyone else opens
                    // InfoStrangerActivity with just the id.
                    FriendsVo friends = App.db.findById(FriendsVo.class, userId);
                    if (App.getLoginUser().getUserId() == userId) {
                        FriendsVo friends1 = new FriendsVo();
                        friends1.setFriendId(userId);
                        bundle.putSerializable("friendsVo", friends1);
                        Tools.changeActivity((Activity) mContext, InfoFriendsActivity.class, bundle);
                    } else if (ObjectUtil.isNotEmpty(friends)) {
                        bundle.putSerializable("friendsVo", friends);
                        Tools.changeActivity((Activity) mContext, InfoFriendsActivity.class, bundle);
                    } else {
                        bundle.putInt("userId", userId);
                        Tools.changeActivity((Activity) mContext, InfoStrangerActivity.class, bundle);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;
            // A voice clip needs a local path; without one only a toast is shown. The icon to
            // animate is searched inside the tapped bubble.
            case R.id.linearAudio:
                String amrFilePath = msg.getAttaLocUrl();
                if (!ObjectUtil.isNotEmpty(amrFilePath)) {
                    Tools.openToastShort(mContext, R.string.audio_not_exist);
                    return;
                }
                ImageView img = (ImageView) v.findViewById(R.id.imgAudio);
                playAudio(img, amrFilePath, msg.getMsg_type());
                break;
            // Checks the local copy again at tap time, since a download may have finished since
            // the row was drawn. An existing file is opened with the intent from AndroidFileUtil,
            // and a null intent gives a toast. Otherwise the download starts, using the tapped
            // button as its progress label.
            case R.id.txtDownload:
                String localFilePath = getLocalFilePath(msg.getName());
                boolean isExist = localFilePath != null && FileUtils.isFileExist(localFilePath);
                if (isExist) {
                    Intent intent = AndroidFileUtil.openFile(localFilePath);
                    if (ObjectUtil.isNotEmpty(intent)) {
                        mContext.startActivity(intent);
                    } else {
                        Tools.openToastLong(mContext, "为止类型，没有找到打开文件方式");
                    }
                } else {
                    TextView txtDownload = (TextView) v;
                    downLoad(msg, txtDownload);
                }
                break;
            // Both directions open the server image, so a picture without a server URL does
            // nothing on tap.
            case R.id.imgInPicture:
            case R.id.imgOutPicture:
                String imgUrl = msg.getAttachSerUrl();
                if (ObjectUtil.isNotEmpty(imgUrl)) {
                    Bundle bundleImg = new Bundle();
                    bundleImg.putString("imgUrl", imgUrl);
                    Tools.changeActivity((Activity) mContext, PhotoScaleActivity.class, bundleImg);
                }
                break;
            // With no local path, the play icon is cleared so the TextView can show download text
            // and percentages. downLoad restores the icon and starts playback on success. With a
            // local path the video plays immediately.
            case R.id.txtPlay:
                String localPath = msg.getAttaLocUrl();
                if (!ObjectUtil.isNotEmpty(localPath)) {
                    TextView txtPlay = (TextView) v;
                    txtPlay.setText("");
                    txtPlay.setBackgroundResource(0);
                    downLoad(msg, txtPlay);
                } else {
                    MediaUtils.playVideo(mContext, localPath);
                }
                break;
            case R.id.imgPlay:
                String localPathPlay = msg.getAttaLocUrl();
                MediaUtils.playVideo(mContext, localPathPlay);
                break;
        }
    }

    /**
     * Plays a clip on the shared MediaPlayer and animates its icon until the clip completes or
     * fails. A null icon makes the call do nothing at all.
     */
    private void playAudio(ImageView imgAudio, String amrFilePath, final int msgAudioType) {
        if (ObjectUtil.isNotEmpty(imgAudio)) {

            MediaPlayer mediaPlayer = MediaPlayerUtil.getInstance();

            // When audio is already playing, the player is reset and the previous clip's icon is
            // returned to idle before the new clip starts.
            boolean isMusic = MediaPlayerUtil.isMusicActive(mContext);
            if (isMusic) {
                mediaPlayer.reset();

                if (ObjectUtil.isNotEmpty(mLastImgAudio)) {
                    if (ObjectUtil.isNotEmpty(mLastImgAudio.getTag())) {
                        int lastMsyType = Integer.parseInt(mLastImgAudio.getTag().toString());
                        stopAudio(mLastImgAudio, lastMsyType);
                    }
                }
            }

            // Picks the receive or send animation; the cast below requires this background to be
            // an AnimationDrawable.
            if (msgAudioType == MSG_TYPE_IN) {
                imgAudio.setBackgroundResource(R.drawable.voice_rev_anim);
            } else if (msgAudioType == MSG_TYPE_OUT) {
                imgAudio.setBackgroundResource(R.drawable.voice_send_anim);
            }
            // From here on, this icon is the one that the completion listener and the next
            // playAudio call will stop. Its tag now holds the message type instead of the view's
            // earlier tag.
            mLastImgAudio = imgAudio;
            mLastImgAudio.setTag(msgAudioType);
            AnimationDrawable newAni = (AnimationDrawable) mLastImgAudio.getBackground();
            newAni.start();

            // On completion, the player is reset so the next setDataSource can succeed, and
            // whichever icon mLastImgAudio holds at that moment is stopped.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    stopAudio(mLastImgAudio, msgAudioType);
                }
            });

            // setDataSource needs a reset player. A reset happens here when something was
            // playing, in the completion listener after an earlier clip, or after a clip that
            // failed: its icon is stopped and the user told.
            try {
                mediaPlayer.setDataSource(amrFilePath);
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                mediaPlayer.reset();
                stopAudio(imgAudio, msgAudioType);
                Tools.openToastShort(mContext, R.string.audio_not_exist);
            }
        }
    }

    /**
     * Stops the icon's animation if it has one and shows the third idle frame. Type 1 gets the
     * receive image; any other type gets the send image. A null icon or a null background leaves
     * the icon unchanged.
     */
    private void stopAudio(ImageView imgAudio, int type) {
        if (ObjectUtil.isNotEmpty(imgAudio)) {
            if (ObjectUtil.isNotEmpty(imgAudio.getBackground())) {
                // After a completed clip the background is already the idle image, not an
                // animation.
                Drawable aniDrawable = imgAudio.getBackground();
                if (ObjectUtil.isNotEmpty(aniDrawable)) {
                    if (aniDrawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) aniDrawable).stop();
                    }
                }
                if (type == MSG_TYPE_IN) {
                    imgAudio.setBackgroundResource(R.drawable.icon_voice_rev_3);
                } else {
                    imgAudio.setBackgroundResource(R.drawable.icon_voice_send_3);
                }
            }
        }
    }

    /*
     *
    * 长按监听
    * */
    @Override
    public boolean onLongClick(View v) {
        // The tag here is the message text set in getView, not a position, so long presses are
        // only wired on text bubbles.
        final String str = (String) v.getTag();

        LogUtils.s("------复制------》" + str);

        // Empty text shows no dialog. Copying happens only on the dialog's positive button, whose
        // listener is registered right after the dialog is shown.
        if (ObjectUtil.isNotEmpty(str)) {
            //是否复制弹框
            AlertUtils.showDialog(context, null, "是否复制?", "确定", false, true);
            AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {

                @Override
                public void onPositiveClick(String edit) {
                    //获取剪贴板管理器：
                    ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // 复制文本到剪贴板
                    clip.setText(str);
                }
            });
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * 获取聊天记录listView的item项
     */
    static class TextInHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.txtContent)
        private TextView txtContent;
        @ViewInject(R.id.txtSendName)
        private TextView txtSendName;

        public TextInHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Incoming picture row: avatar, nickname line and the picture that opens full-size on tap.
     */
    static class ImgInHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.imgInPicture)
        private ImageView imgInPicture;
        @ViewInject(R.id.txtSendName)
        private TextView txtSendName;

        public ImgInHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Incoming voice row: linearAudio is the tap target, and txtAudioTime shows the duration.
     */
    static class AudioInHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.linearAudio)
        private LinearLayout linearAudio;
        @ViewInject(R.id.txtAudioTime)
        private TextView txtAudioTime;
        @ViewInject(R.id.txtSendName)
        private TextView txtSendName;

        public AudioInHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Incoming video row: imgInVideo gets a thumbnail only when a local copy exists, and txtPlay
     * doubles as the download label.
     */
    static class VideoInHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.imgInVideo)
        private ImageView imgInVideo;
        @ViewInject(R.id.txtPlay)
        private TextView txtPlay;
        @ViewInject(R.id.txtSendName)
        private TextView txtSendName;

        public VideoInHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Incoming file row: txtDownload toggles between the download and open labels and shows
     * download progress.
     */
    static class FileInHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.txtFileName)
        private TextView txtFileName;
        @ViewInject(R.id.txtFileSize)
        private TextView txtFileSize;
        @ViewInject(R.id.txtDownload)
        private TextView txtDownload;
        @ViewInject(R.id.txtSendName)
        private TextView txtSendName;

        public FileInHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Outgoing text row: like TextInHolder but without a nickname line.
     */
    static class TextOutHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.txtContent)
        private TextView txtContent;

        public TextOutHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Outgoing picture row, shown from the local file.
     */
    static class ImgOutHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.imgOutPicture)
        private ImageView imgOutPicture;

        public ImgOutHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Outgoing voice row, played from the stored local path.
     */
    static class AudioOutHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.linearAudio)
        private LinearLayout linearAudio;
        @ViewInject(R.id.txtAudioTime)
        private TextView txtAudioTime;

        public AudioOutHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Outgoing video row: imgPlay always plays the stored local path.
     */
    static class VideoOutHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.imgOutVideo)
        private ImageView imgOutVideo;
        @ViewInject(R.id.imgPlay)
        private ImageView imgPlay;

        public VideoOutHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }

    /**
     * Outgoing file row: only the name and size are shown, and no open or download action is
     * offered.
     */
    static class FileOutHolder {
        @ViewInject(R.id.imgAvatar)
        private AvatarCircularImage imgAvatar;
        @ViewInject(R.id.txtFileName)
        private TextView txtFileName;
        @ViewInject(R.id.txtFileSize)
        private TextView txtFileSize;

        public FileOutHolder(View view) {
            com.lidroid.xutils.ViewUtils.inject(this, view);
        }
    }
}
