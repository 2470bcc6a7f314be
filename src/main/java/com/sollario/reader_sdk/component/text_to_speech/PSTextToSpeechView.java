/*
 * Shows a text-to-speech control bar with a paragraph position, play/pause, download-or-delete and
 * close controls, and reports user actions to an ITextToSpeechCallback. Construction inflates the
 * layout, applies the flat-design corner setting from the reader config, and wires the listeners.
 * The seek bar's zero-based progress is shown as a one-based paragraph label. showTTS sets the
 * paragraph count and position and slides the bar in, hideTTS slides it out, and onParagraphChange
 * moves the seek bar without notifying the callback. The callback must be set before the user
 * touches any control, since the listeners call it without a null check.
 */
package com.sollario.reader_sdk.component.text_to_speech;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;

public class PSTextToSpeechView extends FrameLayout {

    private Context mContext;
    private ITextToSpeechCallback textToSpeechCallback;
    protected ReaderManager mReaderManager;
    private View rootView;
    private TextView tvTitle;
    private TextView tvDesc;
    private TextView tvCount;
    private TextView btnClose;
    private AppCompatImageView imgPlay;
    private AppCompatImageView imgDownload;
    private AppCompatImageView imgPause;
    private AppCompatSeekBar seekBar;

    /**
     * Animation length in milliseconds for showTTS and hideTTS, taken from the platform's medium
     * animation time.
     */
    protected int mDuration;
    /**
     * Last value given to setBookMarked; it chooses between the delete and download icons.
     */
    private boolean isBookMarked;

    public PSTextToSpeechView(Context context) {
        super(context);
        init(context);
    }

    public PSTextToSpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSTextToSpeechView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Order matters: setupSeekBar uses the seek bar that initView finds, and initView reads the
     * config through mReaderManager.
     */
    private void init (Context context) {
        this.mContext = context;
        this.mReaderManager = ReaderManager.getInstance();
        this.mDuration = this.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        initView();
        setupSeekBar();
    }

    private void initView() {
        LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, so the view is added explicitly at the end of
        // initView.
        rootView = inflater.inflate(R.layout.ps_layout_text_to_speech_view,this,false);
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvDesc = (TextView) rootView.findViewById(R.id.tvDesc);
        tvCount = (TextView) rootView.findViewById(R.id.tvCount);
        btnClose = (TextView) rootView.findViewById(R.id.btnClose);
        imgPlay = (AppCompatImageView) rootView.findViewById(R.id.imgPlay);
        imgDownload = (AppCompatImageView) rootView.findViewById(R.id.imgDownload);
        imgPause = (AppCompatImageView) rootView.findViewById(R.id.imgPause);
        seekBar = (AppCompatSeekBar) rootView.findViewById(R.id.seekBar);
        setupViewCornerRadius();
        btnClose.setOnClickListener(view -> {
            textToSpeechCallback.onClose();
        });

        // Play and pause swap visibility so only one of them shows; togglePlayback receives true
        // for play and false for pause.
        imgPlay.setOnClickListener(view -> {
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
            textToSpeechCallback.toggleAudioClick();
        });

        // rootView has no parent yet, so getRootView returns rootView itself.
        addView(rootView.getRootView());
    }

