/*
 * A panel that slides in from the top lets the user preview a font size with a seek bar and then
 * keep it. Each slider step adds 10 to a default size from resources, and each progress change
 * made by the user sends a FONT_RESIZE action through the ReaderManager's action manager, so the
 * reader shows the new size at once. Showing the panel rereads the "popupfontsize" preference and
 * moves the slider to match, with a one-shot flag that keeps that move from being sent. Hiding it
 * sends the last kept size, which undoes any unsaved preview. The save button keeps the previewed
 * size, hides the panel and announces FONT_ADJUSTER_VISIBILITY_CHANGED with GONE.
 */
package com.sollario.reader_sdk.component.fontadjuster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfig;

public class FontAdjusterView extends LinearLayout {
    /**
     * Used as the source tag of every Action this view sends.
     */
    private static final String TAG = "PS_" + FontAdjusterView.class.getSimpleName();

    protected Context mContext;
    protected LinearLayout mRootView;
    protected TextView mTitleTV;
    protected TextView mDescTV;
    protected View mDivider1;
    protected TextView mFirstTV;
    protected AppCompatSeekBar mSeekBar;
    protected TextView mLastTV;
    protected View mDivider2;
    protected TextView mSaveBtn;
    protected ReaderManager mReaderManager;
    /**
     * Size now being previewed from the slider: the default plus ten per step.
     */
    protected int mModifiedFontSize;
    /**
     * Last kept size; hideFontAdjuster sends it, so this is the size that stays applied once the
     * panel closes.
     */
    protected int mOriginalFontSize;
    /**
     * Base size from resources; slider position 0 maps to it, and it is the fallback when no size
     * is stored.
     */
    protected int mDefaultFontSize;
    /**
     * One-shot flag set just before a programmatic setProgress, so the next progress callback
     * updates mModifiedFontSize without sending an action; that callback clears it.
     */
    protected boolean mDisableCall;
    /**
     * Length of the show and hide animations, taken from the platform's medium animation time and
     * set on each animation after it loads.
     */
    protected int mDuration;

