/*
 * Drives the player screen through its lifecycle under Robolectric, with ShadowMediaPlayer serving
 * a lecture whose length and preparation delay each test can set. Helpers launch the activity from
 * the launcher intent, fire the surface callbacks the window system would, advance the main
 * looper's fake clock, and read view text, visibility and background resources. Looper idling
 * covers work posted to the main thread, but the screen's timer runs on real time, so those tests
 * sleep and then drain the looper. The @Before setup must be in place before the activity is
 * built, because the player reads the media info when its source is set.
 */
package com.zenveza.kuanzhaichangduan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayCourseVideoTest {

	/**
	 * 3725000 ms = 3725 s = 1 h 2 min 5 s, so the duration label reads /01:02:05.
	 */
	private static final int LECTURE_MS = 3725000;

	@Before
	public void describeLecture() {
		// A call in a state that the player doesn't allow reports an error, as on a device.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		// A test may replace this provider before launching. The preparation delay of 0 lets
		// prepare complete without advancing the clock.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(LECTURE_MS, 0));
	}

	/** The intent that the launcher starts the app with. */
	private static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	private static ActivityController<PlayCourseVideo> launch() {
		return Robolectric.buildActivity(PlayCourseVideo.class, launcherIntent());
	}

	private static PlayCourseVideo started() {
		// setup() runs create, start and resume. With a delay of 0 the player is prepared by then,
		// but the surface is not yet created.
		return launch().setup().get();
	}

	/** What the window system does with the video surface: created (true) or destroyed (false). */
	private static void surface(PlayCourseVideo activity, boolean created) {
		FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits, on real time, for a java.util.Timer of the screen, then runs what it posted. */
	private static void waitForTimer(long ms) throws InterruptedException {
		Thread.sleep(ms);
		// Thread.sleep lets the timer thread fire on wall-clock time. idle() then runs the work it
		// posted to the main looper, without advancing the fake clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean key(KeyEvent.Callback target, int keyCode) {
		// Calls onKeyDown directly rather than dispatching through the window, so the boolean is
		// the handler's own answer on whether it consumed the key.
		return target.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static String text(PlayCourseVideo activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int visibility(PlayCourseVideo activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static int backgroundRes(PlayCourseVideo activity, int id) {
		// Reads the drawable resource the background was created from, which lets tests tell the
		// play and pause images apart.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void launcherOpensFullScreenPlayerWithBarAndSpinner() {
		assertEquals(PlayCourseVideo.class.getName(), launcherIntent().getComponent().getClassName());
		// Only create() runs, so the state checked is the one right after onCreate.
		PlayCourseVideo activity = launch().create().get();

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.findViewById(R.id.surfaceView) instanceof SurfaceView);
		assertEquals(View.VISIBLE, visibility(activity, R.id.landscape_videobar));
		assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
	}

	@Test
	public void preparedLectureHidesSpinnerAndShowsDuration() {
		PlayCourseVideo activity = started();

		assertEquals(Uri.parse(activity.url), shadowOf(activity.mediaPlayer).getSourceUri());
		assertTrue(shadowOf(activity.mediaPlayer).isPrepared());
		assertEquals(View.GONE, visibility(activity, R.id.progressBar));
		assertEquals(LECTURE_MS, ((SeekBar) activity.findViewById(R.id.land_video_seekbar)).getMax());
		assertEquals("00:00:00", text(activity, R.id.land_video_playtime));
		// The seek bar's maximum equals the duration in ms, and 3725000 ms formats as 1 h, 2 min
		// and 5 s.
		assertEquals("/01:02:05", text(activity, R.id.land_video_duration));
	}

	@Test
	public void unreadableVideoClosesScreen() {
		// With a provider that returns null, the source has no media info, and the screen is
		// expected to treat it as unplayable and finish.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		PlayCourseVideo activity = started();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void slowLectureLeavesScreenLiveAndPlaysOncePrepared() {
		// A 3000 ms preparation delay keeps the player preparing while the surface comes and goes
		// and the user seeks. The screen must not close, and once the fake clock passes 3000 ms it
		// must hide the spinner and start playing.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(LECTURE_MS, 3000));
		PlayCourseVideo activity = started();
		assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));

		surface(activity, true);
		surface(activity, false);
		surface(activity, true);
		SeekBar seekBar = activity.findViewById(R.id.land_video_seekbar);
		key(seekBar, KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(3000);
		assertFalse(activity.isFinishing());
		assertEquals(View.GONE, visibility(activity, R.id.progressBar));
		assertTrue(activity.mediaPlayer.isPlaying());
	}

	@Test
	public void surfacePlaysPausesAndPlaysAgain() {
		PlayCourseVideo activity = started();
		assertFalse(activity.mediaPlayer.isPlaying());

		surface(activity, true);
		// Playback starts on surface creation and pauses on destruction, and the next creation
		// starts it again.
		assertTrue(activity.mediaPlayer.isPlaying());
		surface(activity, false);
		assertFalse(activity.mediaPlayer.isPlaying());
		surface(activity, true);
		assertTrue(activity.mediaPlayer.isPlaying());
	}

	@Test
	public void progressFollowsPlayback() {
		PlayCourseVideo activity = started();
		surface(activity, true);
		// 3500 ms of fake time from position 0 gives 3500 ms played: 3 whole seconds on the label
		// and 3500 / 1000 = 3 on the bar.
		idle(3500);

		assertEquals("00:00:03", text(activity, R.id.land_video_playtime));
		assertEquals(3, ((SeekBar) activity.findViewById(R.id.land_video_seekbar)).getProgress() / 1000);
	}

	@Test
	public void buttonCentreImageAndEnterKeyTogglePlayback() {
		PlayCourseVideo activity = started();
		surface(activity, true);

		// Pausing swaps the button background to the play image and shows a centre play image;
		// tapping that image resumes playback and hides it again.
		activity.findViewById(R.id.play_btn).performClick();
		assertFalse(activity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, backgroundRes(activity, R.id.play_btn));
		assertEquals(View.VISIBLE, visibility(activity, R.id.play_pause_center));
		assertEquals(R.drawable.play_btn_on, backgroundRes(activity, R.id.play_pause_center));

		activity.findViewById(R.id.play_pause_center).performClick();
		assertTrue(activity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, backgroundRes(activity, R.id.play_btn));
		assertEquals(View.GONE, visibility(activity, R.id.play_pause_center));

		// ENTER and DPAD_CENTER toggle playback the same way, and each must report the key as
		// consumed.
		assertTrue(key(activity, KeyEvent.KEYCODE_ENTER));
		assertFalse(activity.mediaPlayer.isPlaying());
		assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(activity.mediaPlayer.isPlaying());
	}

	@Test
	public void onlyTheUsersSeekBarChangeSeeks() {
		PlayCourseVideo activity = started();
		SeekBar seekBar = activity.findViewById(R.id.land_video_seekbar);

		// A setProgress call from code reaches the listener as not from the user, so the player's
		// position must stay 0.
		seekBar.setProgress(100000);
		idle(100);
		assertEquals(0, activity.mediaPlayer.getCurrentPosition());

		// The key goes to the seek bar itself, which raises progress by its key increment as a
		// user change. The player must then be at exactly that value.
		key(seekBar, KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(100);
		assertTrue(seekBar.getProgress() > 100000);
		assertEquals(seekBar.getProgress(), activity.mediaPlayer.getCurrentPosition());
	}

	@Test
	public void controlBarHidesAfterFiveSecondsAndATapShowsIt() throws InterruptedException {
		PlayCourseVideo activity = started();
		// 5300 ms gives the 5-second hide timer 300 ms of slack on real time before the posted
		// hide runs.
		waitForTimer(5300);
		assertEquals(View.GONE, visibility(activity, R.id.landscape_videobar));

		// A tap on the video surface shows the bar and restarts the 5-second countdown, so the bar
		// hides again after another 5300 ms.
		activity.surfaceView.performClick();
		assertEquals(View.VISIBLE, visibility(activity, R.id.landscape_videobar));
		waitForTimer(5300);
		assertEquals(View.GONE, visibility(activity, R.id.landscape_videobar));
	}

	@Test
	public void volumeKeysAreTakenAndShowTheBar() {
		PlayCourseVideo activity = started();
		View bar = activity.findViewById(R.id.landscape_videobar);

		// The bar is hidden by hand before each key, so a visible bar can only come from the key
		// handler.
		bar.setVisibility(View.GONE);
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.setVisibility(View.GONE);
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void backTwiceReleasesPlayerAndCloses() {
		PlayCourseVideo activity = started();
		MediaPlayer player = activity.mediaPlayer;

		// The first BACK only warns. The second, inside the 2-second window, finishes the screen,
		// nulls the field and releases the player, which the shadow records as END.
		assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
		assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertNull(activity.mediaPlayer);
		assertSame(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void oneBackOnlyWarnsAndIsForgottenAfterTwoSeconds() throws InterruptedException {
		PlayCourseVideo activity = started();

		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals("再按一次退出播放", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// 2300 ms of real time outlasts the 2-second window, so this BACK counts as a first press
		// again and only warns.
		Thread.sleep(2300);
		key(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void endOfLectureClosesScreen() {
		// A 5000 ms lecture played for 6000 ms of fake time reaches its end, and completion must
		// close the screen.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(5000, 0));
		PlayCourseVideo activity = started();
		surface(activity, true);
		idle(6000);

		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingUnmutesMusicAndReleasesPlayer() throws InterruptedException {
		ActivityController<PlayCourseVideo> controller = launch().setup();
		PlayCourseVideo activity = controller.get();
		MediaPlayer player = activity.mediaPlayer;
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Music is muted by hand, so the check after stop shows that leaving the screen unmutes
		// it.
		shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);

		controller.pause().stop();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		controller.destroy();
		assertNull(activity.mediaPlayer);
		assertSame(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// After destroy, the hide timer must not act: the bar stays visible past 5 s, and nothing
		// is left scheduled on the main looper, which getNextScheduledTaskTime reports as
		// Duration.ZERO.
		waitForTimer(5300);
		assertEquals(View.VISIBLE, visibility(activity, R.id.landscape_videobar));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void toTimeGivesHoursMinutesSeconds() {
		// toTime needs no lifecycle. 3725000 ms is 3725 s; 3725 / 3600 gives 1 h, and the
		// remaining 125 s are 2 min 5 s, each part zero-padded to two digits.
		assertEquals("01:02:05", new PlayCourseVideo().toTime(3725000));
	}
}
