/*
 * Robolectric tests of media in the single chat. They cover sending pictures, camera photos,
 * voice, files and videos from zhangsan to lisi, and downloading and playing the media lisi sends
 * back. A ContentProvider registered under the MediaStore authority before each test serves the
 * picture and video rows and records the paths the app asks it to scan. Recorders get content by
 * writing a file at their output path, and Robolectric's media player shadow is told which sources
 * play or fail. Sent media is checked on lisi's side through received; incoming media is planted
 * by uploading a file to the server's store and having lisi send a media message pointing at it.
 */
package com.gardarel.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FileVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.ui.activity.PhotoScaleActivity;
import com.gardarel.im.ui.activity.SelectdFileActivity;
import com.gardarel.im.ui.activity.SelectdImageActivity;
import com.gardarel.im.ui.activity.SelectdVideoActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.VideoRecorderActivity;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.MediaPlayerUtil;
import com.gardarel.im.widget.RecordButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaTest extends ChatTestBase {

	/** The device's media store: pictures (path), videos (id, path, duration, size), scanned files. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows a test adds become query results in insertion order. The lists are static, so
		 * mediaStore clears them before each test.
		 */
		static final List<Object[]> images = new ArrayList<>(), videos = new ArrayList<>();
		static final List<String> scanned = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns come from the app's own projection, so a row's values must follow the order
			// the app asks for. A uri whose path contains images gets the picture rows; every
			// other uri gets the video rows.
			MatrixCursor c = new MatrixCursor(projection);
			(uri.getPath().contains("images") ? images : videos).forEach(c::addRow);
			return c;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Every call is taken as a scan of path, whatever its method. The uri returned ends in
			// that path's index in scanned, so the first scan ends in /0, and fileOf maps it back.
			scanned.add(path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (scanned.size() - 1)));
			return out;
		}

		/** The file behind a file uri or a content uri given for a scanned file. */
		static File fileOf(Uri uri) {
			// A content uri's last segment is read as an index into scanned.
			return new File("file".equals(uri.getScheme()) ? uri.getPath() : scanned.get(Integer.parseInt(uri.getLastPathSegment())));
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
		// Makes the app's MediaStore queries and calls reach this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	static File file(String path, String content) throws Exception {
		// Creates missing parent folders and overwrites any existing file.
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The recorder in a field, having written the recording into its output file as the device does. */
	static ShadowMediaRecorder recorded(Object owner, String field, String content) throws Exception {
		// Reads the private recorder field by reflection, so the name passed must match the field
		// in the class under test.
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) f.get(owner));
		// getOutputPath is the file the app gave the recorder, so this is only called after the
		// press or long click that starts recording.
		file(recorder.getOutputPath(), content);
		return recorder;
	}

	/** The media message lisi receives: its type, then the name and content of the file at its URL. */
	String received() throws Exception {
		// Blocks on lisi's next message with code 1547. formatMsgData runs before the name and
		// server URL are read from the message.
		MessageVo m = JsonTools.getObject(lisi.receive(1547), MessageVo.class);
		ChatMsgUtil.formatMsgData(m);
		try (InputStream in = new URL(m.getAttachSerUrl()).openStream()) {
			// Gives type:name:content, for example 2:cat.jpg:jpeg bytes for a picture.
			return m.getData_type() + ":" + m.getName() + ":" + new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** lisi stores the file in the server's file store, then sends its media message. */
	void sendMedia(String type, String name, String content, int duration) throws Exception {
		// The file store is laid out by day (yyyyMMdd), and the URL in the message uses the same
		// date, so both are built from today.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		RawClient.upload(date, name, content.getBytes("UTF-8"));
		// The content length is sent as the size; for these ASCII texts it equals the byte count.
		lisi.p2p(10002, "李四", 10001, RawClient.media(type, name, content.length(), duration, IConstant.IM_DOWNLOAD_PRE + "/" + date + "/" + name));
	}

	/** Opens the composer's + menu and taps one of its entries. */
	static void menu(Activity chat, int id) {
		// With the input empty, this button opens the menu instead of sending.
		chat.findViewById(R.id.imbSendOrAdd).performClick();
		chat.findViewById(id).performClick();
	}

	/** Hands the result of a finished screen to the one that started it. */
	static void returnTo(Activity caller, Activity done) {
		// Passes the finished screen's result code and data to the caller, under the intent the
		// caller started it with. Fails unless that screen finished itself.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static void touch(View v, int action) {
		// Every touch lands at y -1000, above the view, so the ACTION_MOVE in voiceRecordingRules
		// counts as sliding up.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, -1000, 0));
	}

	static SelectdImageActivity pickPicture(SingleChatActivity chat) {
		menu(chat, R.id.imgSendPic);
		// Taps the first picture in the grid, then txtRight confirms the choice.
		SelectdImageActivity picker = next(chat, SelectdImageActivity.class).get();
		((GridView) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		picker.findViewById(R.id.txtRight).performClick();
		return picker;
	}

	/** A picture picked from the gallery is uploaded and sent as a picture message. */
	@Test
	public void sendPictureFromGallery() throws Exception {
		File pic = file(App.getInstance().getCacheDir() + "/cat.jpg", "jpeg bytes");
		MediaStoreStandIn.images.add(new Object[] { pic.getPath() });
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendPic);
		SelectdImageActivity picker = next(chat, SelectdImageActivity.class).get();
		// Confirming with nothing picked only shows a toast.
		picker.findViewById(R.id.txtRight).performClick();
		assertEquals("请选择要发送的图片", ShadowToast.getTextOfLatestToast());
		((GridView) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		picker.findViewById(R.id.txtRight).performClick();
		returnTo(chat, picker);
		// The bubble appears at once with data type 2, before the upload is done.
		assertEquals(2, (int) shown(chat).get(0).getData_type());
		waitSaved(1);
		assertEquals("2:cat.jpg:jpeg bytes", received());
		// The local history keeps the picture's device path as its attachment.
		assertEquals(pic.getPath(), DbIMUtils.findAll(ChatHistoryVo.class).get(0).getAttachmentUrl());
	}

	/** A failed upload leaves the bubble but sends and saves nothing; tapping it opens nothing. */
	@Test
	public void failedUploadSendsNothing() throws Exception {
		// No file exists at this path, so the upload fails.
		MediaStoreStandIn.images.add(new Object[] { "/nowhere/gone.jpg" });
		SingleChatActivity chat = openChat(10002);
		returnTo(chat, pickPicture(chat));
		// Gives the failed upload time to report.
		settle();
		assertEquals("文件发送失败", ShadowToast.getTextOfLatestToast());
		send(chat, "after");
		// lisi's next message is the text, so the picture was never sent.
		assertEquals("after", JsonTools.getObject(lisi.receive(1547), MessageVo.class).getMsg_data());
		assertEquals(1, DbIMUtils.findAll(ChatHistoryVo.class).size());
		row(chat, 0).findViewById(R.id.imgOutPicture).performClick();
		// Tapping a failed picture bubble starts no screen.
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	/** The camera's photo is sent; a cancelled camera sends nothing. */
	@Test
	public void takeAndSendPhoto() throws Exception {
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgTakePhoto);
		// The camera is started for a result with ACTION_IMAGE_CAPTURE.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A cancelled result adds no bubble.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(0, shown(chat).size());
		chat.findViewById(R.id.imgTakePhoto).performClick();
		// Clicked directly, without reopening the menu. fileOf turns either kind of uri the app
		// puts in EXTRA_OUTPUT into the file to write.
		camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		// the camera writes the file it is given and makes no folders
		Files.write(MediaStoreStandIn.fileOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), "photo".getBytes("UTF-8"));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		waitSaved(1);
		// The sent name ends in .jpg and carries the written content.
		assertTrue(received().endsWith(".jpg:photo"));
	}

	/** Holding the record button records a voice message, sent with its length. */
	@Test
	public void recordAndSendVoice() throws Exception {
		SingleChatActivity chat = openChat(10002);
		// imbInputType switches the composer to voice, which shows the record button.
		chat.findViewById(R.id.imbInputType).performClick();
		RecordButton record = chat.findViewById(R.id.btnRecord);
		assertTrue(record.isShown());
		touch(record, MotionEvent.ACTION_DOWN);
		assertEquals("松开 结束", record.getText().toString());
		// Pressing starts recording, so mRecorder is set by now.
		recorded(record, "mRecorder", "amr voice");
		long start = System.currentTimeMillis();
		// A little over a second, enough to pass the too-short check; the bubble shows whole
		// seconds, 1".
		waitFor(() -> System.currentTimeMillis() - start > 1100);
		touch(record, MotionEvent.ACTION_UP);
		assertEquals("1\"", text(row(chat, 0), R.id.txtAudioTime));
		waitSaved(1);
		assertTrue(received().endsWith(".amr:amr voice"));
	}

	/** Voice: too short is dropped and told, sliding up cancels silently, a banned account (wujiu) is told after recording. */
	@Test
	public void voiceRecordingRules() throws Exception {
		SingleChatActivity chat = openChat(10002);
		chat.findViewById(R.id.imbInputType).performClick();
		RecordButton record = chat.findViewById(R.id.btnRecord);
		touch(record, MotionEvent.ACTION_DOWN);
		// Released at once: the recording is dropped with a toast.
		touch(record, MotionEvent.ACTION_UP);
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		// Clears the toast so the cancel below can be shown to add none.
		ShadowToast.reset();
		touch(record, MotionEvent.ACTION_DOWN);
		String path = recorded(record, "mRecorder", "voice").getOutputPath();
		// The move slides up, and the release then deletes the recording file without a toast.
		touch(record, MotionEvent.ACTION_MOVE);
		touch(record, MotionEvent.ACTION_UP);
		assertFalse(new File(path).exists());
		assertNull(ShadowToast.getTextOfLatestToast());
		// bannedChat logs wujiu in instead of zhangsan and opens a new chat screen.
		SingleChatActivity banned = bannedChat();
		banned.findViewById(R.id.imbInputType).performClick();
		RecordButton button = banned.findViewById(R.id.btnRecord);
		touch(button, MotionEvent.ACTION_DOWN);
		recorded(button, "mRecorder", "voice");
		long start = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() - start > 1100);
		touch(button, MotionEvent.ACTION_UP);
		// The ban is reported only after recording, and no bubble is added.
		assertEquals("您的账号已被禁言", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shown(banned).size());
	}

	static List<String> names(ListView list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			l.add(((FileVo) list.getAdapter().getItem(i)).getName());
		}
		return l;
	}

	static void tap(ListView list, String... names) {
		for (String name : names) {
			// Looks each name up in the current list, since opening or leaving a folder replaces
			// the items.
			int i = names(list).indexOf(name);
			list.performItemClick(null, i, i);
		}
	}

	/** Files picked while browsing folders go out one message each; at most 3, none told, leaving a folder drops them. */
	@Test
	public void sendFilesBrowsingFolders() throws Exception {
		// ROOT_PATH is the picker's private starting folder, read so the test files go under it.
		Field rootPath = SelectdFileActivity.class.getDeclaredField("ROOT_PATH");
		rootPath.setAccessible(true);
		String root = (String) rootPath.get(null);
		for (String name : new String[] { "d.txt", "a.txt", "c.doc", "b.pdf" }) {
			file(root + "/docs/" + name, "content of " + name);
		}
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendFile);
		SelectdFileActivity picker = next(chat, SelectdFileActivity.class).get();
		ListView list = picker.findViewById(R.id.listFile);
		tap(list, "docs");
		assertEquals(root + "/docs", text(picker, R.id.txtFileDir));
		// Files are listed sorted by name.
		assertEquals(List.of("a.txt", "b.pdf", "c.doc", "d.txt"), names(list));
		// The fourth pick exceeds the limit of 3 and is refused with a toast; the count stays at
		// 3.
		tap(list, "a.txt", "b.pdf", "c.doc", "d.txt");
		assertEquals("单次发送文件不能超过3个", ShadowToast.getTextOfLatestToast());
		assertEquals("发文件(3)", text(picker, R.id.txtRight));
		// Tapping a picked file unpicks it.
		tap(list, "c.doc");
		assertEquals("发文件(2)", text(picker, R.id.txtRight));
		// Going up to the parent folder drops the picks, so confirming then only shows a toast.
		picker.findViewById(R.id.txtFileGoBack).performClick();
		assertEquals(root, text(picker, R.id.txtFileDir));
		picker.findViewById(R.id.txtRight).performClick();
		assertEquals("请选择要发送的文件", ShadowToast.getTextOfLatestToast());
		tap(list, "docs");
		tap(list, "a.txt", "b.pdf");
		picker.findViewById(R.id.txtRight).performClick();
		returnTo(chat, picker);
		// Each file gets its own bubble, a.txt first, with data type 5.
		assertEquals("a.txt", shown(chat).get(0).getName());
		assertEquals(5, (int) shown(chat).get(1).getData_type());
		waitSaved(2);
		// The two messages may arrive in either order, so both are read and checked as a set.
		List<String> got = List.of(received(), received());
		assertTrue(got.toString(), got.contains("5:a.txt:content of a.txt") && got.contains("5:b.pdf:content of b.pdf"));
	}

	/** A video picked from the device's videos is sent. */
	@Test
	public void sendPickedVideo() throws Exception {
		File clip = file(App.getInstance().getCacheDir() + "/clip.mp4", "mp4 bytes");
		// 65000 ms is shown as 01:05 in the grid.
		MediaStoreStandIn.videos.add(new Object[] { 1L, clip.getPath(), 65000L, 2048L });
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendVideo);
		SelectdVideoActivity picker = next(chat, SelectdVideoActivity.class).get();
		GridView grid = picker.findViewById(R.id.gdvVideo);
		// Tile 0 opens the recorder, so the first video sits at position 1.
		assertEquals("01:05", text(grid.getAdapter().getView(1, null, grid), R.id.txt_video_duration));
		grid.performItemClick(null, 1, 1);
		returnTo(chat, picker);
		waitSaved(1);
		assertEquals("4:clip.mp4:mp4 bytes", received());
	}

	/** Tile 0 of the video picker opens the recorder, its preview surface ready. */
	private ActivityController<VideoRecorderActivity> recorderFrom(SelectdVideoActivity picker) {
		((GridView) picker.findViewById(R.id.gdvVideo)).performItemClick(null, 0, 0);
		// The fake surface holder calls no callbacks on its own, so each one is called here with a
		// 320 by 320 surface.
		ActivityController<VideoRecorderActivity> recorder = next(picker, VideoRecorderActivity.class);
		SurfaceView preview = recorder.get().findViewById(R.id.sfvVideoRecorder);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
			callback.surfaceChanged(preview.getHolder(), 0, 320, 320);
		}
		return recorder;
	}

	/** A video recorded from tile 0 of the video picker is sent once confirmed. */
	@Test
	public void recordAndSendVideo() throws Exception {
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendVideo);
		SelectdVideoActivity picker = next(chat, SelectdVideoActivity.class).get();
		VideoRecorderActivity recorder = recorderFrom(picker).get();
		View start = recorder.findViewById(R.id.btnVideoStart);
		// A long click starts recording.
		start.performLongClick();
		assertEquals("正在录制...", text(recorder, R.id.txtVideoTip));
		ShadowMediaRecorder media = recorded(recorder, "mMediaRecorder", "recorded mp4");
		// 320 * 1024 = 327680 bits per second.
		assertEquals(320 * 1024, media.getVideoEncodingBitRate());
		// Waits until the elapsed-time label has moved past zero.
		waitFor(() -> !text(recorder, R.id.txtVideoTime).equals("00:00:00"));
		// Lifting the finger stops recording and asks whether to send; confirm(null) accepts.
		touch(start, MotionEvent.ACTION_UP);
		assertEquals("录制结束。", text(recorder, R.id.txtVideoTip));
		assertEquals("录制完成,是否发送?", confirm(null));
		// The recorder's result goes back to the picker, and the picker's result goes on to the
		// chat, one screen at a time.
		returnTo(picker, recorder);
		returnTo(chat, picker);
		waitSaved(1);
		assertTrue(received().endsWith(".mp4:recorded mp4"));
	}

	/** Tapping a received picture shows it full screen. */
	@Test
	public void receivedPictureFullScreen() throws Exception {
		SingleChatActivity chat = openChat(10002);
		sendMedia("image", "sun.jpg", "jpeg", 0);
		waitFor(() -> shown(chat).size() == 1);
		row(chat, 0).findViewById(R.id.imgInPicture).performClick();
		PhotoScaleActivity photo = next(chat, PhotoScaleActivity.class).get();
		// The full-screen view gets the picture's server URL and shows page 1 of 1, the only
		// picture.
		assertEquals(shown(chat).get(0).getAttachSerUrl(), photo.getIntent().getStringExtra("imgUrl"));
		assertEquals("1/1", text(photo, R.id.txtPage));
	}

	/** A received voice message is downloaded first, then plays on tap. */
	@Test
	public void playReceivedVoice() throws Exception {
		SingleChatActivity chat = openChat(10002);
		sendMedia("audio", "hello.amr", "amr", 3);
		waitFor(() -> shown(chat).size() == 1);
		// The voice is downloaded when it arrives, before any tap; its local copy holds the
		// uploaded content.
		String local = shown(chat).get(0).getAttaLocUrl();
		assertEquals("amr", read(new File(local)));
		// The shadow player needs media info for a source before it can play it; 3000 ms matches
		// the 3-second length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = row(chat, 0);
		assertEquals("3\"", text(row, R.id.txtAudioTime));
		row.findViewById(R.id.linearAudio).performClick();
		assertTrue(MediaPlayerUtil.getInstance().isPlaying());
	}

	/** Voice: a clip that cannot play stops its icon and is told; after a clip completed, one plays while audio is active. */
	@Test
	public void voiceFailureAndReplay() throws Exception {
		SingleChatActivity chat = openChat(10002);
		sendMedia("audio", "bad.amr", "amr", 1);
		sendMedia("audio", "good.amr", "amr", 1);
		// Also waits for the second voice's local copy, since the media info below is keyed by
		// that path.
		waitFor(() -> shown(chat).size() == 2 && shown(chat).get(1).getAttaLocUrl() != null);
		// The first source throws on load, and the second plays for 1000 ms.
		ShadowMediaPlayer.addException(DataSource.toDataSource(shown(chat).get(0).getAttaLocUrl()), new IOException("unreadable"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shown(chat).get(1).getAttaLocUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		View bad = row(chat, 0), good = row(chat, 1);
		bad.findViewById(R.id.linearAudio).performClick();
		// After the failure, the icon's background is no longer an animation.
		assertFalse(bad.findViewById(R.id.imgAudio).getBackground() instanceof AnimationDrawable);
		assertEquals("语音文件不存在", ShadowToast.getTextOfLatestToast());
		MediaPlayer player = MediaPlayerUtil.getInstance();
		good.findViewById(R.id.linearAudio).performClick();
		// Completing the good clip ends its playback before the second tap.
		shadowOf(player).invokeCompletionListener();
		// With music marked active, a tap still plays the clip.
		shadowOf((AudioManager) chat.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		good.findViewById(R.id.linearAudio).performClick();
		assertTrue(player.isPlaying());
		shadowOf(player).invokeCompletionListener();
	}

	/** Leaving the video recorder while it records stops and releases the media recorder. */
	@Test
	public void leavingRecorderReleasesIt() throws Exception {
		SingleChatActivity chat = openChat(10002);
		menu(chat, R.id.imgSendVideo);
		SelectdVideoActivity picker = next(chat, SelectdVideoActivity.class).get();
		ActivityController<VideoRecorderActivity> recorder = recorderFrom(picker);
		recorder.get().findViewById(R.id.btnVideoStart).performLongClick();
		ShadowMediaRecorder media = recorded(recorder.get(), "mMediaRecorder", "mp4");
		// Ending the screen mid-recording must leave the shadow recorder in the released state.
		recorder.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, media.getState());
	}

	/** A voice message with no name is saved under a name of its own. */
	@Test
	public void receivedVoiceWithoutAName() throws Exception {
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		RawClient.upload(date, "nameless.amr", "amr".getBytes("UTF-8"));
		// The name is empty; the size and length of 3 go with it.
		lisi.p2p(10002, "李四", 10001, RawClient.media("audio", "", 3, 3, IConstant.IM_DOWNLOAD_PRE + "/" + date + "/nameless.amr"));
		waitSaved(1);
		File local = new File(DbIMUtils.findAll(ChatHistoryVo.class).get(0).getAttachmentUrl());
		// The stored file still gets the .amr extension and holds the downloaded content.
		assertTrue(local.getName(), local.getName().endsWith(".amr"));
		assertEquals("amr", read(local));
	}

	/** Tapping a received video downloads it, then hands it to the video player. */
	@Test
	public void downloadAndPlayVideo() throws Exception {
		SingleChatActivity chat = openChat(10002);
		sendMedia("video", "trip.mp4", "trip video", 5);
		waitFor(() -> shown(chat).size() == 1);
		row(chat, 0).findViewById(R.id.txtPlay).performClick();
		// The player is only started after the download, so the test waits for a started screen.
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent player = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		// The intent's data points at the downloaded local file.
		assertEquals("trip video", read(new File(player.getData().getPath())));
	}

	/** A received file is downloaded (下载 becomes 打开), then opened by the app for its type. */
	@Test
	public void downloadAndOpenFile() throws Exception {
		SingleChatActivity chat = openChat(10002);
		sendMedia("file", "report.pdf", "pdf", 0);
		waitFor(() -> shown(chat).size() == 1);
		View download = row(chat, 0).findViewById(R.id.txtDownload);
		assertEquals("下载", text(download, R.id.txtDownload));
		download.performClick();
		waitFor(() -> text(download, R.id.txtDownload).equals("打开"));
		download.performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals("application/pdf", open.getType());
		// The file lands in the file folder under DISKCACHE under its own name, and the pdf
		// extension gives the application/pdf type.
		assertEquals(IConstant.DISKCACHE + "/file/report.pdf", open.getData().getPath());
	}

	/** Downloads: a missing file offers 重新下载; a file of no known type is not opened. */
	@Test
	public void downloadFailureAndUnknownType() throws Exception {
		SingleChatActivity chat = openChat(10002);
		// Points under a day where nothing was uploaded, so this download fails.
		lisi.p2p(10002, "李四", 10001, RawClient.media("video", "gone.mp4", 9, 1, IConstant.IM_DOWNLOAD_PRE + "/20000101/gone.mp4"));
		sendMedia("file", "data.gdr", "gdr", 0);
		waitFor(() -> shown(chat).size() == 2);
		View play = row(chat, 0).findViewById(R.id.txtPlay);
		play.performClick();
		// After the failed download, the play label asks for a retry.
		waitFor(() -> text(play, R.id.txtPlay).equals("重新下载"));
		View download = row(chat, 1).findViewById(R.id.txtDownload);
		download.performClick();
		waitFor(() -> text(download, R.id.txtDownload).equals("打开"));
		download.performClick();
		// The file downloads, but with no known type only a toast shows and no screen starts.
		assertEquals("为止类型，没有找到打开文件方式", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(chat).getNextStartedActivity());
	}
}
