/*
 * Renders chat-history search results, one row per message, with a layout chosen by the message's
 * data type: text, image, audio, video or file. Every row gets a sender name and send time from
 * showTitle, which resolves the name through the logged-in user and several local database tables.
 * Text rows go through showMsgContent, which turns face markers into image spans and colors the
 * search term orange. setList swaps in new results and the search term together and refreshes the
 * list. The type given at construction chooses between group-member and friend lookups for names.
 */
package com.gardarel.im.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterMemberVo;
import com.gardarel.im.model.FriendsTmpVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.MsgDataType;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.FileSizeUtil;
import com.gardarel.im.util.FileUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.MediaUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天记录搜索列表适配器
 * 废弃了空间缓存 TODO ViewHolder
 */
@SuppressLint("SimpleDateFormat")
public class ChatHistoryAdapter extends CommonListAdapter<MessageVo> {

	/**
	 * Matches a face marker such as <image:7/> or <image:23/>, with one or two digits between the
	 * colon and the slash.
	 */
	private static final String faceReg="<image:\\d{1,2}/>";//正则匹配表情
	private LayoutInflater mInflater;

	private Activity mActivity;
	private String searName;
	private SimpleDateFormat farmat=null;
	/**
	 * 1 makes showTitle look names up among members of the message's cluster; any other value uses
	 * the friend tables.
	 */
	private int type=0;
	private final String FILE_PATH = IConstant.DISKCACHE+"/file";
	
	/**
	 * The context is cast to Activity, so it must be one or construction throws
	 * ClassCastException.
	 */
	public ChatHistoryAdapter(Context mContext,int type) {
		super(mContext);
		this.type=type;
		mActivity=(Activity) mContext;
		mInflater = LayoutInflater.from(mContext);
		farmat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh layout and holder rather than reusing convertView, so rows of
		// different types never share views.
		MessageVo msgVo = mList.get(position);
		int dataType=msgVo.getData_type();
		switch (dataType) {
    	//===文字消息
		case MsgDataType.IM_MSG_TEXT:
			String msgData = msgVo.getMsg_data();
			convertView = mInflater.inflate(R.layout.chat_his_text_item, null);
			TextInHolder textInHolder = new TextInHolder(convertView);
			showTitle(msgVo,textInHolder.txtHistoryName,textInHolder.txtHistoryTime);
			showMsgContent(mContext,textInHolder.txtHistoryContent, msgData,this.searName);
			
			break;
    	//===图片消息
		case MsgDataType.IM_MSG_IMAGE:
			convertView = mInflater.inflate(R.layout.chat_his_pic_item, null);
			ImgInHolder imgHolder = new ImgInHolder(convertView);
			showTitle(msgVo,imgHolder.txtHistoryName,imgHolder.txtHistoryTime);
			String url = msgVo.getAttachSerUrl();
			if (ObjectUtil.isNotEmpty(url)) {
				ImageLoader.getInstance().displayImage(url, imgHolder.imgInPicture);
			}else {
				ImageLoader.getInstance().displayImage(null, imgHolder.imgInPicture);			}
			
			break;
    	//===语音消息
		case MsgDataType.IM_MSG_AUDIO:
			convertView = mInflater.inflate(R.layout.chat_his_audio_item, null);
			AudioInHolder audioHolder = new AudioInHolder(convertView);
			showTitle(msgVo,audioHolder.txtHistoryName,audioHolder.txtHistoryTime);			
			// The duration gets a trailing double quote, so 12 is shown as 12".
			audioHolder.txtAudioTime.setText(msgVo.getDuration()+"\"");
			
			break;
    	//===视频消息
		case MsgDataType.IM_MSG_VIDEO:
			convertView = mInflater.inflate(R.layout.chat_his_video_item, null);
			VideoInHolder videoHolder = new VideoInHolder(convertView);
			showTitle(msgVo,videoHolder.txtHistoryName,videoHolder.txtHistoryTime);
			// getDimension already gives pixels, used as the thumbnail size.
			int w= (int) mContext.getResources().getDimension(R.dimen.chat_img_w);
			int h=(int) mContext.getResources().getDimension(R.dimen.chat_img_h);
			// The thumbnail is read from the local file path, not the server URL, at the micro
			// thumbnail size.
			String videoUrl=msgVo.getAttaLocUrl();
			if (ObjectUtil.isNotEmpty(videoUrl)) {
				//视频缩略图
				Bitmap bitmap = MediaUtils.getVideoThumbnail(videoUrl, w, h, MediaStore.Video.Thumbnails.MICRO_KIND);
				videoHolder.imgInVideo.setImageBitmap(bitmap);
			}else {
				videoHolder.imgInVideo.setImageBitmap(null);
			}
			break;
    	//===文件消息
		case MsgDataType.IM_MSG_FILE:
			convertView = mInflater.inflate(R.layout.chat_his_file_item, null);
			FileInHolder fileHolder = new FileInHolder(convertView);
			showTitle(msgVo,fileHolder.txtHistoryName,fileHolder.txtHistoryTime);
			String fileName=msgVo.getName();
			Long size=msgVo.getSize();
			if (ObjectUtil.isNotEmpty(fileName)) {
				fileHolder.txtFileName.setText(fileName);
			}
			if (ObjectUtil.isNotEmpty(size)) {
				fileHolder.txtFileSize.setText(FileSizeUtil.long2StringSize(size));
			}
			// A file counts as downloaded when a file of the same name exists in the file folder
			// of the disk cache; the label then offers to open it instead of downloading.
			if (FileUtils.isFileExist(FILE_PATH+"/"+fileName)) {//文件已下载
				fileHolder.txtDownload.setText(R.string.file_open);
			} else {
				fileHolder.txtDownload.setText(R.string.download);
			}
			break;
		}
		return convertView;
	}

