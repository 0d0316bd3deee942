package com.gardarel.im.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FileVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.ui.activity.PhotoScaleActivity;
import com.gardarel.im.ui.activity.SelectdFileActivity;
import com.gardarel.im.ui.activity.SelectdImageActivity;
import com.gardarel.im.ui.activity.SelectdVideoActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.VideoRecorderActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.MediaPlayerUtil;
import com.gardarel.im.widget.RecordButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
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

	/** The recorder held in a field, having written the recording into its output file as the device does. */
	static ShadowMediaRecorder recorded(Object owner, String field, String content) throws Exception {
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) f.get(owner));
		file(null, recorder.getOutputPath(), content);
		return recorder;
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

	static List<String> names(ListView list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			l.add(((FileVo) list.getAdapter().getItem(i)).getName());
		}
		return l;
	}

	static void tap(ListView list, String name) {
		int i = names(list).indexOf(name);
		list.performItemClick(null, i, i);
	}

	/** [54] Files picked while browsing folders go out one message each; the checks on the picks. */
	@Test
	public void sendFilesBrowsingFolders() throws Exception {
		Field rootPath = SelectdFileActivity.class.getDeclaredField("ROOT_PATH");
		rootPath.setAccessible(true);
		String root = (String) rootPath.get(null);
		for (String name : new String[] { "d.txt", "a.txt", "c.doc", "b.pdf" }) {
			file(root + "/docs", name, "content of " + name);
		}
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendFile);
		SelectdFileActivity picker = next(chat, SelectdFileActivity.class).get();
		ListView list = picker.findViewById(R.id.listFile);
		tap(list, "docs");
		assertEquals(root + "/docs", text(picker, R.id.txtFileDir));
		assertEquals(List.of("a.txt", "b.pdf", "c.doc", "d.txt"), names(list));
		for (String name : names(list)) {
			tap(list, name);
		}
		assertEquals("单次发送文件不能超过3个", ShadowToast.getTextOfLatestToast());
		assertEquals("发文件(3)", text(picker, R.id.txtRight));
		tap(list, "c.doc");
		assertEquals("发文件(2)", text(picker, R.id.txtRight));
		picker.findViewById(R.id.txtFileGoBack).performClick();
		assertEquals(root, text(picker, R.id.txtFileDir));
		assertEquals("发文件(0)", text(picker, R.id.txtRight));
		picker.findViewById(R.id.txtRight).performClick();
		assertEquals("请选择要发送的文件", ShadowToast.getTextOfLatestToast());

		tap(list, "docs");
		tap(list, "a.txt");
		tap(list, "b.pdf");
		picker.findViewById(R.id.txtRight).performClick();
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			returnTo(chat, picker);
			assertEquals("a.txt", shown(chat).get(0).getName());
			assertEquals(5, (int) shown(chat).get(1).getData_type());
			waitSaved(2);
			List<String> got = List.of(String.join(":", received(lisi, "file")), String.join(":", received(lisi, "file")));
			assertTrue(got.toString(), got.contains("a.txt:content of a.txt") && got.contains("b.pdf:content of b.pdf"));
		}
	}

	/** [55] A video picked from the device's videos is sent. */
	@Test
	public void sendPickedVideo() throws Exception {
		File clip = file(main.getCacheDir().getPath(), "clip.mp4", "mp4 bytes");
		MediaStoreStandIn.videos.add(new Object[] { 1L, clip.getPath(), 65000L, 2048L });
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendVideo);
		SelectdVideoActivity picker = next(chat, SelectdVideoActivity.class).get();
		GridView grid = picker.findViewById(R.id.gdvVideo);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("01:05", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.txt_video_duration)).getText().toString());
		grid.performItemClick(null, 1, 1);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			returnTo(chat, picker);
			assertEquals(4, (int) shown(chat).get(0).getData_type());
			waitSaved(1);
			assertArrayEquals(new String[] { "clip.mp4", "mp4 bytes" }, received(lisi, "video"));
		}
	}

	/** [55] A video recorded with the camera (tile 0 of the video picker) is sent once confirmed. */
	@Test
	public void recordAndSendVideo() throws Exception {
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendVideo);
		SelectdVideoActivity picker = next(chat, SelectdVideoActivity.class).get();
		((GridView) picker.findViewById(R.id.gdvVideo)).performItemClick(null, 0, 0);
		VideoRecorderActivity recorder = next(picker, VideoRecorderActivity.class).get();
		SurfaceView preview = recorder.findViewById(R.id.sfvVideoRecorder);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 320, 320);
		}
		View start = recorder.findViewById(R.id.btnVideoStart);
		start.performLongClick();
		assertEquals("正在录制...", text(recorder, R.id.txtVideoTip));
		ShadowMediaRecorder media = recorded(recorder, "mMediaRecorder", "recorded mp4");
		assertEquals(MediaRecorder.VideoSource.CAMERA, media.getVideoSource());
		assertEquals(320 * 1024, media.getVideoEncodingBitRate());
		waitFor(() -> !text(recorder, R.id.txtVideoTime).equals("00:00:00"));
		start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("录制结束。", text(recorder, R.id.txtVideoTip));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("录制完成,是否发送?", ((TextView) confirm.findViewById(R.id.txtDialogDesc)).getText().toString());
		confirm.findViewById(R.id.txtDialogConfirm).performClick();
		returnTo(picker, recorder);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			returnTo(chat, picker);
			waitSaved(1);
			assertEquals("recorded mp4", received(lisi, "video")[1]);
		}
	}

	/** [56] Tapping a received picture shows it full screen. */
	@Test
	public void receivedPictureFullScreen() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			lisi.sendMedia(10001, "image", "sun.jpg", "jpeg".getBytes("UTF-8"), 0);
			waitFor(() -> shown(chat).size() == 1);
		}
		row(chat, 0).findViewById(R.id.imgInPicture).performClick();
		PhotoScaleActivity photo = next(chat, PhotoScaleActivity.class).get();
		assertEquals(shown(chat).get(0).getAttachSerUrl(), photo.getIntent().getStringExtra("imgUrl"));
		assertEquals("1/1", text(photo, R.id.txtPage));
	}

	/** [57] A received voice message is downloaded first, then plays on tap. */
	@Test
	public void playReceivedVoice() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			lisi.sendMedia(10001, "audio", "hello.amr", "amr".getBytes("UTF-8"), 3);
			waitFor(() -> shown(chat).size() == 1);
		}
		String local = shown(chat).get(0).getAttaLocUrl();
		assertEquals("amr", new String(Files.readAllBytes(new File(local).toPath()), "UTF-8"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = row(chat, 0);
		assertEquals("3\"", ((TextView) row.findViewById(R.id.txtAudioTime)).getText().toString());
		row.findViewById(R.id.linearAudio).performClick();
		assertTrue(MediaPlayerUtil.getInstance().isPlaying());
	}

	/** [58] Tapping a received video downloads it, then hands it to the video player. */
	@Test
	public void downloadAndPlayVideo() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			lisi.sendMedia(10001, "video", "trip.mp4", "trip video".getBytes("UTF-8"), 5);
			waitFor(() -> shown(chat).size() == 1);
		}
		row(chat, 0).findViewById(R.id.txtPlay).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent player = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		assertEquals("trip video", new String(Files.readAllBytes(new File(player.getData().getPath()).toPath()), "UTF-8"));
	}

	/** [59] A received file is downloaded (label 下载 becomes 打开), then opened by an app for its type. */
	@Test
	public void downloadAndOpenFile() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			lisi.sendMedia(10001, "file", "report.pdf", "pdf".getBytes("UTF-8"), 0);
			waitFor(() -> shown(chat).size() == 1);
		}
		TextView download = row(chat, 0).findViewById(R.id.txtDownload);
		assertEquals("下载", download.getText().toString());
		download.performClick();
		waitFor(() -> download.getText().toString().equals("打开"));
		download.performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertTrue(open.getData().getPath().endsWith("/file/report.pdf"));
	}
}
