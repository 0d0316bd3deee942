/*
 * Lets the user browse external storage, pick up to three files and return them to the caller.
 * showFileDirectoty rebuilds three lists for one directory (folders, files, and both joined),
 * resets the selection and writes the path into txtFileDir. That text also serves as the
 * current-directory state that goBack reads. Item clicks either open a folder or toggle a file's
 * selection icon, keeping arraySelect and the title counter in step. The right title button
 * returns the selection as the activity result, and the Back key moves up one folder.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.FileManageAdapter;
import com.gardarel.im.model.FileVo;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择要发送的文件
 */
@ContentView(R.layout.selectd_file_layout)
public class SelectdFileActivity extends BaseActivity {

	@ViewInject(R.id.listFile)
	private ListView listFile;
	@ViewInject(R.id.txtFileDir)
	private TextView txtFileDir;
	@ViewInject(R.id.txtFileGoBack)
	private TextView txtFileGoBack;

	private FileManageAdapter adapterFile = null;

	/**
	 * Adapter positions index this list, folders first and then files, so click handling reads it
	 * with the clicked position.
	 */
	private List<FileVo> arrayFileTotal = new ArrayList<FileVo>();// 文件夹+文件
	private List<FileVo> arrayDir = new ArrayList<FileVo>();// 文件夹
	private List<FileVo> arrayFile = new ArrayList<FileVo>();// 文件

	/**
	 * Concatenating with an empty string turns the storage directory into its path text, which
	 * goBack compares with the displayed path to stop at the root.
	 */
	private static final String ROOT_PATH = "" + Environment.getExternalStorageDirectory();

	/** 记录选择的文件的集合 */
	private ArrayList<FileVo> arraySelect = new ArrayList<FileVo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, true, "发送文件", "发文件(0)", R.drawable.btn_yellow_common_round);
		initView();
		bindEvent();
	}

	private void initView() {
		adapterFile = new FileManageAdapter(this);
		this.listFile.setAdapter(adapterFile);

		showFileDirectoty(ROOT_PATH);
	}

	Comparator<FileVo> comparator = new Comparator<FileVo>() {
		public int compare(FileVo lhs, FileVo rhs) {
			// Uses plain String.compareTo, so the order is case-sensitive: "Zip" sorts before
			// "apk".
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	/**
	 * @Title: showFileDirectoty
	 * @Description: 显示文件或文件夹
	 */
	private void showFileDirectoty(String path) {
		// A selection lasts only within one directory: entering or leaving a folder drops any
		// picked files and resets the counter to zero.
		arraySelect.clear();
		if (ObjectUtil.isNotEmpty(this.txtRight)) {
			this.txtRight.setText("发文件(0)");
		}
		arrayFileTotal.clear();
		arrayDir.clear();
		arrayFile.clear();
		File file = new File(path);
		File[] files = file.listFiles();
		// 目录无法读取时 listFiles 返回 null
		if (files != null) {
			for (File f : files) {
				FileVo fileVo = new FileVo();
				if (f.isDirectory()) {
					fileVo.setImgFileId(R.drawable.icon_file_folder);
					fileVo.setImgRightId(R.drawable.icon_right);
					fileVo.setName(f.getName());
					fileVo.setPath(f.getPath());
					arrayDir.add(fileVo);
				} else {
					fileVo.setImgFileId(R.drawable.icon_file);
					fileVo.setImgRightId(R.drawable.icon_letter_unselected);
					fileVo.setName(f.getName());
					fileVo.setPath(f.getPath());
					arrayFile.add(fileVo);
				}
			}
		}
		// 排序
		Collections.sort(arrayDir, comparator);
		Collections.sort(arrayFile, comparator);

		// Folders are added before files, so they appear at the top of the list.
		arrayFileTotal.addAll(arrayDir);
		arrayFileTotal.addAll(arrayFile);
		this.adapterFile.setList(arrayFileTotal);

		txtFileDir.setText(path);

	}

	@Override
	public void bindEvent() {

		this.listFile.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileVo fileVo = arrayFileTotal.get(position);
				String path = fileVo.getPath();
				File file = new File(path);
				// Missing or unreadable entries do nothing when clicked.
				if (file.exists() && file.canRead()) {
					if (file.isDirectory()) {
						showFileDirectoty(path);
					} else {
						// 改变图标
						int idex = arrayFileTotal.indexOf(fileVo);
						// The entry is removed and put back at its old index, so its place in the
						// list stays the same after the icon changes.
						arrayFileTotal.remove(fileVo);
						if (fileVo.getImgRightId() == R.drawable.icon_letter_unselected) {
							// At most three files may be picked; a fourth tap shows a toast and
							// leaves that file unselected.
							if (arraySelect.size() + 1 <= 3) {
								fileVo.setImgRightId(R.drawable.icon_letter_selected);
								arraySelect.add(fileVo);
							} else {
								Tools.openToastShort(SelectdFileActivity.this, "单次发送文件不能超过3个");
							}
							arrayFileTotal.add(idex, fileVo);
						} else {
							fileVo.setImgRightId(R.drawable.icon_letter_unselected);
							arrayFileTotal.add(idex, fileVo);
							arraySelect.remove(fileVo);
						}
						// The title shows the new count, e.g. "发文件(2)" after two picks.
						txtRight.setText("发文件(" + arraySelect.size() + ")");
						adapterFile.setList(arrayFileTotal);
					}
				}
			}
		});
		this.setOnRightBtnClick(new RightBtnOnClick() {

			public void onRightClick() {
				// With no picked file, nothing is returned and a toast asks the user to pick one.
				if (ObjectUtil.isNotEmpty(arraySelect)) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("fileList", arraySelect);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Tools.openToastShort(
							SelectdFileActivity.this, R.string.no_pick_file);
				}

			}
		});
		this.txtFileGoBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void goBack() {
		// 后退
		String path = this.txtFileDir.getText().toString();
		File f = new File(path);
		// At the root this does nothing, so browsing never goes above external storage.
		if (!path.equals(ROOT_PATH)) {
			showFileDirectoty(f.getParent());
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// The Back key-down event is not passed to super, so it moves up one folder instead of
		// closing the screen.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {// 在activity中按的返回键
			goBack();
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