	/**
	 * 自定义ViewHolder
	 */
	static class TextInHolder {
		/**
		 * Each holder binds its fields from the row view by their ViewInject ids when it is
		 * constructed.
		 */
		@ViewInject(R.id.txtHistoryName)
		private TextView txtHistoryName;
		@ViewInject(R.id.txtHistoryTime)
		private TextView txtHistoryTime;
		@ViewInject(R.id.txtHistoryContent)
		private TextView txtHistoryContent;
		@ViewInject(R.id.txtContent)
		private TextView txtContent;
		public TextInHolder(View view){
			ViewUtils.inject(this, view);
		}
	}
	
	static class ImgInHolder {
		@ViewInject(R.id.txtHistoryName)
		private TextView txtHistoryName;
		@ViewInject(R.id.txtHistoryTime)
		private TextView txtHistoryTime;
		@ViewInject(R.id.imgInPicture)
		private ImageView imgInPicture;
		public ImgInHolder(View view){
			ViewUtils.inject(this, view);
		}
	}
	  
	static class AudioInHolder {
		@ViewInject(R.id.txtHistoryName)
		private TextView txtHistoryName;
		@ViewInject(R.id.txtHistoryTime)
		private TextView txtHistoryTime;
		@ViewInject(R.id.linearAudio)
		private LinearLayout linearAudio;
		@ViewInject(R.id.txtAudioTime)
		private TextView txtAudioTime;
		public AudioInHolder(View view){
			ViewUtils.inject(this, view);
		}
	};

	
	static class VideoInHolder {
		@ViewInject(R.id.txtHistoryName)
		private TextView txtHistoryName;
		@ViewInject(R.id.txtHistoryTime)
		private TextView txtHistoryTime;
		@ViewInject(R.id.imgInVideo)
		private ImageView imgInVideo;
		@ViewInject(R.id.txtPlay)
		private TextView txtPlay;
		public VideoInHolder(View view){
			ViewUtils.inject(this, view);
		}
	};

	
	static class FileInHolder {
		@ViewInject(R.id.txtHistoryName)
		private TextView txtHistoryName;
		@ViewInject(R.id.txtHistoryTime)
		private TextView txtHistoryTime;
		@ViewInject(R.id.txtFileName)
		private TextView txtFileName;
		@ViewInject(R.id.txtFileSize)
		private TextView txtFileSize;
		@ViewInject(R.id.txtDownload)
		private TextView txtDownload;
		public FileInHolder(View view){
			ViewUtils.inject(this, view);
		}
	};
	
