/*
 * Shows one interstitial element fullscreen, either as a bitmap or as a video drawn on a
 * TextureView. The element comes from the kit's pending element or from the first cached element
 * of the first registered placement, and a bundled background is shown when nothing is cached.
 * Clicks on the media, the close and the first show are reported to the kit, which acts as
 * PlacementListener. After the first layout a countdown keeps the close control inactive until it
 * ends. Video playback is tied to transient audio focus and pauses and resumes with the activity,
 * and a shake opens a debug dialog.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GPCPAdFullscreenActivity extends AppCompatActivity implements ShakeDetector.OnShakeListener {
	private ImageView adImage;
	private TextureView videoView;
	private PlacementListener kit;
	private MediaPlayer mediaPlayer;
	private RelativeLayout closeLayout;
	private TextView countdownText;
	private ImageView closeIcon;
	/**
	 * Starts true and is false only while the countdown runs; while it is false the close click
	 * does nothing.
	 */
	private boolean closable = true;

	private ShakeDetector shakeDetector;

	/**
	 * The element being shown; it is not set when the bundled background is shown, and onShake and
	 * showOrientedElement then do nothing.
	 */
	private PlacementElementInterstitial element;

	/**
	 * Only logs focus changes; it does not pause or duck playback.
	 */
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private AudioManager audioManager;
	// Set when onPause paused a playing video, so that onResume plays it on.
	private boolean resumeVideo;

	/**
	 * Playback starts only if transient focus is granted; otherwise the video stays paused on its
	 * first frame. Focus is given back when the clip completes, and at the latest on destroy.
	 */
	private void requestAudioAndPlay() {
		Log.d("RequestAudio", "goes in");
		if (audioManager.requestAudioFocus(focusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mediaPlayer.start();
			// The listener is set after each start, so resumed playback also gives focus back when
			// the clip completes.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					Log.d("RequestAudio", "onCompletion");
					audioManager.abandonAudioFocus(focusListener);
				}
			});
		}
	}

	private void showBitmap(Bitmap bmp) {
		adImage.setImageBitmap(bmp);
		adImage.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);
	}

	private void playVideo(final String videoPath) {
		videoView.setVisibility(View.VISIBLE);
		adImage.setVisibility(View.GONE);
		// The player is built only once the TextureView has a surface to draw into, which can be
		// after this method returns.
		videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				try {
					// Releasing first keeps a single player alive if the surface is made again.
					releaseMediaPlayer();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(videoPath);
					Surface videoSurface = new Surface(surface);
					mediaPlayer.setSurface(videoSurface);
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							requestAudioAndPlay();
						}
					});
					// On any failure the player is dropped and the bundled background is shown.
					mediaPlayer.prepare();
				} catch (Exception e) {
					System.err.println("Error playing intro video: " + e.getMessage());
					releaseMediaPlayer();
					adImage.setImageResource(R.drawable.bg_portrait);
					adImage.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning true lets the TextureView release the SurfaceTexture; the player is
				// released in onDestroy, before the view is detached.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
	}

	/**
	 * Rebuilds the media for the given orientation from the element. Returns false when there is
	 * no element or no media map.
	 */
	private boolean showOrientedElement(int orientation) {
		if (element == null)
			return false;
		return applyElementData(orientation, FileManager.buildInterstitialMediaMap(element, orientation));
	}

	private boolean applyElementData(int orientation, HashMap<String, Object> data) {
		if (data == null)
			return false;
		// Only the image entry is used. A map without a usable bitmap leaves the current view as
		// it is but still counts as success.
		if (data.containsKey("image")) {
			Bitmap bmp = (Bitmap) data.get("image");
			if (bmp != null) {
				showBitmap(bmp);
			}
		}
		return true;
	}

	private void showCountdown() {
		closeIcon.setVisibility(View.GONE);
		countdownText.setVisibility(View.VISIBLE);
		closable = false;
	}

	private void showCloseIcon() {
		closeIcon.setVisibility(View.VISIBLE);
		countdownText.setVisibility(View.GONE);
		closable = true;
	}

	private void startCountdown() {
		showCountdown();
		new CountDownTimer(6030, 1000) {
			public void onTick(long millisUntilFinished) {
				// The label runs one below the whole seconds left: about 6030 ms gives 5 and 5030
				// gives 4, down to about 1030 ms, where the value 0 calls onFinish from the tick.
				// The close icon therefore shows about a second before the timer ends, and the
				// timer's own onFinish later sets the same state again.
				long current = (millisUntilFinished / 1000) - 1;
				if (current != 0)
					countdownText.setText(Long.toString(current));
				else
					onFinish();
			}

			public void onFinish() {
				countdownText.setText("0");
				showCloseIcon();
			}
		}.start();
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			// stop() throws on a player that was never prepared; release() takes any state.
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			// Nulling it lets the null checks in onPause, the click handlers and a second call
			// skip the released player.
			mediaPlayer = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation values other than landscape and portrait leave the display unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showOrientedElement(Configuration.ORIENTATION_LANDSCAPE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			showOrientedElement(Configuration.ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.adview);

		adImage = (ImageView) findViewById(R.id.gpcpkit_adview_imageview);
		videoView = (TextureView) findViewById(R.id.gpcpkit_adview_videoview);
		closeLayout = (RelativeLayout) findViewById(R.id.gpcpkit_adview_close_layout);
		countdownText = (TextView) findViewById(R.id.gpcpkit_adview_close_countdown_text);
		closeIcon = (ImageView) findViewById(R.id.gpcpkit_adview_close_icon);

		// Reports the close to the kit before finishing. Focus is given up here only while the
		// clip is still playing, and onDestroy gives it up again.
		closeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (closable) {
					kit.didCloseElement(element);

					if (mediaPlayer != null && mediaPlayer.isPlaying() && audioManager != null && focusListener != null) {
						Log.d("RequestAudio", "onCrossclick");
						boolean isFailed = audioManager.abandonAudioFocus(focusListener) == AudioManager.AUDIOFOCUS_REQUEST_FAILED;
						Log.d("RequestAudio", "isFailed? " + isFailed);
					}

					finish();
				}
			}
		});

		focusListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					Log.d("RequestAudio", "listener AUDIOFOCUS LOSS");
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					Log.d("RequestAudio", "listener AUDIOFOCUS LOSS TRANSIENT");
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					Log.d("RequestAudio", "listener AUDIOFOCUS LOSS TRANSIENT CAN DUCK");
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					Log.d("RequestAudio", "listener AUDIOFOCUS GAIN");
				}
			}
		};

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// An element already set is shown for the current orientation.
		if (element != null) {
			showOrientedElement(getResources().getConfiguration().orientation);
		}
		// Otherwise the pending element of the kit is shown and consumed.
		else if (GPCPKit.shared.pendingElement != null) {
			setFile(GPCPKit.shared.pendingElement);
			GPCPKit.shared.pendingElement = null;
		}
		// Fall back to the first registered placement.
		else {
			setFile(GPCPKit.getPlacements().get(0));
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Holds the launching activity's system UI flags, so the ad keeps the same bars hidden
			// or shown.
			if (extras.containsKey("options")) {
				setSystemUiVisibilityMode(extras.getInt("options"));
			}
		}

		// Assigned after the media is chosen; the click, touch and show callbacks below all rely
		// on it.
		kit = GPCPKit.shared;

		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				kit.didClickElement(GPCPAdFullscreenActivity.this, element);
			}
		});
		// Returning true on ACTION_DOWN makes the view receive the rest of the gesture; the later
		// events do nothing.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						kit.didClickElement(GPCPAdFullscreenActivity.this, element);

						if (mediaPlayer != null && mediaPlayer.isPlaying() && audioManager != null && focusListener != null) {
							Log.d("RequestAudio", "onCrossclick");
							boolean isFailed = audioManager.abandonAudioFocus(focusListener) == AudioManager.AUDIOFOCUS_REQUEST_FAILED;
							Log.d("RequestAudio", "isFailed? " + isFailed);
						}

						eventConsumed = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_MOVE:
						break;
				}

				return eventConsumed;
			}
		});

		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer no detector is created, and onPause and onResume skip it.
		if (accel != null)
			shakeDetector = new ShakeDetector(GPCPAdFullscreenActivity.this);

		// Reports the show to the kit, which tracks an impression when it finds a placement for
		// the element.
		kit.didShowElement(element);

		adImage.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on the first layout, so the countdown starts once.
				// Below API 16 the older removal method is used, because the newer one does not
				// exist there.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					adImage.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				else
					adImage.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				startCountdown();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		// Also gives focus back when the activity ends mid-clip, before completion could do it.
		audioManager.abandonAudioFocus(focusListener);
	}

	@Override
	protected void onPause() {
		if (shakeDetector != null) {
			shakeDetector.unregister();
		}
		// Remembered so that onResume plays on only a clip that this pause stopped; a clip that
		// was already paused or finished stays as it is.
		resumeVideo = mediaPlayer != null && mediaPlayer.isPlaying();
		if (resumeVideo)
			mediaPlayer.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shakeDetector != null) {
			shakeDetector.register();
		}
		// Focus is requested again, so the video plays on only if focus is granted once more.
		if (resumeVideo)
			requestAudioAndPlay();
	}

	@Override
	public void onShake() {
		// Without an element (the fallback background) there is nothing to show. The icon URL
		// shows only its last path segment, e.g. ".../img/icon.png" gives "icon.png".
		if (element == null)
			return;
		String bodyText =  "<b>Placement #" + element.id + "</b>"
				+ "<br/><b>Type:</b> " + element.type
				+ "<br/><b>App: </b>" + element.ad.getStoreId()
				+ "<br/><b>Icon URL:</b> " + this.element.ad.getIconUrl().toString().split("/")[this.element.ad.getIconUrl().toString().split("/").length - 1];

		AlertDialog.Builder builder = new AlertDialog.Builder(GPCPAdFullscreenActivity.this);

		builder.setTitle("GPCPKit DebugShake©");
		builder.setMessage(Html.fromHtml(bodyText));

		builder.create().show();
	}

	public void setFile(GPCPPlacement placement) {
		ArrayList<PlacementElement> elements = ElementCache.instance.getElements(placement);
		if (elements != null) {
			// Only the first cached element is shown, cast as an interstitial. A media object that
			// is not a Bitmap is taken as a video path.
			element = (PlacementElementInterstitial) elements.get(0);
			Object file = FileManager.loadInterstitialMedia(element, getResources().getConfiguration().orientation);

			if (file instanceof Bitmap) {
				showBitmap((Bitmap) file);
			} else {
				playVideo((String) file);
			}
		} else {
			// With nothing cached the bundled background is shown and element is not set here.
			adImage.setImageResource(R.drawable.bg_portrait);
			adImage.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
		}
	}

	public void setFile(PlacementElement inElement) {
		// Other element types leave element unset. Missing media sets element but leaves the views
		// as they are.
		if (inElement instanceof PlacementElementInterstitial) {
			element = (PlacementElementInterstitial) inElement;
			Object file = FileManager.loadInterstitialMedia(element, getResources().getConfiguration().orientation);
			if (file != null) {
				if (file instanceof Bitmap) {
					showBitmap((Bitmap) file);
				} else {
					playVideo((String) file);
				}
			}
		}
	}

	/**
	 * Applies the flags as given and returns the decor view.
	 */
	protected View setSystemUiVisibilityMode(int visibility) {
		View decorView = this.getWindow().getDecorView();
		decorView.setSystemUiVisibility(visibility);

		return decorView;
	}
}
