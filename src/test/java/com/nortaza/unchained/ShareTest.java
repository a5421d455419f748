/*
 * Checks how the activity hands files and links to other apps and takes files from them: music
 * played through its own FileProvider, mail with an attachment, opening a URL, importing a game
 * file from another app's provider, tweets and incoming links, and analytics hits. The two
 * provider classes play the sending app, one backed by a temp file and one by a named pipe. view
 * resolves an intent to the activity so that Launcher.launch can load it by class name. hit finds
 * a logged analytics hit by a field it contains.
 */
package com.nortaza.unchained;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Every provider serves these bytes and every copy is compared against them; six bytes are
	 * enough to make chunked reads observable.
	 */
	static final byte[] LEVEL = {1, 2, 3, 42, 0, 7};

	// The other app's provider that shares a game file: the host's part.
	public static class OtherApp extends ContentProvider {
		public boolean onCreate(){
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order){
			// The cursor has one row holding the display name, whatever columns were asked for.
			// The activity reports the name from here, not from the URI.
			MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			c.addRow(new Object[]{"Frozen Lake.unchained"});
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode){
			try {
				// Each open writes a fresh temp file, so repeated imports each get a full copy.
				File f = File.createTempFile("shared", ".unchained");
				Files.write(f.toPath(), LEVEL);
				return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e){
				throw new RuntimeException(e);
			}
		}

		public String getType(Uri uri){
			return "application/octet-stream";
		}

		public Uri insert(Uri uri, ContentValues values){
			return null;
		}

		public int delete(Uri uri, String selection, String[] args){
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args){
			return 0;
		}
	}

	// An app that streams the file through a pipe, as mail apps do: its length isn't known beforehand.
	public static class PipeApp extends OtherApp {
		public ParcelFileDescriptor openFile(Uri uri, String mode){
			try {
				final File f = new File(Files.createTempDirectory("pipe").toFile(), "level");
				// mkfifo needs a system that has the command. Opening the pipe for reading waits
				// until the writer thread opens it for writing.
				new ProcessBuilder("mkfifo", f.getPath()).start().waitFor();
				new Thread(() -> {
					try (FileOutputStream o = new FileOutputStream(f)){
						o.write(LEVEL);
					} catch (Exception e){
					}
				}).start();
				return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e){
				throw new RuntimeException(e);
			}
		}
	}

	private static Intent view(ArcticaNativeActivity a, String uri, String type){
		Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
		ResolveInfo r = a.getPackageManager().resolveActivity(i, 0);
		// Resolving through the package manager finds which activity handles the data and type.
		// Setting that class makes the intent explicit, as Launcher.launch requires.
		return i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
	}

	@Test
	public void playsmusicthroughfileprovider() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		try (FileOutputStream o = a.openFileOutput("theme.ogg", 0)){
			o.write(LEVEL);
		}
		Uri uri = Uri.parse("content://com.nortaza.unchained.fileprovider/files/theme.ogg");
		// ShadowMediaPlayer rejects a data source it has no info for. Registering 60000 ms for the
		// FileProvider URI lets playback start, and the create listener captures the player the
		// activity makes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		a.playfile("theme.ogg", 0);
		MediaPlayer p = players.get(0);
		assertEquals(uri, shadowOf(p).getSourceUri());
		// The activity plays the file through a content URI under its own FileProvider authority,
		// not through a file path, and it loops the file.
		assertTrue(p.isLooping());
		assertTrue(p.isPlaying());
		assertEquals(1, a.musicplaying());
		a.pausemusic();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(p).getState());
		a.stopmusic();
		assertEquals(0, a.musicplaying());
	}

	@Test
	public void sendsemailwithattachment() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		try (FileOutputStream o = a.openFileOutput("replay.dat", 0)){
			o.write(LEVEL);
		}
		a.sendemail("friend@example.com", "My replay", "Watch this", "replay.dat", "application/octet-stream");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/octet-stream", send.getType());
		// The address goes into the BCC field, and the attachment travels as a FileProvider
		// content URI.
		assertArrayEquals(new String[]{"friend@example.com"}, send.getStringArrayExtra(Intent.EXTRA_BCC));
		assertEquals("My replay", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Watch this", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("content://com.nortaza.unchained.fileprovider/files/replay.dat"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		a.sendemail("friend@example.com", "My replay", "Watch this", "missing.dat", "application/octet-stream");
		// A missing file gives a toast and starts nothing.
		assertEquals("Failed to open attachment.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void startsurl() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		a.starturl("https://example.com/news");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("https://example.com/news"), i.getData());
	}

	@Test
	public void opensasharedgamefile() throws Exception {
		Robolectric.setupContentProvider(OtherApp.class, "com.example.files");
		ActivityController<ArcticaNativeActivity> ac = Launcher.launch();
		ArcticaNativeActivity a = ac.get();
		// A launch from the launcher intent has no attachment.
		assertNull(a.attachment());
		Intent i = view(a, "content://com.example.files/levels/frozen.unchained", "application/octet-stream");
		a = Launcher.launch(i).get();
		assertEquals("Frozen Lake.unchained", a.attachment());
		// attachment hands the name out once and then reads null.
		assertNull(a.attachment());
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(a.getFilesDir(), "attachment.unchained").toPath()));
		assertEquals(1, a.redraw());
		new File(a.getFilesDir(), "attachment.unchained").delete();
		// This deletes the copy and sends the same intent to the first, still running activity.
		// The copy coming back proves the onNewIntent path copies the file again.
		ac.newIntent(i);
		assertEquals("Frozen Lake.unchained", ac.get().attachment());
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(a.getFilesDir(), "attachment.unchained").toPath()));

		Robolectric.setupContentProvider(PipeApp.class, "com.example.pipe");
		// A pipe has no known length, so the import must read until the end of the stream.
		ac.newIntent(view(a, "content://com.example.pipe/levels/frozen.unchained", "application/octet-stream"));
		assertEquals("Frozen Lake.unchained", ac.get().attachment());
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(a.getFilesDir(), "attachment.unchained").toPath()));
		// Reads from this stream return at most two bytes, so the six bytes come in three reads. A
		// copy that stopped after one read would fail the check.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(i.getData(), () -> new ByteArrayInputStream(LEVEL){
			public synchronized int read(byte[] b, int off, int len){
				return super.read(b, off, Math.min(len, 2));
			}
		});
		ac.newIntent(i);
		assertEquals("Frozen Lake.unchained", ac.get().attachment());
		assertArrayEquals(LEVEL, Files.readAllBytes(new File(a.getFilesDir(), "attachment.unchained").toPath()));
	}

	@Test
	public void tweetsandcountslinks() throws Exception {
		ActivityController<ArcticaNativeActivity> ac = Launcher.launch();
		ArcticaNativeActivity a = ac.get();
		a.tweet("I reached level 9", "https://example.com/unchained");
		Intent t = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("I reached level 9", t.getData().getQueryParameter("text"));
		assertEquals("https://example.com/unchained", t.getData().getQueryParameter("url"));
		// Request code 1512 with RESULT_OK counts one tweet. tweeted and twitterlink each report 1
		// once and then reset to 0.
		a.onActivityResult(1512, Activity.RESULT_OK, null);
		assertEquals(1, a.tweeted());
		assertEquals(0, a.tweeted());
		ac.newIntent(view(a, "unchained://twitterlink", null));
		assertEquals(1, a.twitterlink());
		assertEquals(0, a.twitterlink());
	}

	@Test
	public void analyticsevent() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		a.anal("Test", "DIMENSIONS", "MODEL", "OSVERSION");
		a.dispatch();
		String hit = hit("category=Test");
		int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
		// The keywords are replaced: DIMENSIONS by width x height in pixels, MODEL by brand and
		// model, and OSVERSION by the SDK level, which DeviceTest shows is 35.
		assertTrue(hit, hit.contains("action=" + w + "x" + h));
		assertTrue(hit, hit.contains("label=" + android.os.Build.BRAND + " " + android.os.Build.MODEL));
		assertTrue(hit, hit.contains("value=35"));
		assertTrue(hit, hit.contains("tid=UA-00000000-0"));
		a.anal("Test", "Level", null, "ten");
		a.dispatch();
		// With a null label and a non-numeric value, no hit is logged at all.
		assertNull(hit("action=Level"));
	}

	static String hit(String field){
		// Returns the first GoogleAnalytics log line that contains the field, or null if none
		// does. AdsTest uses it too.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GoogleAnalytics")){
			if (l.msg.contains(field)){
				return l.msg;
			}
		}
		return null;
	}
}
