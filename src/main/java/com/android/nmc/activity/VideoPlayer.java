/*
 * Plays one video, taken from the CarVideo in the launching intent, on a SurfaceView with play,
 * seek, volume and full-screen controls, plus a list of linked resources that open in WebActivity.
 * A URL starting with "http" is played from a local mp4 cache, which is downloaded first when its
 * cache record or file is missing; any other URL is streamed with the BaseConst.getVideo() prefix.
 * setup builds and prepares the MediaPlayer. Playback begins only once readyToPlayer (set when
 * prepared) and surfaceReady (set in surfaceCreated) are both true, and whichever arrives last
 * calls play. A handler loop keeps the seek bar and time label in step with the player, and a
 * Timer hides the control bars 4000 ms after they were last shown.
 */
package com.android.nmc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.UpdataManager;
import com.android.model.CarVideo;
import com.android.model.VideoDown;
import com.android.nmc.R;
import com.android.nmc.adapter.ListViewAdapter;
import com.android.nmc.base.BaseConst;
import com.android.nmc.view.MyDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is added as the surface callback, and loadClip registers it as the player's
 * completion, error, seek-complete and size listener; its own onPrepared is replaced by the
 * listener that setup sets.
 */
public class VideoPlayer extends Activity implements OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener,SurfaceHolder.Callback{
	public static final String TAG = "TestVideoPlayer";
	/**
	 * Set by the first Back press and cleared by a timer 2000 ms later; a second press while it is
	 * true leaves the player.
	 */
	private boolean isExit = false;
	private ImageButton video_soundBtn = null;
	private ImageButton playBtn = null;
	private TextView playtime = null;
	private TextView durationTime = null;
	private TextView videoName=null;
	private SeekBar seekbar = null;
	private SeekBar soundBar = null;
	MediaPlayer mediaPlayer;
	private Uri uri;
	private AudioManager mAudioManager= null;
	private View titlebar,video_contrlbar;
	/**
	 * The Timer task reads this, so it only asks for hiding while the bars are showing.
	 */
	private boolean isControlBarShow = true;
	private ImageView fullscreen,iv_play;
	Display currentDisplay;
	int ScurrentPosition;
/**
 * Volume index stepped by the volume keys, taken from soundBar's progress.
 */
private int volume;
	/**
	 * Runs the hide task from showControlBar on its own thread; it is cancelled in onDestroy.
	 */
	Timer showController = new Timer();
	TimerTask timerTask;
	// Playback starts once both are true: the player is prepared and its surface is created.
	boolean readyToPlayer = false;
	boolean surfaceReady = false;
	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;
	private MyDialog dialog;
	private ProgressBar mBar;
	private TextView mError;
	private CarVideo mVideo;
	private String videoUrl,videoPath;
	private ListView lv_item;
	private UpdataManager um;
	/**
	 * Kept so the download can be cancelled when it restarts after overrunning its total, and in
	 * onDestroy.
	 */
	private HttpHandler<File> downHandler;


	
	

	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on and hides the status bar while the video plays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		this.setContentView(R.layout.videoplayer_layout);
		
		mError = (TextView) findViewById(R.id.vedio_error);
		um = new UpdataManager(getApplicationContext());
		
		// The intent must carry a serializable CarVideo under "video"; its linked resource list
		// supplies both the list labels and the ids sent to WebActivity.
		mVideo = (CarVideo) getIntent().getSerializableExtra("video");
		String name =mVideo.getVideoName();
		