    private void setupSeekBar() {
        seekBar.setProgress(0);
        updateParagraphLabel(seekBar.getProgress()+1, seekBar.getMax()+1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Also runs on programmatic setProgress calls, so the label follows
                // onParagraphChange and showTTS.
                updateParagraphLabel(seekBar.getProgress()+1, seekBar.getMax()+1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a finished user drag reaches the callback, which receives the zero-based
                // paragraph index.
                textToSpeechCallback.onSeekBarChanged(seekBar.getProgress());
            }
        });
    }

    /**
     * In flat design only, sets all eight radius values (x and y for each of the four corners) of
     * both rounded layers to zero. A missing layer is skipped, and a cast or lookup failure is
     * printed and ignored.
     */
    protected void setupViewCornerRadius()
    {
        try {
            if (isFlatDesign()) {
                LayerDrawable shape = (LayerDrawable) ContextCompat.getDrawable(mContext, R.drawable.ps_rounded_edge);

                if (shape != null) {
                    GradientDrawable gradWhite = (GradientDrawable) shape.findDrawableByLayerId(R.id.roundedWhite);
                    GradientDrawable gradGrey = (GradientDrawable) shape.findDrawableByLayerId(R.id.roundedGray);
                    if (gradWhite != null) {
                        gradWhite.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                    }

                    if (gradGrey != null) {
                        gradGrey.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the manager, config, reader or settings is missing, the result is false, the non-flat
     * default.
     */
    protected boolean isFlatDesign() {
        if (mReaderManager != null) {
            PSConfig config = mReaderManager.getConfigManager().getConfig();
            if (config != null && config.getReader() != null && config.getReader().getSettings() != null) {
                return config.getReader().getSettings().isFlatDesign;
            }
        }
        return false;
    }

    public void setTextToSpeechCallback(ITextToSpeechCallback textToSpeechCallback) {
        this.textToSpeechCallback = textToSpeechCallback;
    }

    /**
     * Updates both the icon and its accessibility description, so screen readers announce the
     * action that is shown.
     */
    public void setBookMarked(boolean status) {
        isBookMarked = status;
        Drawable downloadDrawable = ContextCompat.getDrawable(
                mContext, isBookMarked? R.drawable.text_to_speech_delete_white :
                R.drawable.text_to_speech_download_white
        );
        String downloadTxt = mContext.getString(isBookMarked ? R.string.ttsManager_delete_content_description : R.string.ttsManager_download_content_description);
        imgDownload.setContentDescription(downloadTxt);
        imgDownload.setImageDrawable(downloadDrawable);
    }

    /**
     * The visible text uses a slash and the spoken text uses "of". Progress 3 with max 5 gives the
     * paragraph label followed by 3/5, and the label followed by 3 of 5.
     */
    private void updateParagraphLabel(int progress, int max) {
        tvCount.setText(""+ mContext.getString(R.string.paragraph)+" "+progress+"/"+max);
        tvCount.setContentDescription(""+ mContext.getString(R.string.paragraph)+" "+progress+" of "+max);
    }

    /**
     * position is zero-based; SeekBar clamps values outside 0 to max.
     */
    public void onParagraphChange(int position){
        seekBar.setProgress(position);
    }

    /**
     * Returns the controls to the not-playing state without calling the callback.
     */
    public void resetViews(){
        imgPause.setVisibility(GONE);
        imgPlay.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE counts as hidden, just as GONE does.
     */
    public boolean isHidden() {
        return this.getVisibility() != View.VISIBLE;
    }

    public void hideTTS() {
        try {
            // Skipped when the bar is already GONE, so repeated calls don't replay the animation.
            // Visibility becomes GONE as the animation starts.
            if (this.getVisibility () != View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.out_to_top);
                animation.setDuration(this.mDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        try {
                            PSTextToSpeechView.this.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                this.startAnimation(animation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTTS(int count, int selectedIndex) {
        try {
            // count is the paragraph total and selectedIndex is zero-based. For example,
            // showTTS(5, 2) gives max 4, progress 2 and the label 3/5.
            seekBar.setMax(count-1);
            seekBar.setProgress(selectedIndex);
            // The label is also set directly, because setProgress does not fire onProgressChanged
            // when the progress value is unchanged.
            tvCount.setText(mContext.getString(R.string.paragraph) +" "+(seekBar.getProgress()+1)+"/"+(seekBar.getMax()+1));
            // The slide-in runs only when the bar isn't already visible; the count and position
            // above are updated either way.
            if (this.getVisibility () != View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.in_from_top);
                animation.setDuration(this.mDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        try {
                            PSTextToSpeechView.this.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                this.startAnimation(animation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Implemented by the owner of the bar to receive close, play/pause, download/delete and seek
     * actions.
     */
    public interface ITextToSpeechCallback{
        void onSeekBarChanged(int position);
        void onClose();
        void togglePlayback(boolean isPlaying);
        void toggleAudioClick();
    }
}
