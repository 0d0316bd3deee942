/*
 * Builds the chat input bar as a compound view: init inflates chat_msg_input_layout, injects its
 * child views into the annotated fields, fills the face pager, prepares the audio folder and wires
 * the listeners before adding the layout to itself. The bar toggles between a text row and a
 * record button, and between a face panel, an attachment menu and the soft keyboard. Actions reach
 * the host through six optional callback interfaces; every send and attachment path first checks
 * ChatMsgUtil.isBanned() and shows a toast instead. One button sends text when the input holds
 * any, and otherwise opens or closes the menu.
 */
package com.gardarel.im.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.gardarel.im.R;
import com.gardarel.im.adapter.FacePageAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.NetUtil;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天信息输入组件
 * <p>
 * CommomMsgSend.java
 */
public class CommomMsgSend extends LinearLayout {
	@ViewInject(R.id.rdGroup)
	private RadioGroup rdGroup;
	@ViewInject(R.id.viewPager)
	private ViewPager viewPager;

	// 输入控件
	/** 输入框 */
	@ViewInject(R.id.edtInput)
	private MultiEditView edtInput;
	/** 输入方式 */
	@ViewInject(R.id.imbInputType)
	private ImageButton imbInputType;
	/** 语音 */
	@ViewInject(R.id.btnRecord)
	private RecordButton btnRecord;
	/** 表情 */
	@ViewInject(R.id.imbFace)
	private ImageButton imbFace;
	/** +或发送按钮 */
	@ViewInject(R.id.imbSendOrAdd)
	private ImageButton imbSendOrAdd;
	@ViewInject(R.id.linearMenu)
	private LinearLayout linearMenu;
	@ViewInject(R.id.linearInputText)
	private LinearLayout linearInputText;
	@ViewInject(R.id.frameFace)
	private FrameLayout frameFace;
	// 菜单控件
	/** 添加图片 */
	@ViewInject(R.id.imgSendPic)
	private ImageView imgSendPic;
	/** 照相 */
	@ViewInject(R.id.imgTakePhoto)
	private ImageView imgTakePhoto;
	/** 添加视频 */
	@ViewInject(R.id.imgSendVideo)
	private ImageView imgSendVideo;
	/** 添加文件 */
	@ViewInject(R.id.imgSendFile)
	private ImageView imgSendFile;
	// --------------------------------------------------------------------------
	// 接口
	public OnSendMsgClick onSendMsgClick;
	public OnSendVoiceClick onSendVoiceClick;
	public OnAddImgClick onAddImgClick;
	public OnAddVideoClick onAddVideoClick;
	public OnAddFileClick onAddFileClick;
	public OnTakePhotoClick onTakePhotoClick;

	/**
	 * Each face page lists 21 raw resource ids, twenty distinct ones followed by R.raw.b01 again;
	 * initFace passes the three pages to FacePageAdapter in this order.
	 */
	private final Integer[] facePage1 = { R.raw.b01, R.raw.b02, R.raw.b03,
			R.raw.b04, R.raw.b05, R.raw.b06, R.raw.b07, R.raw.b08, R.raw.b09,
			R.raw.b10, R.raw.b11, R.raw.b12, R.raw.b13, R.raw.b14, R.raw.b15,
			R.raw.b16, R.raw.b17, R.raw.b18, R.raw.b19, R.raw.b20, R.raw.b01 };
	private final Integer[] facePage2 = { R.raw.b21, R.raw.b22, R.raw.b23,
			R.raw.b24, R.raw.b25, R.raw.b26, R.raw.b27, R.raw.b28, R.raw.b29,
			R.raw.b30, R.raw.b31, R.raw.b32, R.raw.b33, R.raw.b34, R.raw.b35,
			R.raw.b36, R.raw.b37, R.raw.b38, R.raw.b39, R.raw.b40, R.raw.b01 };
	private final Integer[] facePage3 = { R.raw.b41, R.raw.b42, R.raw.b43,
			R.raw.b44, R.raw.b45, R.raw.b46, R.raw.b47, R.raw.b48, R.raw.b49,
			R.raw.b50, R.raw.b51, R.raw.b52, R.raw.b53, R.raw.b54, R.raw.b55,
			R.raw.b56, R.raw.b57, R.raw.b58, R.raw.b59, R.raw.b60, R.raw.b01 };

	/**
	 * Built from IConstant.DISKCACHE when the view is created; initAudioRecord makes this
	 * directory and hands it to the record button.
	 */
	private final String AUDIO_RECORD_PATH = IConstant.DISKCACHE+ "/audio";
	/** 不能发送语音    */
	private boolean isNoVoice=false;

	public void setOnSendMsgClick(OnSendMsgClick onSendMsgClick) {
		this.onSendMsgClick = onSendMsgClick;
	}

	public void setOnSendVoiceClick(OnSendVoiceClick onSendVoiceClick) {
		this.onSendVoiceClick = onSendVoiceClick;
	}

	public void setOnAddImgClick(OnAddImgClick onAddImgClick) {
		this.onAddImgClick = onAddImgClick;
	}
	
