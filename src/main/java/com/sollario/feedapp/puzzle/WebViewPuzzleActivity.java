/*
 * Shows a swipeable pager of puzzle items passed in through the launching Intent, with the bars
 * and icons coloured from hex strings in the same model, previous/next controls, a "Puzzle N of M"
 * counter, and back, bookmark, share and print actions. onCreate finds the views, reads the
 * PuzzleModel, colours the bars, asks the Flutter side over PuzzlerSDKLauncher.channel whether the
 * current item is bookmarked, then builds the pager and counter and attaches listeners.
 * currentPosition is the shared index. It is seeded from the model, rewritten on each counter
 * refresh, and picks the item sent for bookmark and share and the index posted for print. Each
 * setup step catches and prints its own exceptions, so a failure leaves that part unset without
 * ending the activity.
 */
package com.sollario.feedapp.puzzle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.sollario.feedapp.PuzzlerSDKLauncher;
import com.sollario.feedapp.R;
import com.sollario.feedapp.event.PrintEvent;
import com.sollario.feedapp.model.Item;
import com.sollario.feedapp.model.PuzzleModel;
import com.sollario.reader_sdk.widget.PSViewPager;

import io.flutter.plugin.common.MethodChannel;

import org.greenrobot.eventbus.EventBus;

public class WebViewPuzzleActivity extends AppCompatActivity {

    private Toolbar mTopToolbar;
    private PSViewPager viewPager;
    private TabLayout tabLayout;
    private TextView tvNext,tvPrev;
    private TextView tvCount;
    private LinearLayout linearNext,linearPrev;
    private ImageView imgBack,imgPrint,imgBookmark,imgShare;
    private RelativeLayout relativeLayout;
    private ImageView imgPrev,imgNext;
    private Context mContext;
    /**
     * Cached bookmark state of the current item. It is set from the "isBookmark" channel reply and
     * flipped locally on each bookmark tap, and it decides whether the next tap adds or removes.
     */
    private boolean isBookmark = false;

    private PuzzlePagerAdapter adapter;

