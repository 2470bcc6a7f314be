/*
 * Reads a page aloud one paragraph at a time through Android's TextToSpeech engine. Callers
 * register each page's paragraph list under a content id with initTTS, then call speakTTS, which
 * starts playback or stops it if the engine is already speaking. When an utterance finishes, the
 * progress listener calls onTTSDone, which advances the shared paragraph index and either speaks
 * the next paragraph or reports that the page is finished. The engine-ready flag, current id,
 * index and playing flag are shared by all these methods. Nothing plays until onInit reports
 * success, and mediaControl acts only for the id last passed to speakTTS.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.reader_sdk.widget.CustomTTSTalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own init listener, so the engine built in the constructor reports its readiness back
 * to onInit.
 */
public class TTSPlayer implements TextToSpeech.OnInitListener {

    private static final String TAG = "PS_" + CustomTTSTalker.class.getSimpleName();

    private TextToSpeech mTextToSpeech;

    /**
     * Set only by onInit. While it is false, speaking, stopping and done handling all do nothing.
     */
    private boolean mTTSOk = false;
    /**
     * True from a start in speakTTS until a stop or the end of the page. onTTSDone advances only
     * while it is true, so an utterance that finishes after a stop does not start the next
     * paragraph.
     */
    private boolean mIsPlaying = false;
    /**
     * Zero-based index into the current page's paragraph list. It is reset to zero by initTTS, by
     * stopTTS and when a page completes.
     */
    private int mPlayValue = 0;

    //Following will help to track the TTS, if user switched to other page while TTS is playing.
    private String mCurrentId = "";

    /**
     * Maps each content id to its paragraphs; the content id is also used as the utterance id,
     * which links engine callbacks back to a list.
     */
    private HashMap<String, ArrayList<String>> mTTSArchive;
    private static ReaderManager mReaderManager = ReaderManager.getInstance();

    private TTSPlayerCallback ttsPlayerCallback;

    @SuppressLint("NewApi")
    public TTSPlayer(Context context) {
        try {
            // The engine initialises asynchronously and onInit arrives later, so calls made before
            // then show the not-initiated toast.
            mTextToSpeech = new TextToSpeech(context, this);

            mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {
                    if(PSUtils.isDebug()) {
                        Log.d(TAG, "TTS onStart: " + s);
                    }
                }

                @Override
                public void onDone(String s) {
                    // The utterance id passed to speak is the content id, so onTTSDone receives
                    // the page id here.
                    onTTSDone(s);
                }

                @Override
                public void onError(String s) {
                    if(PSUtils.isDebug()) {
                        Log.e(TAG, "TTS onError: " + s);
                    }
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    if(PSUtils.isDebug()) {
                        Log.e(TAG, "TTS onStop: " + utteranceId + " & interrupted: " + interrupted);
                    }
                }
            });

            mTTSArchive = new HashMap<>();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTtsPlayerCallback(TTSPlayerCallback ttsPlayerCallback) {
        this.ttsPlayerCallback = ttsPlayerCallback;
    }

    public interface TTSPlayerCallback {
        void onParagraphChange(String fullXmlString, int index);
        void onPageReadComplete(boolean isReadComplete);
    }

