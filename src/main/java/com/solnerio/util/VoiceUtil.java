/*
 * Records microphone audio to 3GP files and plays voice files back through static fields shared by
 * every caller. play() prepares the player asynchronously. Once prepared, it starts playback,
 * calls the listener's onStart and runs a CountDownTimer that reports duration and position every
 * 100 ms. Completion or stopPlaying() cancels the timer, releases the player and calls onStop. A
 * proximity sensor change restarts playback on the other audio stream, and a separate MediaPlayer
 * measures the duration of files on disk.
 */
package com.solnerio.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.util.Log;

import com.solnerio.CrashReport;
import com.solnerio.listener.PlayVoiceListener;

import java.io.File;
import java.io.IOException;

public class VoiceUtil {
	private final static String TAG = "VoiceUtil";
	public final static int INVALID_DURATION = -1;

	// generate file name by following format, WeMail-VoiceFile-[emailName]-YYMMDD_HHMMSS.3gp,
	public static String generateFileName(String email) {
		// Only the part before the first '@' is kept. A string without '@' makes indexOf return
		// -1, and substring then throws.
		return "WeMail-VoiceFile-" + email.substring(0, email.indexOf('@')) + "-"
				+ TextUtil.getCurrentYYMMDD_HHMMSS() + ".3gp";
	}

	private static MediaRecorder mRecorder = null;
	private static MediaPlayer mPlayer = null;
	/**
	 * The path, stream choice and listener are kept so onProximitySensorStatusChanged can replay
	 * the same file for the same listener.
	 */
	private static String curPlayVoiceFilePath = null;
	private static boolean curPlayVoiceViaSpeaker = true;
	private static PlayVoiceListener curPlayVoiceListener = null;

	private static CountDownTimer updatePlayTickTimer = null;
	/**
	 * getDuration(String) uses this separate player, so measuring a file does not touch mPlayer or
	 * the playback in progress.
	 */
	public static MediaPlayer mpForDuration = new MediaPlayer();

	public static void startRecording(String destFullFilePath) {
		Log.e(TAG, "recording " + destFullFilePath);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(destFullFilePath);
		File destFile = new File(destFullFilePath);
		// The parent directories are created before prepare(), which opens the output file. A path
		// with no parent directory makes getParentFile() return null.
		destFile.getParentFile().mkdirs();
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
			LogUtil.e(TAG, "prepare() failed");
			// Leaving mRecorder null makes a later stopRecording() return false.
			mRecorder.release();
			mRecorder = null;
			return;
		}
		// start() is only tried after prepare() succeeds. Any failure is only logged and the
		// recorder is released, so the caller gets no signal from this method.
		try {
			mRecorder.start();
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
			LogUtil.e(TAG, "start failed");
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Returns false when nothing is recording or stop() throws. The recorder is released and
	 * cleared in both cases.
	 */
	public static boolean stopRecording() {
		boolean success = false;
		if (mRecorder != null) {
			try {
				mRecorder.stop();
				success = true;
			} catch (Exception e) {
				CrashReport.logHandledException(e);
				LogUtil.printStackTrace(e);
			}
			mRecorder.release();
			mRecorder = null;
		}
		return success;
	}

	public static void stopPlaying() {
		// The listener is cleared after onStop, so a second call does not notify it again.
		stop();
		if (curPlayVoiceListener != null) {
			curPlayVoiceListener.onStop();
		}
		curPlayVoiceListener = null;
	}

	// stop the MediaPlayer and release, only available as a private method
	private static void stop() {
		// The fields are cleared after the try even when stop() throws, so the next play() builds
		// a new player.
		try {
			if (updatePlayTickTimer != null) {
				updatePlayTickTimer.cancel();
			}
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
			}
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
			LogUtil.e(TAG, "Error in Stop playing audio");
		}
		updatePlayTickTimer = null;
		mPlayer = null;
	}

	public static boolean isPlaying() {
		if (mPlayer == null) {
			return false;
		}
		return mPlayer.isPlaying();
	}