    private PuzzleModel puzzleModel;
    private String storageUrl;
    /**
     * Index of the item the actions apply to. It starts at the model's position and is then kept
     * equal to the pager's page by setTvCount.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. Views must be found before they are tinted, and puzzleModel must be
        // read before setToolbar, setBookmarkImage and the pager use it. setBookmarkImage runs
        // before the pager exists, so it relies on currentPosition already having been taken from
        // the model.
        try {
            setContentView(R.layout.activity_web_view_puzzle);
            mContext = this;
            initUI();
            getDataFromIntent();
            setToolbar();
            setBookmarkImage();
            initialiseViewPager();
            setTvCount();
            addListener();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void initUI(){
        try{
            mTopToolbar = (Toolbar) findViewById(com.fresnobee.android.R.id.toolbar);
            viewPager = (PSViewPager) findViewById(R.id.viewPager);
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            tvNext = (TextView) findViewById(R.id.tvNext);
            tvPrev = (TextView) findViewById(R.id.tvPrev);
            tvCount = (TextView) findViewById(R.id.tvCount);
            linearNext = (LinearLayout) findViewById(R.id.linearNext);
            linearPrev = (LinearLayout) findViewById(R.id.linearPrev);
            imgBack = (ImageView) findViewById(R.id.imgBack);
            imgPrint = (ImageView) findViewById(R.id.imgPrint);
            imgBookmark = (ImageView) findViewById(R.id.imgBookmark);
            imgShare = (ImageView) findViewById(R.id.imgShare);
            relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
            imgPrev = (ImageView) findViewById(R.id.imgPrev);
            imgNext = (ImageView) findViewById(R.id.imgNext);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void getDataFromIntent(){
        try {
            // Without a "data" extra, puzzleModel stays null and each later step throws inside its
            // own catch, leaving an uncoloured, empty screen.
            if(getIntent().hasExtra("data")) {
                puzzleModel = (PuzzleModel) getIntent().getSerializableExtra("data");
                currentPosition = puzzleModel.getPosition();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void setToolbar(){
        try{
            // Colours arrive without a leading '#', which is prepended before Color.parseColor.
            // For example, "1A2B3C" becomes "#1A2B3C"; a malformed value makes parseColor throw
            // IllegalArgumentException.
            String toolbarIconColor = puzzleModel.getToolbarIconColor();
            String toolbarColor = puzzleModel.getToolbarColor();
            String bottombarIconColor = puzzleModel.getBottombarIconColor();
            String bottombarColor = puzzleModel.getBottombarColor();

            setDrawableTint(toolbarIconColor,imgBack);
            setDrawableTint(toolbarIconColor,imgShare);
            setDrawableTint(toolbarIconColor,imgBookmark);
            setDrawableTint(toolbarIconColor,imgPrint);

            setDrawableTint(bottombarIconColor,imgPrev);
            setDrawableTint(bottombarIconColor,imgNext);

            // Each bar background is a layered drawable. Only the layer with the given id is
            // recoloured, and that layer alone becomes the view background. If the toolbar colour
            // fails to parse, the jump to catch also skips the bottom bar.
            LayerDrawable lDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.puzzle_toolbar);
            if(lDrawable != null) {
                GradientDrawable shape = (GradientDrawable) lDrawable.findDrawableByLayerId(R.id.toolbarGradientDrawable);
                shape.setColor(Color.parseColor("#"+toolbarColor));
                mTopToolbar.setBackground(shape);
            }

            LayerDrawable lDrawableBottom = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.bottom_menu);
            if(lDrawableBottom != null) {
                GradientDrawable shape = (GradientDrawable) lDrawableBottom.findDrawableByLayerId(R.id.bottomGradientDrawable);
                shape.setColor(Color.parseColor("#"+bottombarColor));
                relativeLayout.setBackground(shape);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void initialiseViewPager(){
        try{
            adapter = new PuzzlePagerAdapter(getSupportFragmentManager(),this, puzzleModel.getPuzzle().getItems(),puzzleModel.getFontName(),puzzleModel.getPaletteName());
            viewPager.setAdapter(adapter);
            // The pager opens on the model's position, and currentPosition is reassigned to match
            // it.
            viewPager.setCurrentItem(puzzleModel.getPosition(), true);
            currentPosition = puzzleModel.getPosition();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A bad hex string is caught per icon, so one failure does not stop the other icons from being
     * tinted.
     */
    void setDrawableTint(String colorHex,ImageView imageView){
        try {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.parseColor("#"+colorHex)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the pager's actual page rather than currentPosition, then stores it back into
     * currentPosition. With 5 items, page 0 shows "Puzzle 1 of 5" and hides previous, while page 4
     * shows "Puzzle 5 of 5" and hides next. With a single item both controls are hidden.
     */
    void setTvCount(){
        try{
          int totalSize =   puzzleModel.getPuzzle().getItems().size();
          int position  =  viewPager.getCurrentItem();

          currentPosition = position;

          tvCount.setText("Puzzle "+(position+1)+" of "+totalSize);

          if(position == 0){
              linearPrev.setVisibility(View.GONE);
          }else{
              linearPrev.setVisibility(View.VISIBLE);
          }
          if(position == (totalSize-1)){
                linearNext.setVisibility(View.GONE);
            }else{
                linearNext.setVisibility(View.VISIBLE);
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void setBookmarkImage(){
        try{
            // Sends the current item as Gson JSON on "isBookmark". The reply arrives
            // asynchronously, so the icon changes only when it comes back. Only a Boolean reply
            // changes state; error and not-implemented replies leave the previous icon and flag.
            Item item = puzzleModel.getPuzzle().getItems().get(currentPosition);
            String data = new Gson().toJson(item);
            PuzzlerSDKLauncher.channel.invokeMethod("isBookmark",data,new MethodChannel.Result(){
                @Override
                public void success(Object result) {
                    try {
                        if(result instanceof Boolean){
                            isBookmark = (boolean)result;

                            if(isBookmark){
                                imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.bookmarkactive));
                            }else{
                                imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.bookmarkinactive));
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {

                }

                @Override
                public void notImplemented() {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void addListener(){
        try{
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                        try {
                            // The counter runs first so that currentPosition points at the new
                            // page before the bookmark query reads it.
                            setTvCount();
                            setBookmarkImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            linearPrev.setOnClickListener((view -> {
                int pos = viewPager.getCurrentItem();
                int size =   puzzleModel.getPuzzle().getItems().size();
                // Moves back only when not on the first page, then refreshes the counter and asks
                // the adapter to rebuild its pages. An actual page change also triggers
                // onPageSelected, which refreshes again.
                if(pos > 0){
                    viewPager.setCurrentItem(pos - 1,true);
                }

                setTvCount();

                adapter.notifyDataSetChanged();

            }));

            linearNext.setOnClickListener((view -> {
                int size =   puzzleModel.getPuzzle().getItems().size();
                int pos = viewPager.getCurrentItem();

                // Advances one page, then refreshes the counter and adapter in the same way as the
                // previous button.
                if(size > pos){
                    viewPager.setCurrentItem(pos + 1,true);
                }
                setTvCount();

                adapter.notifyDataSetChanged();
            }));


            imgBack.setOnClickListener(view -> {
                finish();
            });
            imgBookmark.setOnClickListener(view -> {
               Item item = puzzleModel.getPuzzle().getItems().get(currentPosition);
                String data = new Gson().toJson(item);
               // The toggle does not wait for a channel reply. It sends "bookmarkPuzzle" or
               // "removeBookmark" with the current item's JSON and flips the icon and the flag at
               // once.
               if(!isBookmark){
                   PuzzlerSDKLauncher.channel.invokeMethod("bookmarkPuzzle",data);
                   imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.bookmarkactive));
                   isBookmark = true;
               }else{
                   PuzzlerSDKLauncher.channel.invokeMethod("removeBookmark",data);
                   imgBookmark.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.bookmarkinactive));
                   isBookmark = false;
               }



            });
            imgShare.setOnClickListener(view -> {
                Item item = puzzleModel.getPuzzle().getItems().get(currentPosition);
                String data = new Gson().toJson(item);
               // Sends the current item's JSON on "share" and sets the share icon back to its
               // default drawable.
               PuzzlerSDKLauncher.channel.invokeMethod("share",data);
                imgShare.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.share));
            });
            imgPrint.setOnClickListener(view -> {
                // Printing is handled by whichever EventBus subscriber receives PrintEvent; only
                // the current index is passed along.
                EventBus.getDefault().post(new PrintEvent(currentPosition));
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
