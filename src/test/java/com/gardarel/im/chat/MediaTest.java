package com.gardarel.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.ui.activity.SelectdFileActivity;
import com.gardarel.im.ui.activity.SelectdImageActivity;
import com.gardarel.im.ui.activity.SelectdVideoActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.VideoRecorderActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.widget.RecordButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaTest extends ChatTestBase {

	/**
	 * The device's media store: the pictures and videos on it (path; for videos id, path, duration, size),
	 * and the files it scans (given a content uri that opens them).
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		static final List<Object[]> images = new ArrayList<>(), videos = new ArrayList<>();
		static final List<String> scanned = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (scanned.size() - 1)));
			return out;
		}

		/** The file behind a uri: a file uri's path, or the scanned file a content uri was given for. */
		static File fileOf(Uri uri) {
			return new File("file".equals(uri.getScheme()) ? uri.getPath() : scanned.get(Integer.parseInt(uri.getLastPathSegment())));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] row : uri.getPath().contains("images") ? images : videos) {
				c.addRow(row);
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void mediaStore() {
		MediaStoreStandIn.images.clear();
		MediaStoreStandIn.videos.clear();
		MediaStoreStandIn.scanned.clear();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	static File file(String dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** The device's recorder writes the recording into the output file of the MediaRecorder held in a field. */
	static void recorded(Object owner, String field, String content) throws Exception {
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		file(null, shadowOf((MediaRecorder) f.get(owner)).getOutputPath(), content);
	}

	/** What the partner receives: the media message sent once the upload succeeded, and the uploaded file. */
	static String[] received(ChatPartner lisi, String type) throws Exception {
		String data = lisi.receive(1547)[3];
		Matcher m = Pattern.compile("<media type=\\\\\"" + type + "\\\\\".* name=\\\\\"([^\\\\]*)\\\\\" path=\\\\\"([^\\\\]*)\\\\\"/>").matcher(data);
		assertTrue(data, m.find());
		try (InputStream in = new URL(m.group(2)).openStream()) {
			return new String[] { m.group(1), new String(in.readAllBytes(), "UTF-8") };
		}
	}

	static void waitSaved(int count) {
		waitFor(() -> DbIMUtils.findAll(ChatHistoryVo.class).size() == count);
	}

	/** Opens the composer's + menu and taps one of its entries. */
	static void menu(SingleChatActivity chat, int id) {
		chat.findViewById(R.id.imbSendOrAdd).performClick();
		chat.findViewById(id).performClick();
	}

	/** Hands the result of a finished picker to the chat that started it. */
	static void returnTo(Activity chat, Activity picker) {
		assertTrue(picker.isFinishing());
		shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** [51] A picture picked from the gallery is uploaded and sent as a picture message. */
	@Test
	public void sendPictureFromGallery() throws Exception {
		File pic = file(main.getCacheDir().getPath(), "cat.jpg", "jpeg bytes");
		MediaStoreStandIn.images.add(new Object[] { pic.getPath() });
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendPic);
		SelectdImageActivity picker = next(chat, SelectdImageActivity.class).get();
		picker.findViewById(R.id.txtRight).performClick();
		assertEquals("请选择要发送的图片", ShadowToast.getTextOfLatestToast());
		((GridView) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		picker.findViewById(R.id.txtRight).performClick();
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			returnTo(chat, picker);
			assertEquals(2, (int) shown(chat).get(0).getData_type());
			waitSaved(1);
			assertArrayEquals(new String[] { "cat.jpg", "jpeg bytes" }, received(lisi, "image"));
		}
		ChatHistoryVo his = DbIMUtils.findAll(ChatHistoryVo.class).get(0);
		assertEquals(2, (int) his.getMsgType());
		assertEquals(pic.getPath(), his.getAttachmentUrl());
	}

	/** [52] The camera's photo is sent; a cancelled camera sends nothing. */
	@Test
	public void takeAndSendPhoto() throws Exception {
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgTakePhoto);
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(chat).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(0, shown(chat).size());

		chat.findViewById(R.id.imgTakePhoto).performClick();
		camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the camera writes into the file it is given; it makes no folders
		try (OutputStream out = new FileOutputStream(MediaStoreStandIn.fileOf(output))) {
			out.write("photo".getBytes("UTF-8"));
		}
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
			waitSaved(1);
			assertEquals("photo", received(lisi, "image")[1]);
		}
	}

	/** [53] Holding the record button records a voice message that is sent with its length. */
	@Test
	public void recordAndSendVoice() throws Exception {
		SingleChatActivity chat = openChat(10002);
		chat.findViewById(R.id.imbInputType).performClick();
		RecordButton record = chat.findViewById(R.id.btnRecord);
		assertTrue(record.isShown());
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("松开 结束", record.getText().toString());
		recorded(record, "mRecorder", "amr voice");
		long start = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() - start > 1100);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			assertEquals("1\"", ((TextView) row(chat, 0).findViewById(R.id.txtAudioTime)).getText().toString());
			waitSaved(1);
			String data = lisi.receive(1547)[3];
			assertTrue(data, data.contains("type=\\\"audio\\\"") && data.contains("duration=\\\"1\\\""));
		}
	}
}
