/*
 * Wraps one TextToSpeech engine that speaks one item at a time, keyed by an id. Construction
 * starts engine setup, and onInit records whether it succeeded; speakTTS refuses to speak until
 * then. speakTTS works as a toggle: the same id while speaking stops, and another id stops the
 * current one first and then speaks. Starts, finishes, errors and stops are sent through the
 * reader's action manager as a TTS_ICONCHANGE action carrying the id and a speaking flag, so the
 * matching button can update.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;

import java.util.Locale;

/**
 * Reads a whole article aloud with Android's {@link TextToSpeech}; the article's speak button shows whether it is
 * speaking (action TTS_ICONCHANGE).
 */
public class CustomTTSTalker implements TextToSpeech.OnInitListener {

    private static final String TAG = "PS_" + CustomTTSTalker.class.getSimpleName();

    private TextToSpeech mTextToSpeech;
    /**
     * False until onInit reports success, and false again after a shutdown; it gates both speaking
     * and stopping.
     */
    private boolean mTTSOk = false;
    /**
     * Id of the item last passed to speakTTS. It starts empty, so the first call with any
     * non-empty id counts as a new item.
     */
    private String mCurrentId = "";

    public CustomTTSTalker(Context context) {
        mTextToSpeech = new TextToSpeech(context, this);
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                notifySpeaking(utteranceId, false);
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "TTS onError: " + utteranceId);
                notifySpeaking(utteranceId, false);
            }
        });
    }

    @Override
    public void onInit(int status) {
        mTTSOk = status == TextToSpeech.SUCCESS;
    }

    /**
     * Speaks the text of the item with this id; if that item is being spoken, stops instead.
     */
    public void speakTTS(String id, String text) {
        if (!mTTSOk) {
            Log.w(TAG, "TextToSpeech is not ready");
            return;
        }
        if (mTextToSpeech.isSpeaking() && id.equals(mCurrentId)) {
            stopTTS(id, false);
            return;
        }
        // Stopping the previous item through stopTTS sends its speaking=false notification before
        // the new item starts.
        if (!id.equals(mCurrentId)) {
            stopTTS(mCurrentId, false);
        }
        mCurrentId = id;
        mTextToSpeech.setLanguage(Locale.ENGLISH);
        mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        notifySpeaking(id, true);
    }

    /**
     * Stops speaking the item with this id; shutdown also releases the engine.
     */
    public void stopTTS(String id, boolean shutdown) {
        // Only the item currently being spoken can be stopped; a stale or null id is ignored,
        // though a shutdown still proceeds.
        if (mTTSOk && id != null && id.equals(mCurrentId) && mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
            notifySpeaking(id, false);
        }
        if (shutdown) {
            mTTSOk = false;
            mTextToSpeech.shutdown();
        }
    }

    public String getCurrentId() {
        return mCurrentId;
    }

    /**
     * Skipped quietly when no ReaderManager or action manager exists.
     */
    private void notifySpeaking(String id, boolean speaking) {
        ReaderManager readerManager = ReaderManager.getInstance();
        if (readerManager != null && readerManager.getActionManager() != null) {
            Action action = new Action(Action.ActionName.TTS_ICONCHANGE, TAG, Action.ActionParam.POPUP_ID, id);
            action.addParam(Action.ActionParam.TTS_BOOLEAN, speaking);
            readerManager.getActionManager().notify(action);
        }
    }
}
