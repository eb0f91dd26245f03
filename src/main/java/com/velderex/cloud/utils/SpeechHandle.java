/*
 * Speaks text through Android TextToSpeech, pauses registered audio handles while it speaks, and
 * resumes them one minute after the last utterance. init must run first, because it starts the
 * engine and builds the countdown timer that speak restarts. The engine's onInit callback sets
 * inited. When the timer finishes it clears speaking and calls playAudio on each handle, and speak
 * calls pauseAudio on each.
 */
package com.velderex.cloud.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SpeechHandle {
	private static final String TAG = "SpeechHandle";

	private Context context;
	private TextToSpeech textToSpeech = null;
	/**
	 * Set only by onInit when the status is SUCCESS, and cleared by release. speak does nothing
	 * while it is false.
	 */
	private boolean inited;
	
	private Map<String, AudioHandle> audioHandles = new HashMap<String, AudioHandle>();
	private CountDownTimer pauseAudioTimer;
	/**
	 * Milliseconds of quiet after the last speak before audio resumes. The timer ticks every 10
	 * seconds only to log.
	 */
	private static final int PAUSE_AUDIO_PERIOD = 1000 * 60;
	private boolean speaking;

	public void init(Context context) {
		this.context = context;
		initTTS();
		pauseAudioTimer = new CountDownTimer(PAUSE_AUDIO_PERIOD, 10 * 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.i(TAG, "time " + millisUntilFinished / 1000);
			}
			
			@Override
			public void onFinish() {
				Log.i(TAG, "timer finished");
				speaking = false;
				playAudios();
			}
		};
	}

	private void initTTS() {
		try {
			textToSpeech = new TextToSpeech(context,
					new OnInitListener() {
						@Override
						public void onInit(int status) {
							Log.i(TAG, "TextToSpeech.onInit");
							// The language is set whatever the status, and only SUCCESS lets speak
							// proceed.
							textToSpeech.setLanguage(Locale.CHINESE);
							inited = status == TextToSpeech.SUCCESS;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each spoken call restarts the full minute. Calls made before onInit are dropped and leave
	 * the timer running. After an ERROR, reconnect leaves inited false until the new engine
	 * reports onInit, so the retry normally returns at the inited check and the timer still
	 * resumes the audio.
	 */
	public void speak(String text) {
		if (!inited) {
			return ;
		}
		pauseAudioTimer.cancel();
		speaking = true;
		pauseAudios();
		pauseAudioTimer.start();
		if (textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null) == TextToSpeech.ERROR) {
			reconnect();
			speak(text);
		}
	}
	
	/**
	 * Shuts the engine down but leaves the timer and audio handles alone, so a pending resume
	 * still fires.
	 */
	public void release() {
		inited = false;
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
	}

	private void reconnect() {
		Log.i(TAG, "===重连Speench====");
		release();
		initTTS();
	}
	
	private void pauseAudios() {
		Iterator<AudioHandle> iter = audioHandles.values().iterator();
		while (iter.hasNext()) {
			AudioHandle audioHandle = iter.next();
			audioHandle.pauseAudio();
		}
	}
	
	private void playAudios() {
		Iterator<AudioHandle> iter = audioHandles.values().iterator();
		while (iter.hasNext()) {
			AudioHandle audioHandle = iter.next();
			audioHandle.playAudio();
		}
	}
	
	/**
	 * Handles are keyed by name, and adding an existing name replaces the earlier handle.
	 */
	public void addAudioHandle(AudioHandle audioHandle, String name) {
		audioHandles.put(name, audioHandle);
	}
	
	public void removeAudioHandle(String name) {
		audioHandles.remove(name);
	}
	
	public boolean isSpeaking() {
		return speaking;
	}
	
	public interface AudioHandle {
		void pauseAudio();
		void playAudio();
	}

}