	public static void play(final String filePath, boolean playViaSpeaker, PlayVoiceListener listener)
			throws IOException {
		// The old listener receives onStop before the new listener replaces it.
		if (mPlayer != null) {
			stopPlaying();
		}
		curPlayVoiceFilePath = filePath;
		curPlayVoiceViaSpeaker = playViaSpeaker;
		curPlayVoiceListener = listener;

		MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				curPlayVoiceListener.onStart();
				// The timer runs for the clip's length. A 3000 ms clip gives about 30 ticks, and
				// each tick reports the player's live position rather than millisUntilFinished.
				updatePlayTickTimer = new CountDownTimer(mp.getDuration(), 100) {

					@Override
					public void onTick(long millisUntilFinished) {
						if (curPlayVoiceListener != null) {
							curPlayVoiceListener.onTick(getDuration(), getCurrentPosition());
						}
					}

					@Override
					public void onFinish() {
					}
				};
				updatePlayTickTimer.start();
			}
		};

		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Going through stopPlaying() cancels the tick timer and calls onStop when
				// playback ends.
				stopPlaying();
			}
		};

		mPlayer = new MediaPlayer();
		// The speaker uses STREAM_MUSIC and the earpiece uses STREAM_VOICE_CALL. The stream type
		// is set before prepareAsync() so it takes effect.
		if (playViaSpeaker) {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} else {
			mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		Log.e(TAG, "datasouce " + filePath);
		mPlayer.setDataSource(filePath);
		mPlayer.setOnPreparedListener(preparedListener);
		mPlayer.setOnCompletionListener(completionListener);
		// This returns at once, and playback starts later in onPrepared. An IOException from
		// setDataSource reaches the caller before this point.
		mPlayer.prepareAsync();
	}

	/*
	 * called when playing, and sensor status changed, eg from near to far to near...
	 */
	public static void onProximitySensorStatusChanged(boolean sensorDetectFar) {
		// Playback only restarts when the requested output differs from the current one. stop() is
		// used rather than stopPlaying(), so the listener gets no onStop and keeps receiving
		// events from the new playback.
		if (VoiceUtil.isPlaying()) {
			if (sensorDetectFar != curPlayVoiceViaSpeaker) {
				stop();
				try {
					// Far means speaker and near means earpiece, and playback restarts from the
					// beginning.
					play(curPlayVoiceFilePath, sensorDetectFar, curPlayVoiceListener);
				} catch (IllegalArgumentException e) {
					CrashReport.logHandledException(e);
					e.printStackTrace();
				} catch (SecurityException e) {
					CrashReport.logHandledException(e);
					e.printStackTrace();
				} catch (IllegalStateException e) {
					CrashReport.logHandledException(e);
					e.printStackTrace();
				} catch (IOException e) {
					CrashReport.logHandledException(e);
					e.printStackTrace();
				}
			}
		}
	}

	public static int getDuration() {
		// Returns 0 when no player exists.
		return mPlayer == null ? 0 : mPlayer.getDuration();
	}

	public static int getDuration(String filePath) {
		// The method returns INVALID_DURATION when the file is missing or any of the caught
		// exceptions occurs.
		int duration = INVALID_DURATION;
		File file = new File(filePath);
		if (file != null && file.exists()) {
			try {
				mpForDuration.setDataSource(filePath);
				mpForDuration.prepare();
				duration = mpForDuration.getDuration();
			} catch (IllegalArgumentException e) {
				CrashReport.logHandledException(e);
				LogUtil.printStackTrace(e);
			} catch (SecurityException e) {
				CrashReport.logHandledException(e);
				LogUtil.printStackTrace(e);
			} catch (IllegalStateException e) {
				CrashReport.logHandledException(e);
				LogUtil.printStackTrace(e);
			} catch (IOException e) {
				CrashReport.logHandledException(e);
				LogUtil.printStackTrace(e);
			} finally {
				// reset() puts the player back in the idle state, which setDataSource needs the
				// next time this method runs.
				mpForDuration.reset();
			}
		}
		return duration;
	}

	public static int getCurrentPosition() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}
}
