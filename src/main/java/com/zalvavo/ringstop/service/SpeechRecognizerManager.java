/*
 * Runs continuous speech recognition and forwards each partial or final result list to an
 * onResultsReady listener. Construction sets up the recognizer and its request intent and starts
 * listening straight away. After each final result or error, the recognizer is cancelled and
 * restarted, so listening goes on until destroy is called. While listening, the music,
 * notification, ring and system streams are muted, and destroy unmutes only the streams this
 * object muted before releasing the recognizer.
 */
package com.zalvavo.ringstop.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class SpeechRecognizerManager {

    private static final String TAG = "SpeechRecognizerManager";
    private Handler handler = new Handler();
    protected AudioManager mAudioManager;
    protected SpeechRecognizer mSpeechRecognizer;
    protected Intent mSpeechRecognizerIntent;
    protected boolean mIsListening;
    /**
     * True once the streams have been muted for this session, so restarts do not mute again and
     * destroy knows whether to restore them.
     */
    private boolean mIsStreamSolo;
    private onResultsReady mListener;
    /**
     * Stream types muted by muteIfNot; a stream that was already silent is left out so destroy
     * does not unmute it.
     */
    private ArrayList<Integer> mutedSounds = new ArrayList<>();

    public SpeechRecognizerManager(Context context, onResultsReady listener) {
        mListener = listener;
        // Set audio manager
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Init speech recognizer
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
        // Init speech intent
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // Partial results arrive through onPartialResults with isPartial true, before the final
        // list.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Start listening
        startListening();
    }

    /**
     * Restarts while listening, also when an error ended the attempt before the recognizer
     * reported ready. Clearing the flag lets startListening's guard pass again.
     */
    private void listenAgain() {
        // destroy clears mIsListening, so a restart that onError posts after destroy does nothing
        // here.
        if (mIsListening) {
            mIsListening = false;
            mSpeechRecognizer.cancel();
            startListening();
        }
    }

    private void startListening() {
        // Guarded so that a second call during an active session neither mutes again nor starts
        // the recognizer twice.
        if (!mIsListening) {
            mIsListening = true;
            if (!mIsStreamSolo) {
                // Mute music
                muteIfNot(AudioManager.STREAM_MUSIC);
                // Mute Notification Stream
                muteIfNot(AudioManager.STREAM_NOTIFICATION);
                // Mute Ring Stream
                muteIfNot(AudioManager.STREAM_RING);
                // Mute System Stream
                muteIfNot(AudioManager.STREAM_SYSTEM);
                mIsStreamSolo = true;
            }
            mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
        }
    }

    // Mutes the stream and remembers it so that it can be restored on destroy
    private void muteIfNot(int audioType) {
        // From Android 6 the mute state can be read directly; on older versions a zero volume
        // counts as already silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Mute sounds
            if (!mAudioManager.isStreamMute(audioType)) {
                mAudioManager.adjustStreamVolume(audioType, AudioManager.ADJUST_MUTE, 0);
                mutedSounds.add(audioType);
            }
        } else if(mAudioManager.getStreamVolume(audioType) > 0) {
            mAudioManager.setStreamMute(audioType, true);
            mutedSounds.add(audioType);
        }
    }

    @SuppressWarnings("deprecation")
    private void unmute(int audioType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.adjustStreamVolume(audioType, AudioManager.ADJUST_UNMUTE, 0);
        } else {
            mAudioManager.setStreamMute(audioType, false);
        }
    }

    public void destroy() {
        mIsListening = false;
        if (mIsStreamSolo) {
            for (int i = 0; i < mutedSounds.size(); i++) {
                unmute(mutedSounds.get(i));
            }
            mutedSounds.clear();
            mIsStreamSolo = false;
        }
        Log.d(TAG, "onDestroy");
        if (mSpeechRecognizer != null) {
            // The recognizer is released and set to null so that a second destroy call does not
            // touch a released instance.
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    public boolean isListening() {
        return mIsListening;
    }

    public interface onResultsReady {
        void onResults(ArrayList<String> results, boolean isPartial);
        void onError(int errorCode);
    }

    protected class SpeechRecognitionListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public synchronized void onError(int error) {
            // On an error the listener first gets the code and then a null, non-partial result.
            if (mListener != null) {
                mListener.onError(error);
                mListener.onResults(null, false);
            }
            Log.w(TAG, "error = " + error);
            // Removing earlier posts keeps a burst of errors to a single pending restart, which
            // runs 100 ms after the last error.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listenAgain();
                }
            }, 100);

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (partialResults != null && mListener != null)
                mListener.onResults(partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION), true);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onResults(Bundle results) {
            if (results != null && mListener != null)
                mListener.onResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION), false);
            // Final results end the recognition session, so it is restarted to keep listening.
            listenAgain();
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }
    }
}
