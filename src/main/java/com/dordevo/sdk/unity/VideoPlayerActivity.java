/*
 * Shows a full-screen player for a video URL handed over from Unity, with play, pause, seek, like,
 * share, store and close controls. Unity code fills the public static fields and then calls a play
 * method, which stores the URL and starts this activity on the UI thread of Unity's current
 * activity. onCreate reads those statics to build the screen. A spinner stays up until the video
 * is prepared or a timeout closes the player; once it is prepared, playback starts, the controls
 * fade out after three seconds, and a background loop refreshes the elapsed time and the seek bar.
 * Taps toggle the controls, and onDestroy reports a like change, if any, and the finish to the
 * named Unity game object.
 */
package com.dordevo.sdk.unity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

public class VideoPlayerActivity extends Activity
{
	/**
	 * A null or empty value hides the store button in onCreate; otherwise a tap opens this URL
	 * with ACTION_VIEW.
	 */
	public static String storeUrl = "";
	public static String closeText = "close";

	/**
	 * Title and message of the spinner dialog shown from onCreate until the video is prepared or
	 * times out.
	 */
	public static String loadingTitle = "";
	public static String loadingText = "Loading...";

	/**
	 * File paths decoded with BitmapFactory. A null or empty app icon path hides both the app
	 * button and the app name; a null or empty user icon path leaves the user button as the layout
	 * defines it, with no click handler.
	 */
	public static String userIconPath = "";
	public static String appIconPath = "";

	/**
	 * Both are shown as plain numbers; the like button moves likeCount by one per tap and never
	 * lets it drop below 0, while playbackCount is only displayed.
	 */
	public static int likeCount;
	public static int playbackCount;

	/**
	 * Text and links for the share buttons, used when play was called without a share array; with
	 * an array, the array replaces the link.
	 */
	public static String faceBookText = "";
	public static String faceBookUrl = "https://dordevo.com/";
	public static String tweetUrl = "";
	public static String tweetText = "tweet";

	/**
	 * Receiver of every UnitySendMessage call made here: app, user and store taps, a like change,
	 * and the finish.
	 */
	public static String gameObjectName;

	/**
	 * Current like state, flipped by the like button; onCreate copies it to initLike so onDestroy
	 * can tell whether it changed.
	 */
	public static boolean like;

	public static String appName = "";

	/**
	 * Only when true does the user icon get a click handler that notifies Unity and closes the
	 * player.
	 */
	public static boolean userButtonEnable = false;

	public static String timeOutText = "Time out";
	public static int timeoutMillSec = 60000;

	/**
	 * Set by play before the activity starts and parsed into the VideoView in onCreate.
	 */
	private static String videoUrl;
	/**
	 * Static, so the prepare, error and timeout callbacks reach the dialog created by the latest
	 * onCreate.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Null after play(url); when set by play(url, urls), both share buttons pass this array
	 * instead of their single link.
	 */
	static String[] shareUrls;

	/**
	 * Set by the error listener; after that syncPlayButton and HideUI do nothing and ShowUI brings
	 * back only the top and bottom bars.
	 */
	boolean hasError;

	boolean showStoreButton;
	boolean initLike;
	Bitmap likeIcon;
	Bitmap likeActIcon;
	Bitmap viewIcon;
	/**
	 * Decoded from the icon_heart drawables when the package has them; while the matching bitmap
	 * is null, SetLikeButton leaves the button image unchanged.
	 */
	Bitmap bmpIconHeart;
	Bitmap bmpIconHeartAct;

	/**
	 * Loop flag of the refresh thread: StartUpdateThread sets it, StopUpdateThread and the close
	 * button clear it, and the thread exits at its next check.
	 */
	boolean update;
	DisplayMetrics dm;
	/**
	 * Created on the UI thread in onCreate, so the timeout and the hides it runs may touch views
	 * directly.
	 */
	Handler delayHideUiHandler;
	SurfaceView surfaceView;

	LinearLayout playerUI;
	LinearLayout overVideoUI;

	FrameLayout topVideoUI;
	FrameLayout bottomVideoUI;
	/**
	 * Whether the controls are meant to be visible; it starts true to match the layout and flips
	 * on each tap.
	 */
	boolean uiShown = true;
	VideoView videoView;
	ImageView imageView;
	ImageView imageLike;
	ImageView imageLikeAct;
	TextView text;
	TextView textLikeCount;
	TextView textTimeRight;
	TextView textTimeLeft;
	FrameLayout fl;
	ImageButton likeButton;
	ImageButton closeButton;
	ImageButton playButton;
	ImageButton pauseButton;
	ImageButton playLargeButton;
	ImageButton storeButton;
	SeekBar seekBar;