		dialog = new MyDialog(VideoPlayer.this);
		videoUrl = mVideo.getVideoUrl();
		lv_item = (ListView) findViewById(R.id.vedio_listview);
		int n = mVideo.getRefResList().size();
		String[] items = new String[n];
		for(int i=0;i<n;i++){
			items[i] = mVideo.getRefResList().get(i).getName();
		}
		lv_item.setAdapter(new ListViewAdapter(items));
		lv_item.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent(VideoPlayer.this, WebActivity.class);
				// The clicked row position indexes the same list the labels were built from, so
				// each label matches its resource id.
				mIntent.putExtra("resId", mVideo.getRefResList().get(position).getRes_id());
				mIntent.putExtra("webType", "linked");
				startActivity(mIntent);
			}
		});
		iv_play = (ImageView) findViewById(R.id.vedio_player);
		iv_play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// This button is shown again by onCompletion; starting the player again and hiding
				// the button and list resumes playback.
				mediaPlayer.start();
				iv_play.setVisibility(View.GONE);
				lv_item.setVisibility(View.GONE);
			}
		});
		
		video_contrlbar = findViewById(R.id.video_contrlbar);
		titlebar = findViewById(R.id.video_titlebar);
		showControlBar();
		playtime = (TextView) findViewById(R.id.video_playtime);
		durationTime = (TextView) findViewById(R.id.video_duration);
		videoName = (TextView) findViewById(R.id.play_movie_name);
		
		video_soundBtn = (ImageButton) findViewById(R.id.video_soundBtn);
		video_soundBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(soundBar.getVisibility()==View.GONE){
					soundBar.setVisibility(View.VISIBLE);
				}else{
					soundBar.setVisibility(View.GONE);
				}
				
			}
		});
		
		playBtn = (ImageButton) findViewById(R.id.video_playBtn);
		playBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles playback and sets the icon to the next action: the play icon while
				// paused, the pause icon while playing.
				if (mediaPlayer.isPlaying()) {
					pause();
					playBtn.setImageResource(R.drawable.video_play_selector);
				} else {
					play();
					playBtn.setImageResource(R.drawable.video_pause_selector);
				}
			}
		});
		seekbar = (SeekBar) findViewById(R.id.video_seekbar);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// 停止拖动进度条
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			// 开始拖动进度条
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The seek bar max is set to the duration in ms in setup, so progress is a
				// position in ms. Only user drags seek, so the handler loop's setProgress calls do
				// not feed back into seekTo.
				if(fromUser){
					mediaPlayer.seekTo(progress);
				}
			}
		});
		
		fullscreen = (ImageView) findViewById(R.id.fullscreen);
		fullscreen.setOnClickListener(new OnClickListener() {
			private int mHeight;
			private int mWidth;
			@Override
			public void onClick(View v) {
				// Only the two requested orientations set here are handled; any other requested
				// orientation, such as one never set, makes the click do nothing.
				int orientation = getRequestedOrientation();
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					fullscreen.setImageResource(R.drawable.icon_small_screen);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					if ((currentDisplay == null) || (mediaPlayer == null)) {
						
					} else {
						int displayWidth = currentDisplay.getWidth();
						int videoWidth = mediaPlayer.getVideoWidth();
						int videoHeight = mediaPlayer.getVideoHeight();
						// Fits the video to the display width and keeps its aspect ratio. For
						// example, a 1080 px wide display and a 1920x1080 video give scale 0.5625
						// and height 607.
						double scale = (double) displayWidth / videoWidth;
						int height = (int) (videoHeight * scale);
						Log.e("videoplay","W: "+ displayWidth + "h: "+height + " float:"+scale);
						LayoutParams lp = new LayoutParams(displayWidth, height);
						surfaceView.setLayoutParams(lp);
						
					}
				
				} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					fullscreen.setImageResource(R.drawable.full);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					surfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		});
		
		soundBar = (SeekBar) findViewById(R.id.video_sound);
		soundBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser){
					// soundBar's max is the stream's maximum volume, so its progress is used
					// directly as the volume index.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundBar.getProgress(), 0);  
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.MainView);
		surfaceView = (SurfaceView) findViewById(R.id.SurfaceView);
		relativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Tapping the video toggles the bars; showing them goes through showControlBar so
				 // the 4000 ms auto-hide starts again.
				 if(video_contrlbar.getVisibility() == View.VISIBLE){
					 video_contrlbar.setVisibility(View.GONE);
					 titlebar.setVisibility(View.GONE);
					 isControlBarShow = false;
					 soundBar.setVisibility(View.GONE);
				 }else{
					 showControlBar();
				 }
			}
		});
	
		mBar = (ProgressBar) findViewById(R.id.video_progressBar);
		videoName.setText(name);
		videoName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		
		currentDisplay = this.getWindowManager().getDefaultDisplay();
		// The cache file is the video name plus rId plus ".mp4" under VIDEO_CACHEPATH, the same
		// formula downVideo uses for downPath.
		if(videoUrl.startsWith("http")){
			 videoPath = BaseConst.VIDEO_CACHEPATH + mVideo.getVideoName() +mVideo.getrId()+".mp4";
			 VideoDown mDown = CacheManager.getInstance().querydownVideo(mVideo.getrId());
				// A cache record whose file is gone is handled like no record: the record is
				// deleted and the video downloaded again, with controls disabled until the
				// download succeeds.
				if(mDown !=null){
					File mFile = new File(videoPath);
					if(!mFile.exists()){
						InteractionManager im = InteractionManager.getInstance();
						im.checkNetworkState(getApplicationContext());
						CacheManager.getInstance().deleteEntity(mDown);
						contrlbarEable(false);
						downVideo(mVideo);
					}else{
						// setup() must run before addCallback, because surfaceCreated calls
						// setDisplay on mediaPlayer and needs it to exist.
						setup(videoPath);
						 surfaceHolder = surfaceView.getHolder();
						surfaceHolder.addCallback(this);
						surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

					}
				}else{
					contrlbarEable(false);
					downVideo(mVideo);
				}
		}else{
			// Other URLs are joined to the server prefix and streamed directly; the loading
			// indicator is cleared in the prepared listener.
			videoPath = BaseConst.getVideo()+videoUrl;
			setup(videoPath);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
}

	
	/**下载视频**/
	private void downVideo(CarVideo mVideo) {
		// Built with the same formula as videoPath in onCreate, so a later launch finds the
		// finished file.
		String downPath = BaseConst.VIDEO_CACHEPATH + mVideo.getVideoName() +mVideo.getrId()+".mp4";
		 HttpUtils http = new HttpUtils();
		 downHandler = http.download(mVideo.getVideoUrl(), downPath, true, new RequestCallBack<File>() {

				@Override
				public void onStart() {
					super.onStart();
					
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Progress is shown as a percentage of the bytes. For example, 5.5 MB of 20 MB
					// gives "27.50%". The megabytes are only logged.
					int mCurrent= (int) (current/1024/1024);
					int mTotal = (int) (total/1024/1024);
					Log.e("downVideo","total: "+ mTotal+" :current: "+mCurrent);
					DecimalFormat df = new DecimalFormat("##0.00");
					// If the reported progress passes a known total, the partial file is deleted and
					// the download restarts from scratch with a new handler.
					if(total>=0 && current>total){
						downHandler.cancel();
						File mFile = new File(downPath);
						mFile.delete();
						downVideo(mVideo);
					}else{
						// When total is zero or negative, no percentage is shown, which also
						// avoids dividing by zero.
						loadingVideo(total>0 ? df.format((double)current/total*100)+"%" : "");
					}
				}
				@Override
				public void onSuccess(ResponseInfo<File> response) {
					dissmissLoadingVideo();
					// The record is saved only after a full download, which is what lets onCreate
					// treat the cache file as playable.
					VideoDown mDown = new VideoDown();
					mDown.setrId(mVideo.getrId());
					mDown.setName(mVideo.getVideoName());
					mDown.setDownSuccess(true);
					CacheManager.getInstance().saveEntity(mDown);
					
					// The surface usually exists by the time the download ends, so surfaceCreated
					// will not fire for the callback added here. Because of that, the display is
					// attached explicitly when the surface is there; playback starts once the
					// player is prepared.
					setup(downPath);
					surfaceHolder = surfaceView.getHolder();
					surfaceHolder.addCallback(VideoPlayer.this);
					surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					if(surfaceHolder.getSurface()!=null && surfaceHolder.getSurface().isValid()){
						surfaceCreated(surfaceHolder);
					}
					contrlbarEable(true);
					
				}

				@Override
				public void onFailure(HttpException error, String message) {
					// On failure the message is shown in red; controls stay disabled because
					// contrlbarEable(true) runs only on success.
					dissmissLoadingVideo();
					mError.setText("加载视频失败！");
					mError.setVisibility(View.VISIBLE);
					mError.setTextColor(Color.RED);
					
				}

			
			});
		
	}
	
	/**
	 * Shows the progress bar and reuses the error label for the loading text.
	 */
	private void loadingVideo(String progerss){
		mBar.setVisibility(View.VISIBLE);
		mError.setVisibility(View.VISIBLE);
		mError.setText("正在加载视频 "+progerss);
	}
	private void dissmissLoadingVideo(){
		mBar.setVisibility(View.INVISIBLE);
		mError.setVisibility(View.INVISIBLE);
	}
	
	Runnable hideControlBar =new Runnable() {
		@Override
		public void run() {
			 video_contrlbar.setVisibility(View.GONE);
			 titlebar.setVisibility(View.GONE);
			 soundBar.setVisibility(View.GONE);
			 isControlBarShow = false;
			 hideHandler.postDelayed(hideControlBar, controlbar_goneTime); 
		}
	};
	 /**
	  * Each call cancels the pending hide task, so the bars stay visible for 4000 ms after the
	  * latest call. The Timer thread must not touch views, so it posts message 1 to hideHandler,
	  * which hides them on the main thread.
	  */
	 private void showControlBar(){
		 video_contrlbar.setVisibility(View.VISIBLE);
		 titlebar.setVisibility(View.VISIBLE);
		 isControlBarShow = true;
		 if(timerTask!=null){
			   timerTask.cancel();
		 }
		 timerTask = new TimerTask() {
			@Override
			public void run() {
				// If a tap already hid the bars, isControlBarShow is false and no message is sent.
				if(isControlBarShow){
					Message msg = hideHandler.obtainMessage(1);
					hideHandler.sendMessage(msg);
				}
			}
		};
		 showController.schedule(timerTask,controlbar_goneTime);
	 }
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,  
			int height) {  


	} 	
	
	
	/**
	 * Releases any earlier player before creating a new one, so each setup call works on a fresh
	 * MediaPlayer. The listeners are attached again because they belonged to the old instance.
	 */
	private void loadClip(String playUrl ) {
		if (mediaPlayer!=null){
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer=null;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			//获取网络缓冲进度
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Secondary progress is the buffered share of the max. For example, 40 percent of
				// a 200000 ms max gives 80000.
				int pro = seekbar.getMax() * percent / 100;
				seekbar.setSecondaryProgress(pro);// 设置二级缓冲进度
	
			}
		});
		uri = Uri.parse(playUrl);
		try{
			mediaPlayer.setDataSource(this, uri);
		}catch(Exception e){
			e.printStackTrace();
			// A bad source is reported through onError, which shows the failure text and disables
			// the controls.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void setup(String mUrl) {
		loadClip(mUrl);
		try {
			// If setDataSource failed, the player is still idle, so prepareAsync throws
			// IllegalStateException, which is caught below. The listener is set after
			// prepareAsync, but it is called later through the main thread's queue.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					
					readyToPlayer = true;
					if(surfaceReady){
						play();
					}
					dissmissLoadingVideo();
					
					seekbar.setMax(mp.getDuration());
					// Starts the position refresh loop in handler, which keeps running until
					// onDestroy clears it.
					handler.sendEmptyMessage(1);
					playtime.setText(toTime(mp.getCurrentPosition()));
					durationTime.setText(toTime(mp.getDuration()));
					// Restores currentPosition, which is 0 on the first setup and the last polled
					// position if setup runs again.
					mp.seekTo(currentPosition);
					
					// mAudioManager is created only here, so volume keys pressed before
					// preparation move soundBar but not the stream volume.
					mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					int maxSound = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int currentSound  = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
					soundBar.setMax(maxSound);
					soundBar.setProgress(currentSound);
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void play() {
		Log.d(TAG, "cancel dialog:" + dialog);
			// Same width fit as the full-screen handler, applied on every play.
			int displayWidth = currentDisplay.getWidth();
			int videoWidth = mediaPlayer.getVideoWidth();
			int videoHeight = mediaPlayer.getVideoHeight();
			double scale = (double) displayWidth / videoWidth;
			int height = (int) (videoHeight * scale);
			LayoutParams lp = new LayoutParams(displayWidth, height);
			surfaceView.setLayoutParams(lp);
		
		if (dialog != null) {
			dialog.dismissLoadingdlg();
		}
		mediaPlayer.start();
		playBtn.setImageResource(R.drawable.video_pause_selector);
	}

	private void pause() {
		mediaPlayer.pause();
	}
	
	/** 毫秒 转 时间string */
	public String toTime(int time) {
		// Turns milliseconds into "mm:ss", or "hh:mm:ss" from one hour up. For example, 3725000
		// gives hour 1, minute 2, second 5, so "01:02:05", and 65000 gives "01:05".
		int i = (time / 1000);
		int hour = i / 60 / 60;//小时
		int minute = i / 60%60;//分钟
		int second = i % 60;//秒
		if (hour == 0) {
			return String.format("%02d:%02d", minute, second);
		} else {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surafce created");
		// Uses the surfaceHolder field, which every path sets before it adds the callback.
		mediaPlayer.setDisplay(surfaceHolder);
		surfaceReady = true;
		if(readyToPlayer){
			play();
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			// The player is released and the activity finishes, so losing the surface ends this
			// screen.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		finish();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {
		return false;
	}
	
	
	
	private void contrlbarEable(boolean flag){
		// Disabled while downloading and after an error, so play and seek are not used on a player
		// that is absent or not prepared.
		playBtn.setEnabled(flag);
		seekbar.setEnabled(flag);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mError.setVisibility(View.VISIBLE);
		mError.setText("加载视频失败！");
		contrlbarEable(false);
		// Returning false makes MediaPlayer call onCompletion, which shows the replay button and
		// resource list.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An unfinished download is stopped so its callbacks do not reach this destroyed activity.
		if(downHandler!=null &&!downHandler.isCancelled()){
			downHandler.cancel();
		}
		// Stops the position loop, the pending bar hiding and the bar timer's thread.
		handler.removeCallbacksAndMessages(null);
		hideHandler.removeCallbacksAndMessages(null);
		showController.cancel();
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// After the video ends, or after an error, the replay button and linked resources are
		// offered.
		iv_play.setVisibility(View.VISIBLE);
		lv_item.setVisibility(View.VISIBLE);
	}

	/**
	 * Last polled playback position in ms. It keeps its value after the player is released, and
	 * setup seeks to it.
	 */
	private int currentPosition;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Once the player is released, the loop keeps showing the last polled position.
				if (mediaPlayer != null) {
					currentPosition = mediaPlayer.getCurrentPosition();
				}
				seekbar.setProgress(currentPosition);
				playtime.setText(toTime(currentPosition));
				// Sent again with no delay, so the refresh runs on every pass of the main message
				// queue until onDestroy removes it.
				handler.sendEmptyMessage(1);
			}
		}
	};
	
	/**
	 * Delay in ms before showControlBar's task hides the bars.
	 */
	private static final int controlbar_goneTime = 4000; 
	private Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					 // Runs on the main thread for message 1 sent by the Timer task, since the
					 // timer thread cannot change views.
					 video_contrlbar.setVisibility(View.GONE);
					 titlebar.setVisibility(View.GONE);
					 soundBar.setVisibility(View.GONE);
					 isControlBarShow = false;
			}
		}
	};

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitBy2Click();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d(TAG, "to pressed voice up");
			
			// The volume keys show the bars and the sound bar, then step the volume by one from
			// soundBar's progress; setProgress keeps the bar within 0 and its max.
			showControlBar();
			soundBar.setVisibility(View.VISIBLE);
			volume = soundBar.getProgress();
			volume++;
				
			if(mAudioManager!=null){
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			}
			soundBar.setProgress(volume);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.d(TAG, "to pressed voice down");
			
			showControlBar();
			soundBar.setVisibility(View.VISIBLE);
			volume = soundBar.getProgress();
			volume--;
			if(mAudioManager!=null){
				mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, volume, 0); 
			}
			soundBar.setProgress(volume);
			break;
		default:
			super.onKeyDown(keyCode, event);
			break;
		}
		// Every key reports as handled, including those passed to super in the default case.
		return true;
	}
	
	private void exitBy2Click() {
		Timer tExit = null;
		// The first Back press only warns and arms isExit; the timer clears it after 2000 ms on
		// its own thread.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			
			// On a second Back press within the window, the player is released before the activity
			// finishes.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			finish();
		}
	}

	

	
	
	
}
