/*
 * An EditText that inserts face images as text tags with an ImageSpan over them, so the text keeps
 * the tag while the user sees the picture.
 */
package com.gardarel.im.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 可插入表情的输入框
 */
public class MultiEditView extends EditText {

	public MultiEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 在光标处插入表情：文本为&lt;image:N/&gt;（N为raw资源名bNN中的编号，与ChatMsgUtil的faceReg一致），显示为表情图片
	 */
	public void insertGif(Integer rawResId) {
		String resName = getResources().getResourceEntryName(rawResId);
		// The resource entry name must be one character followed by digits, so an entry named b05
		// gives <image:5/>. Any other form makes parseInt throw.
		String faceTag = "<image:" + Integer.parseInt(resName.substring(1)) + "/>";

		BitmapDrawable faceDrawable = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), rawResId));
		// The image is sized to one line height so it fits inline with the text.
		int size = getLineHeight();
		faceDrawable.setBounds(0, 0, size, size);
		SpannableString spanStr = new SpannableString(faceTag);
		spanStr.setSpan(new ImageSpan(faceDrawable, ImageSpan.ALIGN_BOTTOM), 0, faceTag.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// 替换选中内容或插入到光标处
		Editable text = getText();
		// A selection end can be -1 when there is no cursor, so both ends are clamped to 0 and put
		// in order, since replace needs start <= end.
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		text.replace(Math.min(start, end), Math.max(start, end), spanStr);
	}
}