	/**
	 * Builds the text in two passes: each face marker becomes an ImageSpan over its own
	 * characters, then the first occurrence of searchName gets an orange color span.
	 */
	public void showMsgContent(Context context, TextView textView, String msg,String searchName) {
		SpannableString spanStr = new SpannableString(msg);
		Pattern pattern = Pattern.compile(faceReg);
		Matcher matcher = pattern.matcher(spanStr);
		while (matcher.find()) {
			String faceName = "b";
			String faceStr = matcher.group();
			 //匹配表情数字（如1,23等）
			String faceNum = faceStr.substring(faceStr.indexOf(":") + 1,faceStr.lastIndexOf("/>"));
			if (faceNum.length() == 1) {
				faceName = faceName + "0";
			}
			faceName = faceName + faceNum;
			int faceResId = ObjectUtil.getRawIdByName(context.getApplicationContext(), faceName);
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), faceResId);
			Drawable faceDrawable = new BitmapDrawable(bitmap);
			if (ObjectUtil.isNotEmpty(faceDrawable)) {
				// The face is drawn at three times its intrinsic size.
				int width = faceDrawable.getMinimumWidth() * 3;
				int height = faceDrawable.getMinimumHeight() * 3;
				faceDrawable.setBounds(0, 0, width, height);
				ImageSpan imgSpan = new ImageSpan(faceDrawable,
						ImageSpan.ALIGN_BASELINE);
				int start = matcher.start();
				int end = start + faceStr.length();
				// The span covers exactly the marker text, so the marker shows on screen as the
				// image.
				spanStr.setSpan(imgSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		if (ObjectUtil.isNotEmpty(msg)&&ObjectUtil.isNotEmpty(searchName)) {
			// Only the first match is colored; offsets from the raw message fit the spannable
			// because spans change no characters.
			int index =msg.indexOf(searchName);

		spanStr.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.orange)),index,index+searchName.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
		}
		textView.setText(spanStr);
	}
	
	/**
	 * 在聊天界面根据条件显示发送者用户名
	 * @param msg    消息Vo
	 * @param titleName   显示名称控件
	 * @param titleTime   显示时间控件
	 */
	private void showTitle(MessageVo msg,TextView titleName,TextView titleTime){
		// With no logged-in user only a toast is shown and neither name nor time is set. Own
		// messages show the user's nickname; others use the cluster member when type is 1, else
		// the friend table, the temporary friend table, then the one-to-one history entry, with
		// 陌生人 as last fallback.
		int id=msg.getFrom_id();
		if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
			Tools.openToastLong(mActivity, mActivity.getResources().getString(R.string.user_error));
		} else {
			if (App.getLoginUser().getUserId()==id) {
				//自己发送的消息显示自己的昵称
				if (ObjectUtil.isNotEmpty(App.getLoginUser().getNickName())) {
					titleName.setText(App.getLoginUser().getNickName());
				} else {
					titleName.setText("陌生人");
				}
			} else {
				if(type==1){//聊天群内普通用户
					ClusterMemberVo mv = DbIMUtils.findFirst(Selector.from(ClusterMemberVo.class).where(
							  WhereBuilder.b("cluster_id", "==", msg.getCluster_id()).and("user_id","==",id)));
					if (ObjectUtil.isNotEmpty(mv)) {
						// If no member record is found, the name view keeps the text the layout
						// gave it.
						titleName.setText(mv.getNickName());						
					}
				} else {
					FriendsVo friendsVo = DbIMUtils.findById(FriendsVo.class, id);
					if (ObjectUtil.isNotEmpty(friendsVo)) {
						titleName.setText(friendsVo.getNickName());			
					} else {
						FriendsTmpVo friendsTmpVo = DbIMUtils.findById(FriendsTmpVo.class, id);
						// For example, login user 5 reading a message from 9 looks up the history
						// row with msg_class 0 and msg_identify "5|9".
						ChatHistoryVo chatHis = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("msg_class","=",0).and("msg_identify","=",App.getLoginUser().getUserId()+"|"+id));
						if (ObjectUtil.isNotEmpty(friendsTmpVo)) {
							titleName.setText(friendsTmpVo.getNickName());
						} else if(ObjectUtil.isNotEmpty(chatHis)) {
							titleName.setText(chatHis.getFromNickname());
						} else{
							titleName.setText("陌生人");
						}
					}
					
				}
			}
			// send_time is read as epoch milliseconds and shown as yyyy-MM-dd HH:mm:ss.
			titleTime.setText(farmat.format(new Date(msg.getSend_time())));
		}
	}
	
	
	/**
	 * Replaces the whole list and the highlight term, then redraws every row.
	 */
	public void setList(List<MessageVo> list, String searName) {
		this.mList = list;
		this.searName = searName;
		notifyDataSetChanged();
	}
}
