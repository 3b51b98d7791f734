/*
 * Plays one lecture video, streamed from a fixed URL, full screen on a SurfaceView, with a control
 * bar holding play buttons, a seek bar and time labels. onCreate binds the views and calls setup.
 * setup has loadClip build a fresh MediaPlayer with its data source, then prepares it
 * asynchronously. The prepared callback raises readyToPlayer, sizes the seek bar, starts a refresh
 * loop that runs once a second, and resumes playback if it was asked for during loading. play and
 * pause record the wanted state in playstate and touch the player only after preparation, and a
 * shared Timer hides the control bar after five idle seconds through a main-thread Handler.
 */
package com.zenveza.kuanzhaichangduan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "HandlerLeak", "DefaultLocale", "NewApi" })
public class PlayCourseVideo extends Activity implements OnCompletionListener, OnErrorListener,
		OnInfoListener, OnClickListener, OnPreparedListener, OnSeekCompleteListener,
		OnVideoSizeChangedListener, Callback{

	private View landscape_videobar; // 横屏时的控制条
	private Button play_btn; //播放
	private ImageView play_pause_center; //中间播放
	// Read by the hide task so it posts a hide message only while the bar is visible;
	// showControlBar sets it and the hide handler clears it.
	private boolean isControlBarShow = true; //控制条是否显示  先显示
	// Milliseconds. The refresh loop keeps it equal to the player position, and onPrepared seeks
	// to it, so it is 0 on first load.
	private int currentPosition = 0; // 记录播放位置
	private Uri uri;
	String url = null;
	private boolean isExit = false; // 是否执行退出 
	// Set only in onPrepared. play, pause and the seek bar check it so the player is never
	// started, paused or seeked before preparation ends.
	boolean readyToPlayer = false; // 播放器是否准备好了 
	private AudioManager mAudioManager = null;
	 MediaPlayer mediaPlayer;
	 SurfaceView surfaceView;
	 SurfaceHolder surfaceHolder;
	 Display currentDisplay;
	private SeekBar land_video_seekbar = null; // 横屏进度条
	private TextView playtime = null; // 播放的时间
	private TextView durationTime = null; // 播放的总时间


	/**
	 * 消息处理机制
	 *   刷新进度条和播放时间，处理完后一秒再次发送同一消息，循环刷新。
	 * */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// What 1 is the only message this handler acts on. onPrepared sends it first, and each
			// run reposts it.
			case 1:
				if (mediaPlayer != null) {
					// 获得当前播放时间
					currentPosition = mediaPlayer.getCurrentPosition();
				}
				land_video_seekbar.setProgress(currentPosition);
				playtime.setText(toTime(currentPosition));
				// Reposts itself after a second (the time label shows whole seconds), so once
				// onPrepared starts it the loop refreshes the seek bar and time label each second
				// until onDestroy removes it.
				handler.sendEmptyMessageDelayed(1, 1000);
				break;
			}

		}
	};

	/** 消息处理机制  隐藏控制条的消息处理方法  5秒中没有操作  就隐藏控制条 */
	private Handler hideControlBarHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Runs on the main thread because the Timer task only posts here; views may not be
				// changed from the Timer's own thread.
				landscape_videobar.setVisibility(View.GONE);
				isControlBarShow = false;
				break;
			}

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//     全屏并去掉安卓手机上面的导航条
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(R.layout.playcoursevideo);
		        
		    progressBar = findViewById(R.id.progressBar);  
		  
		    url = "http://203.0.113.10:8800/ChuanCheng/Math/MG2Y3W4/lecture.mp4";
		    
		    landscape_videobar = findViewById(R.id.landscape_videobar);// 横屏时的控制条
			playtime = findViewById(R.id.land_video_playtime); //视频播放的时间  
			durationTime = findViewById(R.id.land_video_duration);//视频总时长  
			play_pause_center = findViewById(R.id.play_pause_center);//中间播放按钮  
			play_btn = findViewById(R.id.play_btn); //播放按钮
			play_pause_center.setOnClickListener(this);
			play_btn.setOnClickListener(this);
			surfaceView = findViewById(R.id.surfaceView);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceView.setOnClickListener(this);
			// Shows the bar at start and schedules the first five-second hide.
			showControlBar();
			// 音频进行降低或则增大；
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			currentDisplay = getWindowManager().getDefaultDisplay();
			land_video_seekbar = findViewById(R.id.land_video_seekbar); // 横屏进度条

			land_video_seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// 停止拖动的方法 进度条
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// 开始拖动的方法

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// 用户拖动进度条时跳转到对应位置
					if (fromUser && readyToPlayer) {
						// Only user drags seek, once the lecture is prepared; progress set by the
						// refresh loop arrives with fromUser false.
						mediaPlayer.seekTo(progress);
					}

				}
			});

			// Runs last, after every view used by the prepared callback and the refresh loop has
			// been looked up.
			setup();

		
	}

	@Override
	public void onClick(View v) {
		// Both play buttons and the enter keys toggle on the player's real isPlaying state, not on
		// playstate. When paused, the small button shows the play icon and the centre button
		// reappears; when playing, the centre button is hidden.
		switch (v.getId()) {
		case R.id.play_btn://播放按钮
			if (mediaPlayer.isPlaying()) {
				pause();
				play_btn.setBackgroundResource(R.drawable.play);
				play_pause_center.setBackgroundResource(R.drawable.play_btn_on);
				play_pause_center.setVisibility(View.VISIBLE);
			} else {
				play();
				play_btn.setBackgroundResource(R.drawable.pause);
				play_pause_center.setVisibility(View.GONE);
			}
			break;
		case R.id.play_pause_center:
			if (mediaPlayer.isPlaying()) {
				pause();
				play_btn.setBackgroundResource(R.drawable.play);
				play_pause_center.setBackgroundResource(R.drawable.play_btn_on);
				play_pause_center.setVisibility(View.VISIBLE);
			} else {
				play();
				play_btn.setBackgroundResource(R.drawable.pause);
				play_pause_center.setVisibility(View.GONE);
			}
			break;
		case R.id.surfaceView:
			// A tap on the video shows the bar and restarts its hide countdown.
			showControlBar();
			break;
		}

	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	
	}

	/**
	 * SurfaceHolder是一个接口。它是android中的一个抽象接口，它的作用是提供对绘图层的访问，有了它的访问能力，
	 * 我们就可以方便的使用Canvas（画布）来绘图，Bitmap来作为图片的资源。
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder.addCallback(this);
		// The surface is first created after onCreate has already built the player, so this play
		// call only sets playstate to 1 during loading. onPrepared then starts playback, which is
		// how the video starts on its own.
		if (mediaPlayer != null) {
			if (currentPosition > 0) {
				// 让SurfaceHolder与Player同步
				mediaPlayer.setDisplay(surfaceHolder);
				// 如果当前位置>0，那么，继续播放
				play();
			} else {
				// 让SurfaceHolder与Player同步
				mediaPlayer.setDisplay(surfaceHolder);
				play();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Sets playstate to 0, so playback stays paused until a new surface is created and
		// surfaceCreated calls play again.
		pause();
	}
	// A single timer thread runs every hide task. onDestroy cancels it, after which no further
	// task can be scheduled on it.
	Timer hideControlBarTimer = new Timer();// 控制条定时隐藏
	private ProgressBar progressBar;
	// Holds the latest pending hide task, so showControlBar can cancel it before scheduling a new
	// one.
	TimerTask timerTask;
	
	private void startVideoPlayback() {
		int displayHeight = currentDisplay.getHeight();
		int displayWidth = currentDisplay.getWidth();
		surfaceView
				.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth,
						displayHeight));
		surfaceHolder.setFixedSize(displayHeight, displayWidth);
		mediaPlayer.start();
		if (playstate == 0) {
			play();
			pause();
		} else {
			pause();
			play();
		}

	}

	// Holds the wanted state, not the player's actual state. onPrepared reads it to decide whether
	// to start once loading ends.
	private int playstate = 0; // 0表示暂停 1表示播放

	private void pause() {
		playstate = 0;
		// pause always records the wish, but reaches the player only once it is prepared and not
		// yet released.
		if (null != mediaPlayer && readyToPlayer) {
			mediaPlayer.pause();// 暂停视频播放

		}

	}

	private void play() {
		playstate = 1;
		// Stretches the surface to the full display size each time playback is requested.
		surfaceView
				.setLayoutParams(new RelativeLayout.LayoutParams(currentDisplay.getWidth(),
						currentDisplay.getHeight()));
		// Before the lecture is prepared only playstate is kept; onPrepared starts playback then.
		if (readyToPlayer) {
			mediaPlayer.start();
		}
	}

	private void setup() {
		loadClip();
		try {
			// Buffers off the main thread; the listener below is called on it once the lecture is
			// prepared. If prepareAsync throws, the catch closes the screen.
			mediaPlayer.prepareAsync();

			// This listener replaces the one loadClip registered, so the activity's own empty
			// onPrepared is never called.
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {//当输入源数据源等准备完成的点所触发的事件	
							readyToPlayer = true;
							progressBar.setVisibility(View.GONE);  
							// The seek bar counts in milliseconds, the same unit as
							// getCurrentPosition, so the refresh loop can pass positions to it
							// directly.
							land_video_seekbar.setMax(mp.getDuration());
							handler.sendEmptyMessage(1);
							playtime.setText(toTime(mp.getCurrentPosition()));
							durationTime.setText('/' + toTime(mp.getDuration()));
							mp.seekTo(currentPosition);
							// The surface or a key may have asked for playback while it loaded.
							if (playstate == 1) {
								play();
							}

						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			// Nothing can be played: close the screen, as a player error does (onError returns
			// false, so the completion listener finishes).
			finish();
		}

	}

	private void loadClip() {
		// Releases any earlier player before creating a new one, so only one instance is ever
		// held.
		if (mediaPlayer != null) {
			mediaPlayer.reset();//reset()方法，在创建完MediaPlayer的实例后，就进入了空闲状态。
			mediaPlayer.release();//而release()是把一个MediaPlayer的实例彻底释放掉，我们不能再使用已经释放掉的实例
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer(); // 实例化MediaPlayer对象
		// Reaching the end of the lecture closes the screen. The activity's own onCompletion is
		// not the registered listener.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		uri = Uri.parse(url);
		try {
			// A failure here is only printed; setup's prepareAsync then fails in its own catch.
			mediaPlayer.setDataSource(this, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {

	}
	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

	}

	@Override    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key delivered here, so the system's default handling is skipped
		// and back does not finish the screen by itself; only exitBy2Click closes it. Each handled
		// key also shows the bar again.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 返回键退出 调用两次按两次退出应用程序
			showControlBar();
			exitBy2Click();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// 降低音量
			showControlBar();
			mAudioManager.adjustVolume(AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// 增大音量
			showControlBar();
			mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_ENTER: // 其他确定键，都点击播放 或则暂停
		case KeyEvent.KEYCODE_DPAD_CENTER:
			showControlBar();
			if (mediaPlayer.isPlaying()) {
				pause();
				play_btn.setBackgroundResource(R.drawable.play);
				play_pause_center.setBackgroundResource(R.drawable.play_btn_on);
				play_pause_center.setVisibility(View.VISIBLE);
			} else {
				play();
				play_btn.setBackgroundResource(R.drawable.pause);
				play_pause_center.setVisibility(View.GONE);
			}
			break;
		}
		return true;
	}

	/**
	 * 按两次退出播放
	 */
	private void exitBy2Click() {
		// The first back press arms isExit and schedules a disarm after 2000 ms. A second press
		// inside that window releases the player and finishes. For example, presses at 0 s and 1.5
		// s exit, while presses at 0 s and 2.5 s only show the toast twice.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(PlayCourseVideo.this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					tExit.cancel(); // ends this one-off timer's thread
				}
			}, 2000); // 如果2秒钟没有按，就取消
		} else {
			if (null != mediaPlayer) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			finish();
		}

	}

	
	
	/** 将毫秒转化为小时，分钟，秒 */
	public String toTime(int time) {
		// Integer division drops the leftover milliseconds. For example, 3725000 gives s = 3725,
		// minute = 62, hour = 1, second = 5, and then minute = 2, so the result is "01:02:05".
		// Hours are not wrapped and can pass 99.
		int s = time / 1000;
		int minute = s / 60;
		int hour = minute / 60;
		int second = s % 60;
		minute %= 60;
		/** 用string.format格式化字符串x,都是两位数 */
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}


	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * 监听播放是否完毕
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaPlayer.pause();
	}
	

	// 5秒钟后隐藏控制条
	private void showControlBar() {
		landscape_videobar.setVisibility(View.VISIBLE);
		isControlBarShow = true;
		// 每次进入进行判断控制条是否没有隐藏
		if (timerTask != null) {
			timerTask.cancel(); // 取消上一次的隐藏任务
		}
		// Cancelling the earlier task and scheduling a new one means each tap or key restarts the
		// full five-second countdown rather than adding to it.
		timerTask = new TimerTask() {
			public void run() {
				if (isControlBarShow) {
					hideControlBarHandler.sendMessage(hideControlBarHandler.obtainMessage(1));
				}
			}
		};
		// 第一个参数为运行的run方法，第二个参数延迟的时间，这里设置为5秒
		hideControlBarTimer.schedule(timerTask, 5 * 1000);
	}

	/**
	 * 销毁当前的对象
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the refresh loop and the hide timer, so neither runs on or holds this screen.
		handler.removeMessages(1);
		hideControlBarTimer.cancel();
		// Skipped after a double-back exit, since exitBy2Click has already released the player and
		// set it to null.
		if (null != mediaPlayer) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Clears any mute on the music stream once the screen is no longer visible.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
}