	public void setOnTakePhotoClick(OnTakePhotoClick onTakePhotoClick) {
		this.onTakePhotoClick = onTakePhotoClick;
	}
	public void setOnAddVideoClick(OnAddVideoClick onAddVideoClick) {
		this.onAddVideoClick = onAddVideoClick;
	}
	
	public void setOnAddFileClick(OnAddFileClick onAddFileClick) {
		this.onAddFileClick = onAddFileClick;
	}

	/**
	 * All three constructors end in init, so the view is built the same way whether it is created
	 * from code or from XML.
	 */
	public CommomMsgSend(Context context) {
		super(context);
		init(context);
	}

	public CommomMsgSend(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CommomMsgSend(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// --------------------------------------------------------------------------
	// 初始化
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so its own layout params are dropped and the MATCH_PARENT
		// width, wrapped height params below are applied in addView.
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.chat_msg_input_layout, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Injection must come before initFace, initAudioRecord and bindEvent, which all use the
		// injected fields and would fail on null views.
		ViewUtils.inject(this, layout);
		initFace();
		initAudioRecord();
		bindEvent();
		this.addView(layout, params);
	}

	private void initAudioRecord() {
		File fileAudioPath = new File(AUDIO_RECORD_PATH);
		// Created only when absent; the record button then receives this path as its save
		// location.
		if (!fileAudioPath.exists())
			fileAudioPath.mkdirs();
		btnRecord.setSavePath(AUDIO_RECORD_PATH);
	}

	private void initFace() {
		List<Integer[]> resList = new ArrayList<Integer[]>();
		resList.add(facePage1);
		resList.add(facePage2);
		resList.add(facePage3);
		FacePageAdapter adapter = new FacePageAdapter(getContext(), resList);
		adapter.setOnFaceItemClick(new FacePageAdapter.OnFaceItemClick() {
			@Override
			public void onClick(Integer res) {
				// A tapped face is passed to the input field's insertGif, not to any callback.
				edtInput.insertGif(res);

			}
		});
		viewPager.setAdapter(adapter);
	}

	// --------------------------------------------------------------------------
	private void bindEvent() {

		// 切换文字/语音输入
		imbInputType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both panels close before the mode switch, so neither stays open under the record
				// button or the text row.
				linearMenu.setVisibility(View.GONE);
				frameFace.setVisibility(View.GONE);
				if (linearInputText.getVisibility() == View.VISIBLE) {
					/** 不能发语音    */
					if(isNoVoice){
						Tools.openToastLong(getContext(),R.string.group_send_text);
					}else{
						linearInputText.setVisibility(View.GONE);
						btnRecord.setVisibility(View.VISIBLE);
						imbInputType.setImageResource(R.drawable.btn_keyboard);
					}
				} else {
					btnRecord.setVisibility(View.GONE);
					linearInputText.setVisibility(View.VISIBLE);
					imbInputType.setImageResource(R.drawable.btn_voice);
				}
			}
		});

		// 录音结束事件
		btnRecord.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
					@Override
					public void onFinishedRecord(String audioPath, int time) {
						// Banned accounts are stopped before the callback; an empty path or a
						// missing listener drops the recording silently.
						if(ChatMsgUtil.isBanned()){
							Tools.openToastLong(getContext(), "您的账号已被禁言");
							return ;
						}
						if (ObjectUtil.isNotEmpty(audioPath)&& ObjectUtil.isNotEmpty(onSendVoiceClick)) {
							onSendVoiceClick.sendVoiceClick(audioPath,time);
						}
					}
				});

		// 显示表情面板
		imbFace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the face panel hides the keyboard only if isKeyboardIsOpen reports the
				// input method active, and also closes the attachment menu; closing the panel
				// brings the keyboard back.
				if (frameFace.getVisibility() == View.GONE) {
					frameFace.setVisibility(View.VISIBLE);
					// 隐藏键盘
					boolean isOpen = isKeyboardIsOpen(getContext());
					if (isOpen) {
						hideKeyBoard(getContext());
					}
					// 关闭输入菜单
					boolean isOpenMenu = linearMenu.isShown();
					if (isOpenMenu) {
						linearMenu.setVisibility(View.GONE);
					}
				} else {
					frameFace.setVisibility(View.GONE);
					showKeyBoard(getContext());
				}
			}
		});

		// +号或发送点击事件
		imbSendOrAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ban check comes first, so a banned account can neither send nor open the
				// attachment menu.
				if(ChatMsgUtil.isBanned()){
					Tools.openToastLong(getContext(), "您的账号已被禁言");
					return ;
				}
				String strInput = edtInput.getText().toString();
				if (ObjectUtil.isNotEmpty(strInput)) {
					// 发送消息
					int netstatus = NetUtil.getNetworkState(App.getInstance());
					if (netstatus == 0) {
						Tools.openToastShort(getContext(),"网络连接失败，请检查网络设置");
						return;
					} 
					
					// The input is cleared only when a listener took the message, so without one
					// the text stays in the field.
					if (ObjectUtil.isNotEmpty(onSendMsgClick)) {
						onSendMsgClick.sendMsgClick(strInput);
						// 重置输入框
						edtInput.setText("");
					}
				} else {
					// With an empty input the button acts as +: the face panel and keyboard are
					// hidden and the menu toggles.
					frameFace.setVisibility(View.GONE);
					hideKeyBoard(getContext());
					if (linearMenu.getVisibility() == View.VISIBLE) {
						linearMenu.setVisibility(View.GONE);
					} else {
						linearMenu.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// 编辑内容变化
		edtInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the button icon in step with the send-or-add rule above: any text shows
				// the send icon, an empty field shows the add icon.
				int len = s.length();
				if (len > 0) {
					imbSendOrAdd.setImageResource(R.drawable.btn_msg_send);
				} else {
					imbSendOrAdd.setImageResource(R.drawable.btn_input_add);
				}
			}
		});

		// 编辑框获得焦点，隐藏表情
		edtInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus moves the keyboard and face panel in opposite directions: gaining focus
				// closes faces and shows the keyboard, losing it hides the keyboard.
				if (hasFocus) {
					frameFace.setVisibility(View.GONE);
					showKeyBoard(getContext());
				} else {
					hideKeyBoard(getContext());
				}
			}
		});

		// 点击编辑框，隐藏表情
		edtInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on an already focused field fires no focus change, so this click handler
				// also closes the face panel.
				if (frameFace.getVisibility() == View.VISIBLE) {
					frameFace.setVisibility(View.GONE);
				}
			}
		});

		// 照相
		imgTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The four menu items share one pattern: ban check, then the optional listener;
				// with no listener set the tap does nothing.
				if(ChatMsgUtil.isBanned()){
					Tools.openToastLong(getContext(), "您的账号已被禁言");
					return ;
				}
				if(ObjectUtil.isNotEmpty(onTakePhotoClick)){
					onTakePhotoClick.takePhotoClick();
				}
				
			}
		});
		
		// 添加图片点击事件
		imgSendPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ChatMsgUtil.isBanned()){
					Tools.openToastLong(getContext(), "您的账号已被禁言");
					return ;
				}
				if (ObjectUtil.isNotEmpty(onAddImgClick)) {
					onAddImgClick.addImgClick();
				}
			}
		});
		
		// 添加视频
		imgSendVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ChatMsgUtil.isBanned()){
					Tools.openToastLong(getContext(), "您的账号已被禁言");
					return ;
				}
				if (ObjectUtil.isNotEmpty(onAddVideoClick)) {
					onAddVideoClick.addVideoClick();
				}
			}
		});
		
		// 添加文件
		imgSendFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ChatMsgUtil.isBanned()){
					Tools.openToastLong(getContext(), "您的账号已被禁言");
					return ;
				}
				if (ObjectUtil.isNotEmpty(onAddFileClick)) {
					onAddFileClick.addFileClick();
				}
			}
		});

		// 表情分页切换
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * Set before the user taps the input-type button; it only blocks switching into voice mode,
	 * not a record button already shown.
	 */
	public void setNoVoice(boolean isNoVoice){
		this.isNoVoice=isNoVoice;
	}
	
	// 隐藏或显示键盘
	@SuppressWarnings("unused")
	private void hideOrShowInputKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 输入法是否准备显示
	private boolean isKeyboardIsOpen(Context context) {
		InputMethodManager mInputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses InputMethodManager.isActive(), so it reports whether the input method is serving a
		// view, which can be true while the keyboard is hidden.
		return mInputMethodManager.isActive();
	}

	// 显示键盘
	private void showKeyBoard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which hideKeyBoard does
		// on focus loss and when panels open.
		imm.showSoftInput(edtInput, InputMethodManager.SHOW_FORCED);
	}

	public void hideKeyBoard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the input field's window token, so it hides the keyboard for the window holding
		// this bar; public so hosts can call it too.
		imm.hideSoftInputFromWindow(edtInput.getWindowToken(), 0);
	}

	/**
	 * Lets the host close the attachment menu without touching the face panel or keyboard.
	 */
	public void goneSendMenu() {
		linearMenu.setVisibility(View.GONE);
	}

	// --------------------------------------------------------------------------
	// 接口
	public interface OnSendMsgClick {
		/**
		 * Receives the raw text of the input field; called only when it is non-empty, the network
		 * check passed and the account is not banned.
		 */
		void sendMsgClick(String message);
	}

	public interface OnSendVoiceClick {
		/**
		 * Receives the save path and time reported by RecordButton when a recording finishes.
		 */
		void sendVoiceClick(String savePath,int time);
	}
	

	public interface OnAddImgClick {
		void addImgClick();
	}

	public interface OnTakePhotoClick {
		void takePhotoClick();
	}
	public interface OnAddVideoClick {
		void addVideoClick();
	}
	
	public interface OnAddFileClick {
		void addFileClick();
	}

}