	/**
	 * Set in onPrepared; the timeout runnable reads it to decide whether to close the player.
	 */
	boolean prepared;

	/** Marks the delayed hides of DelayHideUI, so a touch can cancel them without the timeout. */
	private static final Object HIDE_UI_TOKEN = new Object();


	/**
	 * 動画を再生します。
	 * url : 動画URLを指定します。
	 */
	public static void play(final String url)
	{
		// onCreate reads the URL from this static field, so it must be set before the activity
		// starts; clearing shareUrls keeps an array from an earlier two-argument call away from
		// the share buttons.
		videoUrl = url;
		shareUrls = null;

		// runOnUiThread lets this method be called from any thread while the activity is still
		// started from the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Intent videoPlayerIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), VideoPlayerActivity.class);
				UnityPlayer.currentActivity.startActivity(videoPlayerIntent);
			}
		});
	}

	/**
	 * 動画を再生します。
	 * url : 動画URLを指定します。
	 */
	public static void play(final String url, final String[] _shareUrls)
	{
		// Same as play(url), except the share buttons get this array in place of their default
		// links; a null array behaves like play(url).
		videoUrl = url;
		shareUrls = _shareUrls;

		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final Intent videoPlayerIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), VideoPlayerActivity.class);
				UnityPlayer.currentActivity.startActivity(videoPlayerIntent);
			}
		});
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the whole screen in one pass: each view is looked up by resource name through
	 * getIdentifier and wired to its listener, and playback begins only later, in the prepared
	 * listener.
	 */
	@Override
	public void onCreate(final Bundle b)
	{
		super.onCreate(b);

		//タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Together with the no-title feature, which has to be requested before content is added,
		// this gives a full-screen window whose orientation follows the sensor.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// 初期のいいね！状態を退避
		initLike = like;

		// AUIを読み込み
		final LayoutInflater inflater = this.getLayoutInflater();
		// The layout is found by name at run time, so aui_videoplayer must exist in the app
		// package; getIdentifier returns 0 when it doesn't.
		final Resources resources = this.getResources();
		final String pkgName = getPackageName();
		final int id = resources.getIdentifier("aui_videoplayer", "layout", pkgName);
		final View view = inflater.inflate(id, null);
		final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.addContentView(view, param);

		//プログレスダイアログを作成する
		progressDialog = new ProgressDialog(this, DialogManager.dialogTheme);
		// Shown before any video work starts; the prepared, error and timeout paths each dismiss
		// it.
		progressDialog.setTitle(loadingTitle);
		progressDialog.setMessage(loadingText);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		//閉じるボタンの処理を設定する
		this.closeButton = (ImageButton) findViewById(resources.getIdentifier("closeButton", "id", pkgName));
		// Clearing update here stops the refresh loop even before onDestroy runs.
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				update = false;
				VideoPlayerActivity.this.finish();
			}
		});

		//アプリのアイコンと名前をセットする

		final Context context = getApplicationContext();
		final Resources res = context.getResources();

		final TextView textViewAppName = (TextView) findViewById(resources.getIdentifier("textViewAppName", "id", pkgName));
		textViewAppName.setText(appName);

		final ImageButton appButton = (ImageButton) findViewById(resources.getIdentifier("ImageButtonAppIcon", "id", pkgName));
		// The app button and name appear only when an icon path is given; tapping the button sends
		// OnTapAppButton and closes the player.
		if(appIconPath == null || appIconPath.length() == 0)
		{
			textViewAppName.setVisibility(View.GONE);
			appButton.setVisibility(View.GONE);
		}
		else
		{
			appButton.setVisibility(View.VISIBLE);
			Bitmap appIcon = BitmapFactory.decodeFile(appIconPath);
			// The corner radius is a tenth of the icon height, for example 12 px for a 120 px
			// icon. A file that can't be decoded leaves the layout's own image in place.
			if (appIcon != null) {
				appIcon = ImageHelper.getRoundedCornerBitmap(appIcon, appIcon.getHeight() / 10);
				appButton.setImageBitmap(appIcon);
			}
			appButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					UnityPlayer.UnitySendMessage(gameObjectName, "OnTapAppButton", "");
					VideoPlayerActivity.this.finish();
				}
			});
		}

		//ユーザーアイコンをセットする
		if (userIconPath != null && userIconPath.length() != 0) {
			// An icon that fails to decode keeps the layout image, but the click handler is still
			// attached when userButtonEnable is true.
			final Bitmap userIcon = BitmapFactory.decodeFile(userIconPath);
			final ImageButton userButton = (ImageButton) findViewById(resources.getIdentifier("ImageButtonUser", "id", pkgName));
			if (userIcon != null) {
				userButton.setImageBitmap(ImageHelper.getCircledBitmap(userIcon));
			}

			if (userButtonEnable) {
				userButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v) {
						UnityPlayer.UnitySendMessage(gameObjectName, "OnTapUserButton", "");
						VideoPlayerActivity.this.finish();
					}
				});
			}
		}

		// いいね！Textの更新
		{
			this.textLikeCount = (TextView) findViewById(resources.getIdentifier("textViewLikeCount", "id", pkgName));
			textLikeCount.setText("" + likeCount);
		}

		// 再生回数を更新
		{
			TextView textPlaybackCount = (TextView) findViewById(resources.getIdentifier("TextViewPlaybackCount", "id", pkgName));
			textPlaybackCount.setText("" + playbackCount);
		}

		// 動画Viewの処理開始
		this.textTimeRight = (TextView) findViewById(resources.getIdentifier("TextViewTimeRight", "id", pkgName));
		this.textTimeLeft = (TextView) findViewById(resources.getIdentifier("TextViewTimeLeft", "id", pkgName));
		this.videoView = (VideoView) findViewById(resources.getIdentifier("videoView1", "id", pkgName));
		videoView.setVideoURI(Uri.parse(videoUrl));

		//タイムアウト処理
		delayHideUiHandler = new Handler();
		prepared = false;
		// If the video is not prepared within timeoutMillSec (60000 ms by default), close the
		// player and show timeOutText. This shares the handler that DelayHideUI uses; the touch
		// handler removes only the hides, by their token, so this timeout stays.
		delayHideUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!prepared) {
					progressDialog.dismiss();
					DialogManager.ShowSubmitDialog(timeOutText);
					finish();
				}
			}
		}, timeoutMillSec);

		// 動画の準備ができた場合の処理
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				// prepared is set first, so a timeout that fires later doesn't close a video that
				// is already playing.
				prepared = true;
				progressDialog.dismiss();

				// 再生開始
				videoView.start();

				// UIの遅延非表示
				DelayHideUI();

				// 動画のループ再生停止
				mp.setLooping(false);
				// When buffering first reaches 100 percent, playback restarts and the buttons are
				// synced. Later updates at 100 percent leave a pause by the user alone.
				mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					// Per-listener flag, so the restart happens once each time the video is
					// prepared.
					boolean buffered;

					@Override
					public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
						// バッファリング完了時に再生してボタン表示を同期
						if (percent == 100 && !buffered) {
							buffered = true;
							videoView.start();
							syncPlayButton();
						}
					}
				});

				// タイムと再生バー更新
				{
					// Timeの再生時間更新
					final int duration = mp.getDuration();
					// Example: a duration of 125000 ms gives 125 s, so min 2 and sec 5, shown as
					// "2:05"; minutes are never folded into hours, so 3725000 ms shows as "62:05".
					final int min = (duration / 1000) / 60;
					final int sec = (duration / 1000) % 60;
					final String time = String.format("%d", min) + ":" + String.format("%02d", sec);
					textTimeRight.setText(time);

					// 再生バーの長さ設定
					seekBar.setMax(duration);
					// The seek bar works in milliseconds: its max is the duration, so a progress
					// value can go straight to seekTo.
					seekBar.setProgress(mp.getCurrentPosition());
				}

				// ボタン類のアップデート
				syncPlayButton();

				// 動画の再生中の更新
				StartUpdateThread();
			}
		});

		// コントローラの表示非表示設定
		this.topVideoUI = (FrameLayout) findViewById(resources.getIdentifier("TopVideoUI", "id", pkgName));
		this.bottomVideoUI = (FrameLayout) findViewById(resources.getIdentifier("BottomVideoUI", "id", pkgName));
		this.playerUI = (LinearLayout) findViewById(resources.getIdentifier("PlayerViewUI", "id", pkgName));
		this.overVideoUI = (LinearLayout) findViewById(resources.getIdentifier("OverVideoUI", "id", pkgName));

		// 動画再生終了時の動画アイコン更新
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				// Playback has ended, so the play button shows; if the controls were hidden they
				// come back so the viewer can replay.
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
				if(!uiShown)
				{
					ShowUI();
				}

				// 同期
				syncPlayButton();
			}

		});

		// 動画のエラー処理
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				// Returning false leaves the error unhandled, so VideoView's own error handling
				// runs after this.
				progressDialog.dismiss();
				VideoPlayerActivity.this.hasError = true;

				Log.d("Unity", "Media Player Error : what = " + what + ", extra = " + extra);
				return false;
			}
		});

		// 画面全体のタップイベントの設定
		final View viewTap = findViewById(resources.getIdentifier("ViewTap", "id", pkgName));
		viewTap.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View arg0, final MotionEvent arg1) {
				// Each touch flips uiShown. Showing first removes only the hides tagged with
				// HIDE_UI_TOKEN, so an older hide can't undo the tap; nothing schedules a new
				// hide, so the controls stay until the next tap or a play press. Returning false
				// leaves the event to the view's own handling.
				uiShown = !uiShown;

				if (uiShown) {
					delayHideUiHandler.removeCallbacksAndMessages(HIDE_UI_TOKEN);
					ShowUI();
				} else {
					HideUI();
				}

				return false;
			}
		});

		// フェイスブックボタンの設定
		final ImageButton faceBookButton = (ImageButton) findViewById(resources.getIdentifier("ImageButtonFacebook", "id", pkgName));
		faceBookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A share array set by play takes precedence over faceBookUrl; the button is then
				// disabled for 3000 ms so a second tap can't start another share at once.
				if(shareUrls != null)
				{
					SocialShare.ShareFacebook(faceBookText, shareUrls);
				}
				else
				{
					SocialShare.ShareFacebook(faceBookText, faceBookUrl);
				}
				faceBookButton.setEnabled(false);
				(new Handler()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						faceBookButton.setEnabled(true);
					}
				}, 3000);

			}
		});

		// ツイッターボタンの設定
		final ImageButton twitterButton = (ImageButton) findViewById(resources.getIdentifier("ImageButtonTwitter", "id", pkgName));
		twitterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Same pattern as the Facebook button: shareUrls wins over tweetUrl, and the
				// button is disabled for 3000 ms.
				if(shareUrls != null)
				{
					SocialShare.ShareTwitter(tweetText, shareUrls);
				}
				else
				{
					SocialShare.ShareTwitter(tweetText, tweetUrl);
				}
				twitterButton.setEnabled(false);

				(new Handler()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						twitterButton.setEnabled(true);
					}
				}, 3000);
			}
		});

		// いいね状態の設定
		this.likeButton = (ImageButton) findViewById(resources.getIdentifier("ImageButtonLike", "id", pkgName));

		// Drawables are resolved by name; an id of 0 means the drawable is absent, and the
		// matching bitmap then stays null.
		final int icon_heart_id = res.getIdentifier("icon_heart", "drawable", getPackageName());
		final int icon_heart_act_id = res.getIdentifier("icon_heart_act", "drawable", getPackageName());

		if(icon_heart_id != 0)
		{
			bmpIconHeart = BitmapFactory.decodeResource(getResources(), icon_heart_id);
		}
		if(icon_heart_act_id != 0)
		{
			bmpIconHeartAct = BitmapFactory.decodeResource(getResources(), icon_heart_act_id);
		}

		// Shows the heart that matches the like state Unity passed in.
		SetLikeButton();

		// いいね！ボタン処理を設定
		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Example: with like already true from Unity and a count of 0, a tap makes like
				// false and the count would become -1, so it is clamped to 0.
				like = !like;

				// いいね！数を加算
				if (like) {
					likeCount++;
				} else {
					likeCount--;
					if (likeCount < 0) {
						likeCount = 0;
					}
				}

				// いいね！テキストの更新
				VideoPlayerActivity.this.textLikeCount.setText("" + likeCount);

				// いいね状態の設定
				SetLikeButton();
			}
		});

		// シークバーの処理設定
		this.seekBar = (SeekBar)findViewById(resources.getIdentifier("seekBar", "id", pkgName));
		// Only releasing the thumb seeks; progress changes during a drag, and those made by the
		// refresh thread, are ignored.
		seekBar.setOnSeekBarChangeListener
				(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
								videoView.seekTo(seekBar.getProgress());
								syncPlayButton();
							}
						}
				);

		// 再生ボタンの処理設定
		this.playButton = (ImageButton)findViewById(resources.getIdentifier("imageButtonPlay", "id", pkgName));
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the end of the video the position equals the duration, so playback rewinds
				// first; for example, position 125000 of 125000 seeks to 0 before start. Playing
				// also schedules the controls to fade out after 3000 ms.
				if (videoView.getCurrentPosition() >= videoView.getDuration()) {
					videoView.seekTo(0);
				}
				videoView.start();
				syncPlayButton();
				DelayHideUI();
			}
		});

		// 停止ボタンの処理設定
		this.pauseButton = (ImageButton)findViewById(resources.getIdentifier("imageButtonPause", "id", pkgName));
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Pausing schedules no hide, so the controls stay up while paused.
				videoView.pause();
				syncPlayButton();
			}
		});

		// The overlay with the large play button starts hidden; syncPlayButton fades it in
		// whenever the video isn't playing.
		overVideoUI.setVisibility(View.INVISIBLE);

		// 動画中央の大きな再生ボタン
		playLargeButton = (ImageButton) findViewById(resources.getIdentifier("ImageButtonPlayLarge", "id", pkgName));
		playLargeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Same rewind-at-end rule and delayed hide as the small play button.
				if (videoView.getCurrentPosition() >= videoView.getDuration()) {
					videoView.seekTo(0);
				}
				videoView.start();
				syncPlayButton();
				DelayHideUI();
			}
		});

		// ストア遷移ボタンの設定
		storeButton = (ImageButton) findViewById(resources.getIdentifier("storeButton", "id", pkgName));

		// A null or empty storeUrl removes the button with GONE; otherwise a tap opens the URL,
		// sends OnTapStoreButton and disables the button for 3000 ms.
		if(VideoPlayerActivity.storeUrl != null && !VideoPlayerActivity.storeUrl.isEmpty())
		{
			storeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(VideoPlayerActivity.storeUrl));
					startActivity(browserIntent);
					UnityPlayer.UnitySendMessage(gameObjectName, "OnTapStoreButton", "");
					storeButton.setEnabled(false);

					(new Handler()).postDelayed(new Runnable()
					{
						@Override
						public void run() {
							storeButton.setEnabled(true);
						}
					},3000);
				}
			});
		}else{
			storeButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {

		// Unityに再生状況を返します。
		if (initLike != like) {
			// OnLikeStateChanged is sent only when like differs from its value at onCreate, so
			// toggling twice sends nothing; OnFinish is sent unconditionally.
			UnityPlayer.UnitySendMessage(gameObjectName, "OnLikeStateChanged", "");
		}

		UnityPlayer.UnitySendMessage(gameObjectName, "OnFinish", "");

		// Clears both the timeout and the delayed hides, so none of them runs after the activity
		// is gone.
		delayHideUiHandler.removeCallbacksAndMessages(null);
		// Clearing update ends the refresh loop after its current sleep.
		StopUpdateThread();
		super.onDestroy();
	}

	/**
	 * Hides the controls 3000 ms from now, tagged with HIDE_UI_TOKEN so a tap that shows them can
	 * cancel it. Calls don't replace each other: two calls post two hides, and each one checks
	 * uiShown when it fires, so one that finds the controls already hidden does nothing.
	 */
	void DelayHideUI() {
		delayHideUiHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				if (uiShown) {
					HideUI();
				}
			}
		}, HIDE_UI_TOKEN, SystemClock.uptimeMillis() + 3000);
	}

	/**
	 * Matches the play and pause buttons to whether the video is playing, and fades the large-play
	 * overlay in when stopped or out when playing; after an error it does nothing. isShown is also
	 * false when an ancestor isn't visible, and then the overlay is made visible and faded in
	 * again.
	 */
	void syncPlayButton() {
		if (hasError) {
			return;
		}

		if (videoView.isPlaying() == false) {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.INVISIBLE);
			if(!overVideoUI.isShown())
			{
				overVideoUI.setVisibility(View.VISIBLE);
				overVideoUI.animate().setDuration(300).alpha(1f).setListener(null);
			}
		} else {
			playButton.setVisibility(View.INVISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			if(overVideoUI.isShown())
			{
				overVideoUI.animate().setDuration(300).alpha(0f)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// The overlay ends INVISIBLE rather than GONE, so it keeps its
								// place in the layout.
								overVideoUI.setVisibility(View.INVISIBLE);
							}
						});
			}
		}
	}

	void StartUpdateThread() {
		// A video prepared again, as after the app returns from the background, keeps the thread
		// that is already running.
		if (update) {
			return;
		}
		update = true;
		// The worker only sleeps and posts; every read of videoView and every view update runs
		// through uiHandler, which is bound to the looper of the thread that called
		// StartUpdateThread.
		final Thread thread = new Thread(new Runnable() {
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				while (update) {
					try {
						//View更新処理など
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// Timeの再生時間更新
								final int msec = videoView.getCurrentPosition();
								final int min = (msec / 1000) / 60;
								final int sec = (msec / 1000) % 60;
								final String time = String.format("%d", min) + ":" + String.format("%02d", sec);
								textTimeLeft.setText(time);

								// シークバーの位置を更新
								seekBar.setProgress(msec);
							}
						});
						// 1000 / 30 is integer division, giving 33 ms, so roughly 30 updates a
						// second; an interrupt is printed and the loop keeps going while update is
						// true.
						Thread.sleep(1000 / 30);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});

		thread.start();
	}

	void StopUpdateThread() {
		// The thread isn't joined; it sees the flag at its next loop check, so one more UI post
		// can still arrive.
		update = false;
	}

	void SetLikeButton() {
		// Picks the filled or plain heart from like; when the matching bitmap is missing, the
		// image is left as it was.
		if (like) {
			if (bmpIconHeartAct != null) {
				likeButton.setImageBitmap(bmpIconHeartAct);
			}
		} else {
			if (bmpIconHeart != null) {
				likeButton.setImageBitmap(bmpIconHeart);
			}
		}
	}

	void HideUI() {
		if (hasError) {
			return;
		}

		// Each bar is forced to visible and full alpha before fading to 0 over 300 ms, then set to
		// GONE when its fade ends, so every hide starts from the same state.
		topVideoUI.setVisibility(View.VISIBLE);
		topVideoUI.setAlpha(1f);
		topVideoUI.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				topVideoUI.setVisibility(View.GONE);
			}
		});

		bottomVideoUI.setVisibility(View.VISIBLE);
		bottomVideoUI.setAlpha(1f);
		bottomVideoUI.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				bottomVideoUI.setVisibility(View.GONE);
			}
		});

		playerUI.setVisibility(View.VISIBLE);
		playerUI.setAlpha(1f);
		playerUI.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				playerUI.setVisibility(View.GONE);
			}
		});

		// The overlay fades out only if it is on screen, and it ends INVISIBLE rather than GONE.
		if(overVideoUI.isShown()) {
			overVideoUI.animate().setDuration(300).alpha(0f)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							overVideoUI.setVisibility(View.INVISIBLE);
						}
					});
		}

		// uiShown turns false at once, not when the fades end.
		uiShown = false;
	}

	void ShowUI() {
		if (hasError) {
			// After an error only the top and bottom bars fade back in; the player controls stay
			// GONE, the overlay stays hidden, and uiShown keeps the value the caller set.
			topVideoUI.setVisibility(View.VISIBLE);
			topVideoUI.setAlpha(0f);
			topVideoUI.animate().setDuration(300).alpha(1f).setListener(null);

			bottomVideoUI.setVisibility(View.VISIBLE);
			bottomVideoUI.setAlpha(0f);
			bottomVideoUI.animate().setDuration(300).alpha(1f).setListener(null);

			playerUI.setVisibility(View.GONE);
			overVideoUI.setVisibility(View.INVISIBLE);
		}
		else {
			topVideoUI.setVisibility(View.VISIBLE);
			topVideoUI.setAlpha(0f);
			topVideoUI.animate().setDuration(300).alpha(1f).setListener(null);

			bottomVideoUI.setVisibility(View.VISIBLE);
			bottomVideoUI.setAlpha(0f);
			bottomVideoUI.animate().setDuration(300).alpha(1f).setListener(null);

			playerUI.setVisibility(View.VISIBLE);
			playerUI.setAlpha(0f);
			playerUI.animate().setDuration(300).alpha(1f).setListener(null);

			overVideoUI.setAlpha(0f);
			overVideoUI.animate().setDuration(300).alpha(1f).setListener(null);

			uiShown = true;

			// This replaces the overlay fade started just above: while the video plays the overlay
			// hides at once, so the large play button shows only while the video is stopped.
			if (videoView.isPlaying()) {
				overVideoUI.setVisibility(View.INVISIBLE);
			} else {
				overVideoUI.setVisibility(View.VISIBLE);
				overVideoUI.setAlpha(0f);
				overVideoUI.animate().setDuration(300).alpha(1f).setListener(null);
			}
		}
	}
}