    /**
     * Every constructor ends in init, so all setup lives there.
     */
    public FontAdjusterView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Two parameter constructor
     *
     * @param context    - The calling context
     * @param attributes - Attributes defined within XML
     */
    public FontAdjusterView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init(context);
    }

    /**
     * Three parameter constructor
     *
     * @param context      - The calling context
     * @param attributeSet - Attributes defined within XML
     * @param defStyle     - Style reference
     */
    public FontAdjusterView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    public FontAdjusterView(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        init(context);
    }

    protected void init(Context context) {
        this.mContext = context;
        // In the layout editor, nothing is inflated and no preferences or ReaderManager are
        // touched.
        if (!this.isInEditMode()) {
            try {
                // Inflated without attaching and then added explicitly, so the layout's root
                // LinearLayout becomes the single child of this view.
                mRootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ps_font_adjuster_view, this, false);
                if (mRootView != null) {
                    this.addView(mRootView);

                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

                    //Define animation duration
                    mDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                    //Define the default font size;
                    mDefaultFontSize = mContext.getResources().getInteger(R.integer.fontadjuster_fontsize_default);
                    // A missing preference falls back to the default; original and modified start
                    // equal, so no preview is pending.
                    mOriginalFontSize = sharedPreferences.getInt("popupfontsize", mDefaultFontSize);
                    mModifiedFontSize = mOriginalFontSize;

                    //Setup our UI
                    mTitleTV = (TextView) mRootView.findViewById(R.id.fontadjuster_title);
                    mDescTV = (TextView) mRootView.findViewById(R.id.fontadjuster_desc);
                    mDivider1 = mRootView.findViewById(R.id.fontadjuster_divider1);
                    mFirstTV = (TextView) mRootView.findViewById(R.id.fontadjuster_firsta);
                    mSeekBar = (AppCompatSeekBar) mRootView.findViewById(R.id.fontadjuster_seekBar);
                    mReaderManager = ReaderManager.getInstance();
                    // Must follow the ReaderManager assignment, because isFlatDesign reads the
                    // config through it.
                    setupViewCornerRadius();
                    if (mSeekBar != null) {
                        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                //Do nothing
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                //Do nothing
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Programmatic changes also arrive here; fromUser is not checked,
                                // so mDisableCall is what tells them apart.
                                progressWasChanged(seekBar, progress, fromUser);
                            }
                        });
                    }

                    mLastTV = (TextView) mRootView.findViewById(R.id.fontadjuster_lasta);
                    mDivider2 = mRootView.findViewById(R.id.fontadjuster_divider2);
                    mSaveBtn = (TextView) mRootView.findViewById(R.id.fontadjuster_savebtn);


                    if (mSaveBtn != null) {
                        mSaveBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSaveBtnClicked(v);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // A failure is only printed; views looked up after the failing step stay null.
                e.printStackTrace();
            }
        }
    }

    protected void setupViewCornerRadius() {
        try {
            boolean isFlatDesign = isFlatDesign();
            if (isFlatDesign) {
                // The panel background is a layer list whose two layers are found by id and
                // reshaped in place.
                LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(mContext, R.drawable.ps_rounded_edge);

                if (layerDrawable != null) {
                    GradientDrawable roundedWhite = ((GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.roundedWhite));
                    GradientDrawable roundedGray = ((GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.roundedGray));

                    if (roundedWhite != null) {
                        // GradientDrawable takes eight radii, an x and y pair for each corner
                        // clockwise from top-left; all zero gives square corners for the flat
                        // design.
                        float[] radii = new float[8];
                        radii[0] = 0;
                        radii[1] = 0;
                        radii[2] = 0;
                        radii[3] = 0;
                        radii[4] = 0;
                        radii[5] = 0;
                        radii[6] = 0;
                        radii[7] = 0;
                        roundedWhite.setCornerRadii(radii);
                    }

                    if (roundedGray != null) {
                        float[] radii = new float[8];
                        radii[0] = 0;
                        radii[1] = 0;
                        radii[2] = 0;
                        radii[3] = 0;
                        radii[4] = 0;
                        radii[5] = 0;
                        radii[6] = 0;
                        radii[7] = 0;
                        roundedGray.setCornerRadii(radii);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false unless the manager, config, reader and settings are all present.
     */
    protected boolean isFlatDesign() {
        boolean result = false;
        if (mReaderManager != null) {
            PSConfig psConfig = mReaderManager.getConfigManager().getConfig();
            if (psConfig != null && psConfig.getReader() != null && psConfig.getReader().getSettings() != null) {
                result = psConfig.getReader().getSettings().isFlatDesign;
            }
        }
        return result;
    }

    protected void progressWasChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int scalerMultiplier = 10;
        // Example: progress 3 gives an offset of 30, so the previewed size is default + 30.
        int offset = (progress * scalerMultiplier);
        try {
            mModifiedFontSize = mDefaultFontSize + offset;

            // Consumes the flag raised in showFontAdjuster, so syncing the slider to the stored
            // size sends no action.
            if (mDisableCall) {
                mDisableCall = false;
            } else {
                //Declare font resize action
                Action action = new Action(Action.ActionName.FONT_RESIZE, TAG);
                action.addParam(Action.ActionParam.FONT_SIZE, mModifiedFontSize);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSaveBtnClicked(View btnView_p) {
        if (btnView_p != null) {
            try {
                // Must come before hideFontAdjuster, because hiding sends mOriginalFontSize;
                // without this the hide would undo the size being saved.
                mOriginalFontSize = mModifiedFontSize;

                //Hide font adjuster
                hideFontAdjuster();

                if (mReaderManager != null) {
                    //Declare action
                    Action action = new Action(Action.ActionName.FONT_ADJUSTER_VISIBILITY_CHANGED, TAG);
                    // Tells listeners the panel is now hidden.
                    action.addParam(Action.ActionParam.VISIBILITY, View.GONE);
                    mReaderManager.getActionManager().notify(action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isHidden() {
        // Both INVISIBLE and GONE count as hidden.
        return this.getVisibility() != View.VISIBLE;
    }

    public void showFontAdjuster() {
        try {
            // Showing a panel that is already visible does nothing, including the slider resync
            // below.
            if (getVisibility() != View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.in_from_top);
                animation.setDuration(mDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    // Visibility is set when the animation starts, so the slide-in is drawn.
                    public void onAnimationStart(Animation animation) {
                        try {
                            //Make me visible
                            setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationEnd(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {
                        //Do nothing
                    }
                });

                this.startAnimation(animation);

                //Check persisted font size
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                // Reread on every show, so the slider reflects the stored preference rather than
                // earlier in-memory changes.
                mOriginalFontSize = sharedPreferences.getInt("popupfontsize", mDefaultFontSize);

                //Setup the initial progress
                int currentProgress = mSeekBar.getProgress();
                // Inverse of progressWasChanged: a stored size of default + 20 gives progress 2;
                // integer division drops the remainder, so default + 25 also gives 2.
                int toProgress = (mOriginalFontSize - mDefaultFontSize) / 10;
                // Only set when the value differs, since setProgress with an unchanged value fires
                // no callback and would leave mDisableCall set, silently swallowing the user's
                // next change.
                if (currentProgress != toProgress) {
                    mDisableCall = true;
                    mSeekBar.setProgress(toProgress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideFontAdjuster() {
        try {
            // Runs only when the panel is not already GONE, so repeated hides send no extra
            // action.
            if (getVisibility() != View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.out_to_top);
                animation.setDuration(mDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        //Hide me
                        try {
                            setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onAnimationEnd(Animation animation) {
                        //Do nothing
                    }

                    public void onAnimationRepeat(Animation animation) {
                        //Do nothing
                    }
                });

                this.startAnimation(animation);

                //Declare font resize action
                Action action = new Action(Action.ActionName.FONT_RESIZE, TAG);
                // Sends the kept size, not the previewed one; after a save the two are equal,
                // otherwise the reader returns to its earlier size.
                action.addParam(Action.ActionParam.FONT_SIZE, mOriginalFontSize);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