    @Override
    public void onInit(int statusCode) {
        try {
            if (statusCode == TextToSpeech.SUCCESS) {
                mTTSOk = true;
            } else {
                mTTSOk = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void speakTTS(String contentId) {
        try {
            if (mTTSOk) {
                // The id is recorded before mediaControl runs, because mediaControl ignores any id
                // that does not match the current one.
                mCurrentId = contentId;

                if (mTextToSpeech.isSpeaking()) {
                    mIsPlaying = false;
                    mediaControl(contentId, false);
                } else {
                    mIsPlaying = true;
                    ArrayList<String> items = mTTSArchive.get(contentId);
                    if (items != null) {
                        mediaControl(contentId, true);
                    } else {
                        mediaControl(contentId, true);
                    }
                }

            } else {
                // Reached when the engine failed to initialise or has not finished initialising.
                Context context = mReaderManager.getApplicationContext();
                PSUtils.displayToast(context, context.getResources().getString(R.string.popup_tts_notinitiated));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop 'text to speech'
     * @param contentId   - This should be id of fragment. Same has been used to START the 'tts'
     * @param shutTTSDown - true if we want to shutdown TTS service else false
     */
    public void stopTTS(String contentId, boolean shutTTSDown) {
        try {
            if (mTTSOk) {
                if (mTextToSpeech.isSpeaking()) {
                    mIsPlaying = false;
                    mediaControl(contentId, false);
                }

                // Stopping rewinds to the first paragraph even if nothing was speaking.
                mPlayValue = 0;

                // shutdown releases the engine's resources, and the paragraph archive is dropped
                // along with it.
                if (shutTTSDown) {
                    mTTSArchive = null;
                    mTextToSpeech.shutdown();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the engine but leaves the index and playing flag unchanged, so a later speakTTS call
     * resumes at the same paragraph.
     */
    public void stopTTS() {
        if (mTextToSpeech != null)
            mTextToSpeech.stop();
    }

    @SuppressLint("NewApi")
    private void mediaControl(String contentId, boolean isPlay) {
        try {
            // Requests for a page other than the one last started are ignored.
            if (mTTSOk && contentId.equals(mCurrentId)) {
                if (isPlay) {
                    // Throws if no list is registered or the index is past its end; the catch
                    // below absorbs this, so nothing is spoken.
                    String text = mTTSArchive.get(contentId).get(mPlayValue);
                    mTextToSpeech.setLanguage(Locale.ENGLISH);

                    // The speak overload that takes an utterance id string exists from API 21.
                    // Older versions pass the id through a params map instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // call for android 5.0
                        mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, contentId);
                    } else {
                        // call for android 4.0
                        HashMap<String, String> params = new HashMap<>();
                        // This key is what lets the progress listener identify the utterance on
                        // older versions.
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, contentId);
                        mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                    }
                } else {
                    mTextToSpeech.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Following method is called as it completes reading of text, speak() for text to speech called.
     * @param contentId - id of the page (currently on which we are working.)
     */
    private void onTTSDone(String contentId) {
        try {
            if (mTTSOk) {
                if(PSUtils.isDebug()) {
                    Log.d(TAG, "TTS onDone: " + contentId);
                }

                boolean isMoveToNextParagraph = false;
                boolean notifyPageReadComplete = false;

                // Example: with 3 paragraphs and index 1, finishing moves the index to 2, and 2 <
                // 3, so paragraph 2 is spoken next. Finishing that one makes the index 3, which is
                // not below 3, so the page completes.
                if (mIsPlaying) {
                    ++mPlayValue;
                    if (mTTSArchive != null && mTTSArchive.size() > 0) {
                        ArrayList<String> paragraphList = mTTSArchive.get(contentId);

                        if (paragraphList != null && paragraphList.size() > 0) {
                            if(mPlayValue < paragraphList.size()) {
                                isMoveToNextParagraph = true;
                            } else {
                                notifyPageReadComplete = true;
                            }
                        }
                    }
                }

                if (isMoveToNextParagraph) {
                    if(ttsPlayerCallback != null) {
                        // The listener learns the new index before that paragraph is spoken.
                        ttsPlayerCallback.onParagraphChange(contentId, mPlayValue);
                    }

                    mediaControl(contentId, true);

                } else {
                    if(notifyPageReadComplete) {
                        // Rewinds so the next start begins at the first paragraph.
                        mPlayValue = 0;
                        mIsPlaying = false;

                        if(ttsPlayerCallback != null) {
                            ttsPlayerCallback.onPageReadComplete(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize text to speech paragraph wise
     * @param contentId     - Fragment id. (will be used to match for READ / PLAY)
     * @param paragraphList - List of paragraphs as string
     */
    public int initTTS(String contentId, ArrayList<String> paragraphList) {
        // Rewinds to the first paragraph. Registering an existing id again replaces its earlier
        // list.
        mPlayValue = 0;

        mTTSArchive.put(contentId, paragraphList);
        return paragraphList.size();
    }

    /**
     * Removes all whitespace, then rejects text that is empty or a single character, as well as
     * text made only of characters Character.isWhitespace still counts. Null or empty input gives
     * false. For example, " a b " becomes "ab" and passes.
     */
    private boolean isValidString(String text) {
        try {
            if(!TextUtils.isEmpty(text)) {
                String cleanText = text.replaceAll("\\s+", "");
                if (TextUtils.isEmpty(cleanText) || cleanText.length() == 1) {
                    return false;
                } else {
                    char[] charArray = cleanText.toCharArray();
                    int spaceCount = 0;
                    int len = cleanText.length();
                    for (int i = 0; i < len; i++) {
                        if (Character.isWhitespace(charArray[i]) == true) {
                            spaceCount++;
                        }
                    }
                    if (spaceCount == len) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Jumps to paragraph playIndex. If playing, it speaks that paragraph at once, and QUEUE_FLUSH
     * replaces the current utterance; otherwise it stops the engine. The listener is notified in
     * either case.
     */
    public void onSeekBarChange(String contentId, int playIndex) {
        mPlayValue = playIndex;
        mediaControl(contentId, mIsPlaying);

        if(ttsPlayerCallback != null) {
            ttsPlayerCallback.onParagraphChange(contentId, mPlayValue);
        }
    }

    /**
     * Moves the index without speaking anything or notifying the callback.
     */
    public void setPlayValue(int playIndex) {
        this.mPlayValue = playIndex;
    }

    public String getCurrentId() {
        return mCurrentId;
    }

    public int getPlayIndex() {
        return mPlayValue;
    }

}
