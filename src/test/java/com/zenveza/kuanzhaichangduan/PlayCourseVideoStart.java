/*
 * Launches the player screen under Robolectric from the app's launcher intent, with the shadow
 * media player serving a 3725000 ms lecture. It then fires the surface-created callbacks and
 * advances the main looper by 4 s so preparation and playback can proceed. Finally it prints the
 * play time, duration and playing state, and draws the whole window into a PNG for a visual check.
 */
package com.zenveza.kuanzhaichangduan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The start: runs the app in its host, Robolectric, as the launcher would. ShadowMediaPlayer stands
 * in for the device's player and the lecture's server (a lecture of 1 h 2 min 5 s).
 * Run with: mvn -q test -Dtest=PlayCourseVideoStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayCourseVideoStart {

	@Test
	public void start() throws Exception {
		// MediaInfo takes a duration and a preparation delay. 3725000 ms is 3725 s, shown as
		// 01:02:05, and a delay of 0 lets prepare finish without advancing the clock.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs create, start, resume and the first layout, so the decor view already has a
		// size when it is drawn below.
		PlayCourseVideo activity = Robolectric.buildActivity(PlayCourseVideo.class, launch).setup().get();

		// The window system creates the video surface.
		FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
		// Robolectric never makes a real surface, so each callback the activity registered on the
		// fake holder is told of creation by hand.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Advances the main looper's fake clock instead of sleeping, so tasks posted to the main
		// thread within those 4 s run at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		System.out.println("time: " + ((TextView) activity.findViewById(R.id.land_video_playtime)).getText()
				+ "  duration: " + ((TextView) activity.findViewById(R.id.land_video_duration)).getText()
				+ "  playing: " + activity.mediaPlayer.isPlaying());

		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes drawing into this bitmap produce real pixels at the window's
		// laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream fails if the target directory does not exist; the quality of 100 has no
		// effect on lossless PNG.
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
