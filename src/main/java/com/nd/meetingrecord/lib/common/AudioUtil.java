/*
 * Records voice notes as AMR-NB files in a temp directory and plays them back through one shared
 * MediaPlayer, with a second player used only to read durations. Recording and playback exclude
 * each other, because starting either one stops the other. While recording, a VolumeSampleThread
 * polls the recorder's maximum amplitude every 100 ms and posts it through a Handler to the
 * RecordAmplitudeListener. Stopping clears isRecording and joins that thread before the recorder
 * is stopped. The proximity sensor callback switches the audio mode to in-call when something is
 * near. release() frees the recorder and player, unregisters the sensor and clears the singleton,
 * so the next getInstance builds a fresh one.
 */
package com.nd.meetingrecord.lib.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;

public class AudioUtil implements SensorEventListener{
	private  static final String TAG = "AudioUtil";
	private  static final int RECORD_AMPLITUDE = 0;
	private  static final int SAMPLING_INTERVAL = 100;
	
	public  static final int STOP_REASON_RECORDING = 0;
	public  static final int STOP_REASON_OTHER = 1;
	/**
	 * Upper bound of MediaRecorder.getMaxAmplitude values, the largest 16-bit signed sample.
	 */
	public  static final int MAX_SAMPLING_VOLUME = 32767;
	
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	/**
	 * Read by the sampling thread's loop on each pass; clearing it is what ends that loop.
	 */
	private boolean isRecording = false;
	
	private Context mContext; 
	private VolumeSampleThread mVSThread = null;
	/**
	 * Kept apart from mPlayer so that measuring a file's length does not interrupt playback in
	 * progress.
	 */
	private MediaPlayer mDurationPlayer;
	private String mFilePath;
	private long mRecordTimeStamp = 0;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private OnStopListener mOnStopListener;
	private RecordAmplitudeListener mRecordAmplitudeListener;
	
	private AudioManager mAudioManager;
	private Sensor mProximitySensor;
	private SensorManager mSensorManager;
	
	private static AudioUtil mInstance;
	
