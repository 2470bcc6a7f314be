/*
 * Shows a text-to-speech control bar with title, paragraph counter, seek bar, play/pause, bookmark
 * and close controls. User actions go out through an ITextToSpeechCallback, while seek bar and
 * playback updates come in from Flutter, because each newly built view makes itself the handler of
 * TextToSpeechSDKLauncher.channel. The seek bar is zero-based and the paragraph label is
 * one-based, so progress 0 of max 9 shows "1/10". setTextToSpeechCallback must be called before
 * the user interacts, because the listeners call the callback directly.
 */
package com.sollario.feedapp.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.sollario.feedapp.R;
import com.sollario.feedapp.TextToSpeechSDKLauncher;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class TextToSpeechView extends FrameLayout implements MethodChannel.MethodCallHandler {

    private Context mContext;
    private View rootView;
    private boolean isBookMarked;
    private TextView tvTitle, tvDesc, tvCount, btnClose;
    private AppCompatImageView imgPlay, imgDownload, imgPause;
    private AppCompatSeekBar seekBar;
    private ITextToSpeechCallback textToSpeechCallback;

    public TextToSpeechView(Context context) {
        super(context);
        init(context);
    }

    public TextToSpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public TextToSpeechView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Registration happens only when the channel exists, and it replaces any earlier handler on
     * that channel, so only the most recently constructed view receives Flutter calls. The views
     * are inflated and the seek bar wired after that.
     */
    private void init(Context context) {
        mContext = context;
        try {
            if (TextToSpeechSDKLauncher.channel != null) {
                TextToSpeechSDKLauncher.channel.setMethodCallHandler(this);
            }
            initView();
            setupSeekBar();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // The layout is inflated without attaching it and is then added as this frame's
                // single child. Since it has no parent at that point, getRootView returns the
                // inflated view itself.
                rootView = inflater.inflate(R.layout.layout_text_to_speech_view, this, false);
                if (rootView != null) {
                    tvTitle = rootView.findViewById(R.id.tvTitle);
                    tvDesc = rootView.findViewById(R.id.tvDesc);
                    tvCount = rootView.findViewById(R.id.tvCount);
                    btnClose = rootView.findViewById(R.id.btnClose);
                    imgPlay = rootView.findViewById(R.id.imgPlay);
                    imgDownload = rootView.findViewById(R.id.imgDownload);
                    imgPause = rootView.findViewById(R.id.imgPause);
                    seekBar = rootView.findViewById(R.id.seekBar);

                    // Every listener here calls textToSpeechCallback, so the callback must be set
                    // before any tap.
                    btnClose.setOnClickListener(view -> textToSpeechCallback.onClose());
                    imgPlay.setOnClickListener(view -> {
                        // Play and pause swap visibility so that only one of them shows, and the
                        // callback gets the new playing state.
                        imgPlay.setVisibility(GONE);
                        imgPause.setVisibility(VISIBLE);
                        textToSpeechCallback.togglePlayback(true);
                    });
                    imgPause.setOnClickListener(view -> {
                        imgPause.setVisibility(GONE);
                        imgPlay.setVisibility(VISIBLE);
                        textToSpeechCallback.togglePlayback(false);
                    });
                    imgDownload.setOnClickListener(view -> {
                        textToSpeechCallback.onBookmarkClicked();
                    });


                    addView(rootView.getRootView());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setupSeekBar() {
        try {
            // Sets the label from the seek bar's initial state, then keeps it in step. Progress
            // changes made by Flutter through setProgress update the label as well.
            updateParagraphLabel(seekBar.getProgress() + 1, seekBar.getMax() + 1);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateParagraphLabel(seekBar.getProgress() + 1, seekBar.getMax() + 1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The callback is told the new index only when a drag ends, so dragging itself
                    // changes just the label.
                    textToSpeechCallback.onSeekBarChanged(seekBar.getProgress());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateParagraphLabel(int currentIndex, int maxIndex) {
        try {
            tvCount.setText(mContext.getString(R.string.paragraph) + " " + (currentIndex) + "/" + maxIndex);
            tvCount.setContentDescription(mContext.getString(R.string.paragraph) + " " + (currentIndex) + " of " + maxIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextToSpeechCallback(ITextToSpeechCallback textToSpeechCallback) {
        this.textToSpeechCallback = textToSpeechCallback;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "updateSeekBar":
                    if (call.arguments != null) {
                        HashMap<String, Integer> arguments = (HashMap<String, Integer>) call.arguments;
                        // Moves to the zero-based paragraph index sent from Flutter. A missing key
                        // throws on unboxing and is reported as an error result.
                        int index = arguments.get("currentIndex");
                        seekBar.setProgress(index);
                    }
                    break;
                case "seekBarMaxSize":
                    if (call.arguments != null) {
                        HashMap<String, Integer> arguments = (HashMap<String, Integer>) call.arguments;
                        int max = arguments.get("max");
                        int playIndex = arguments.get("playIndex");
                        // "max" is a paragraph count, so the bar ranges from 0 to max - 1. With
                        // max 10 and playIndex 3, the label reads "4/10".
                        seekBar.setMax(max - 1);
                        seekBar.setProgress(playIndex);
                    }
                    break;
                case "resetSeekBar":
                    // Shows play again without calling the callback, e.g. when playback has ended
                    // on the Flutter side.
                    imgPause.setVisibility(GONE);
                    imgPlay.setVisibility(VISIBLE);
                    break;
                default:
                    result.notImplemented();
                    return;
            }
            // Handled methods answer success(null). Exceptions are answered with error code
            // "error" and the exception message.
            result.success(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            result.error("error", ex.getMessage(), null);
        }
    }

    /**
     * A bookmarked item shows the delete icon and the delete description. Otherwise it shows the
     * download icon and description.
     */
    public void setBookMarked(boolean isBookMarked) {
        try {
            this.isBookMarked = isBookMarked;
            Drawable drawable;
            if (this.isBookMarked) {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.text_to_speech_delete_white);
            } else {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.text_to_speech_download_white);
            }
            String desc = this.isBookMarked ? mContext.getString(R.string.tts_delete_content_description) : mContext.getString(R.string.tts_download_content_description);
            imgDownload.setContentDescription(desc);
            imgDownload.setImageDrawable(drawable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host to receive close, bookmark, seek (zero-based paragraph index) and
     * play/pause (true to play) events from this view.
     */
    public interface ITextToSpeechCallback {
        void onClose();

        void onBookmarkClicked();

        void onSeekBarChanged(int index);

        void togglePlayback(boolean isPlay);
    }
}