	/**
	 * The first caller's context is kept until release(); later context arguments are ignored.
	 */
	public static AudioUtil getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new AudioUtil(context);
		}
		return mInstance;
	}
	
	private AudioUtil(Context context) {
		mContext = context;
		mPlayer = new MediaPlayer();
		mDurationPlayer = new MediaPlayer();
		mRecorder = new MediaRecorder();
		
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Registered once in the constructor and unregistered in release().
		mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}	
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
	}
	
	public void setOnStopListener(OnStopListener onStopListener) {
		mOnStopListener = onStopListener;
	}

	public void setRecordAmplitudeListener(RecordAmplitudeListener recordAmplitudeListener) {
		mRecordAmplitudeListener = recordAmplitudeListener;
	}
	
	/**
	 * Returns the length in milliseconds as reported by the prepared player, or 0 if the duration
	 * player is null; IO and state errors are logged and rethrown.
	 */
	public long getAudioDuration(String fileName) throws IOException {
		long duration = 0;
		
		if (null != mDurationPlayer) {
			try {
				mDurationPlayer.reset();
				mDurationPlayer.setDataSource(fileName);
				mDurationPlayer.prepare();
				duration = mDurationPlayer.getDuration();
				mDurationPlayer.stop();
			} catch (IOException e) {
				Log.e(TAG, "IOException:" + e.getMessage());
				throw e;
			} catch (IllegalStateException e) {
				Log.e(TAG, "getAudioDuration start playing IllegalStateException");
				throw e;
			}
		}
		
		return duration;
	}
	
	/**
	 * Stops playback first, with STOP_REASON_RECORDING, so the stop listener can tell it was
	 * interrupted by a recording, then restarts any recording in progress. Returns 0, or the string
	 * id of the error when no file could be made for the recording.
	 */
	public int startRecord() throws IllegalStateException, IOException, Exception {
		if (mPlayer.isPlaying()) {
			stopPlaying(STOP_REASON_RECORDING);
		}	
		if (isRecording) {
			stopRecording();
		}
		return startRecording();
		
	}
	
	/**
	 * Returns null when nothing was recording or the recording could not be stopped. Otherwise it
	 * returns the path of the file just finished.
	 */
	public String stopRecord() throws IllegalStateException {
		String file = null;
		if (isRecording) {
			stopRecording();			
			long duration = Calendar.getInstance().getTimeInMillis() - mRecordTimeStamp;			
			file = mFilePath;
		}
		return file;
	}
		
	public synchronized boolean isRecording() {
		return isRecording;
	}
	
	/**
	 * A null file name is only logged; nothing is stopped and no exception is thrown.
	 */
	public void startPlay(String fileName) throws IllegalStateException, IOException {
		if (null == fileName) {
			Log.e(TAG, "file name is null");
		} else {
			if (isRecording) {
				stopRecording();	
			}
			if (mPlayer.isPlaying()) {
				stopPlaying();
			}
			startPlaying(fileName);
		}
	}
	
	public void stopPlay() throws IllegalStateException {
		if (mPlayer.isPlaying()) {
			stopPlaying();	
		}
	}
	
	public synchronized boolean isPlaying() {
		return mPlayer.isPlaying();
	}
	
	/**
	 * Errors from stopping the recording are swallowed so the recorder, player and sensor listener
	 * are still released.
	 */
	public void release() {
		if (isRecording) {
			try {
				stopRecording();
			} catch (IllegalStateException e) {
				Log.e(TAG, "release stop recording IllegalStateException");
			}
		}
		if (null != mRecorder) {
			mRecorder.release();
			mRecorder = null;
		}
		if (null != mPlayer) {
			mPlayer.release();
			mPlayer = null;
		}
		mSensorManager.unregisterListener(this);
		mInstance = null;
	}

	private void startPlaying(String fileName) throws IllegalStateException, IOException {
		if (null != mPlayer) {
			try {
				// reset() puts the player back into its idle state so setDataSource is accepted
				// whatever the previous playback left it in.
				mPlayer.reset();
				mPlayer.setDataSource(fileName);
				mPlayer.prepare();
				mPlayer.start();	
				Log.i(TAG, "start play");
				if (null != mOnCompletionListener) {
					mPlayer.setOnCompletionListener(mOnCompletionListener);
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException");
				throw e;
			} catch (IllegalStateException e) {
				Log.e(TAG, "start playing IllegalStateException");
				throw e;
			}
		}
	}
	
	private void stopPlaying() throws IllegalStateException {
		stopPlaying(STOP_REASON_OTHER);
	}
	
	/**
	 * The stop listener is called only when stop() did not throw; the reason tells it whether a
	 * recording caused the stop.
	 */
	private void stopPlaying(int stopReason) throws IllegalStateException {
		if (null != mPlayer) {
			try {
				Log.i(TAG, "_stop play");
				mPlayer.stop();
				if (null != mOnStopListener) {
					mOnStopListener.onStop(stopReason);
				}		
			} catch (IllegalStateException e) {
				Log.e(TAG, "stop playing IllegalStateException");
				throw e;
			}
		}
	}

	private int startRecording() throws IllegalStateException, IOException, Exception {
		int ireturn = 0;	
		if (null != mRecorder) {	
			StringBuilder sbPath = new StringBuilder();
			// A nonzero result from getTempPath is returned before the recorder is touched;
			// otherwise the path is the temp directory followed by a random UUID and ".amr".
			ireturn = PubFunction.getTempPath(mContext, sbPath);
			sbPath.append(UUID.randomUUID()).append(".").append("amr");
			if (0 != ireturn)
				return ireturn;
			mFilePath = sbPath.toString();
			Log.i(TAG, "file path:" + mFilePath);
			try {
				
				// MediaRecorder needs source, then format, then encoder and output file before
				// prepare(); changing this order makes the calls fail with IllegalStateException.
				mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(mFilePath);

				mRecorder.prepare();
				mRecorder.start();
				mRecordTimeStamp = Calendar.getInstance().getTimeInMillis();
				// Set only after start() succeeds and before the sampling thread starts, so the
				// thread sees true.
				isRecording = true;

				mVSThread = new VolumeSampleThread();
				mVSThread.start();
				Log.i(TAG, "_start record");				

			} catch (IOException e) {
				// reset() returns the recorder to its initial state so the next startRecording can
				// configure it again.
				mRecorder.reset();
				Log.e(TAG, "IOException");
				throw e;
			} catch (IllegalStateException e) {
				mRecorder.reset();
				Log.e(TAG, "start recording IllegalStateException");
				throw e;
			} catch (Exception e) {
				mRecorder.reset();
				throw e;				
			}
		}
		return ireturn;	
	}
	
	private void stopRecording() throws IllegalStateException {		
		if (null != mRecorder) {
			try {
				Log.i(TAG, "_stop record");
				// Cleared before join so the sampling loop exits, and stop() comes after join so
				// the thread no longer calls getMaxAmplitude on a stopped recorder.
				isRecording = false;
				if (null != mVSThread) {
					mVSThread.join();
				}
				mRecorder.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "stop recording IllegalStateException");
				throw e;
			} catch (InterruptedException e) {
				Log.e(TAG, "stop recording join InterruptedException ");
				mRecorder.reset();
				mFilePath = null;
			} catch (Exception e) {
				Log.e(TAG, "exception:" + e.getMessage());
				mRecorder.reset();
				mFilePath = null;
			}
			
		}
	}
	
	/**
	 * Created with no explicit looper, so amplitude messages are delivered on the thread that
	 * constructed AudioUtil.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
				case RECORD_AMPLITUDE:
					if (null != mRecordAmplitudeListener) {
						mRecordAmplitudeListener.onMessage(msg.arg1);
					}
					break;
				}		
			}	
	
	};
	

	private class VolumeSampleThread extends Thread {	
		public void run() {
			synchronized (this) {
				while (isRecording) {
					try {
						// One sample per 100 ms gives about ten listener calls per second;
						// exceptions are logged and the loop continues while isRecording stays
						// true.
						int maxAmplitude = mRecorder.getMaxAmplitude();
						Message msg = handler.obtainMessage();
						msg.what = RECORD_AMPLITUDE;						
						msg.arg1 = maxAmplitude;
						handler.sendMessage(msg);
						sleep(SAMPLING_INTERVAL);
					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException");
					} catch (IllegalStateException e) {
						Log.e(TAG, "IllegalStateException");
					}
				}
			}
					
		}
	}
	
	public interface OnStopListener {
		void onStop(int stopReason);
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		// A reading below 1.0 means something is close to the sensor, so audio is routed as in a
		// call; any larger reading restores normal mode.
		if (distance < 1.00) {
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		} else {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	public interface RecordAmplitudeListener {
		void onMessage(int maxAmplitude);
	}
	
}
