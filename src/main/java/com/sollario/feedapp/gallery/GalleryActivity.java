/*
 * Shows a swipeable full-screen image gallery with previous and next buttons and a tappable bottom
 * bar that opens a page browser of all images. The image list arrives as a serializable intent
 * extra and is shared with the ViewPager adapter. Setup runs in a fixed order: read the intent,
 * bind views, attach the adapter, wire the bottom bar, then set button visibility. Every jump,
 * from the buttons, the browser callback or a recreated browser, goes through setViewPagerIndex,
 * and each page change refreshes the buttons.
 */
package com.sollario.feedapp.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Image;
import com.sollario.feedapp.models.Size;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PagePickerData;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PagePickerSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends AppCompatActivity implements PageBrowserFragment.PageBrowserCallback {
   private ViewPager galleryViewPager;
    private View previousButton;
    private View nextButton;
    private TextView bottomBarTextView;
    /**
     * Starts empty so the adapter and page control still work when the intent carries no
     * "galleryItems" extra.
     */
    private List<Image> gallery = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        setContentView(R.layout.activity_gallery);
        // handleIntent must run before setupViewPager, since the adapter receives the gallery list
        // at construction, and initViews must precede the listener setup that uses the views.
        handleIntent(getIntent());
        initViews();
        setupViewPager();
        setupGalleryPageBrowser();
        updatePageControl();}
        catch (Exception E){
            E.printStackTrace();
        }
    }
    private void handleIntent(Intent intent){
     try{
        if(intent.hasExtra("galleryItems")){
            gallery = (List<Image>)intent.getSerializableExtra("galleryItems");
        }}
        catch (Exception E){
            E.printStackTrace();
        }
    }
    private void initViews(){
      try{
        galleryViewPager = findViewById(R.id.gallery_viewpager);
        // The bottom bar and its children are looked up with IDs from com.fresnobee.android.R, not
        // from this package's R.
        View bottomBar = findViewById(com.fresnobee.android.R.id.page_control);
        previousButton = bottomBar.findViewById(com.fresnobee.android.R.id.previous_button);
        nextButton = bottomBar.findViewById(com.fresnobee.android.R.id.next_button);
        bottomBarTextView = bottomBar.findViewById(com.fresnobee.android.R.id.bottombar_text);
        ((ImageView) findViewById(R.id.back_button)).setOnClickListener(v->finish());
      }
      catch (Exception E){
          E.printStackTrace();
      }
    }
    private void setupViewPager(){
      try{
        GalleryAdapter adapter = new GalleryAdapter(getSupportFragmentManager(), gallery);
        galleryViewPager.setAdapter(adapter);
        galleryViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the buttons in step with swipes as well as button taps.
                updatePageControl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });}
      catch (Exception E){
          E.printStackTrace();
      }
    }
    private void setupGalleryPageBrowser(){
      try{
        bottomBarTextView.setOnClickListener(view -> { showGalleryPageBrowser(); });
        // Steps one page either way; the buttons are hidden at each end, so these taps stay within
        // the list.
        previousButton.setOnClickListener(view -> { setViewPagerIndex(galleryViewPager.getCurrentItem() - 1);});
        nextButton.setOnClickListener(view -> { setViewPagerIndex(galleryViewPager.getCurrentItem() + 1);});
        }
      catch (Exception E){
          E.printStackTrace();
      }
    }
    private void updatePageControl(){
      try{
        // With 5 images, index 4 gives 4 < 4 false, hiding next, and index 0 hides previous; an
        // empty gallery (0 < -1) hides both.
        boolean hasMoreRight = galleryViewPager.getCurrentItem() < gallery.size() - 1;
        boolean hasMoreLeft = galleryViewPager.getCurrentItem() > 0;
        // INVISIBLE keeps the button's layout space, so the bar does not shift as buttons appear
        // and disappear.
        int nextButtonVisibility = hasMoreRight ? View.VISIBLE : View.INVISIBLE;
        int previousButtonVisibility = hasMoreLeft ? View.VISIBLE : View.INVISIBLE;
        bottomBarTextView.setText("View all Images");
        nextButton.setVisibility(nextButtonVisibility);
        previousButton.setVisibility(previousButtonVisibility);}
      catch (Exception E){
          E.printStackTrace();
      }
    }
    private void showGalleryPageBrowser(){
      try{
        // Nothing to browse in an empty gallery, so no dialog is shown.
        if (gallery.isEmpty()){return; }
        List<PagePickerData> pages = new ArrayList<>();
        for (int i = 0; i < gallery.size(); i++) {
            Image galleryImage = gallery.get(i);
            // The picker index is the image's list position, which is what the selection callback
            // later jumps to.
            PagePickerData page = new PagePickerData(i, galleryImage.image, null, null);
            if(galleryImage.properties!=null) {
              // Size is set only when the image carries properties; otherwise it stays unset.
              page.size = new Size(galleryImage.properties.width, galleryImage.properties.height);
            }
            pages.add(page);
        }
        PagePickerSection section = new PagePickerSection("All", pages);
        List<PagePickerSection> sectionList = new ArrayList<>();
        sectionList.add(section);
        // Shows a 1-based position: at index 2 of 5 images the title reads "Image 3 of 5".
        String title = String.format(Locale.getDefault(), "Image %d of %d", galleryViewPager.getCurrentItem() + 1, gallery.size());
        // The callback uses the picked data's own index rather than the index argument, and
        // ignores a null pick.
        PageBrowserFragment.getInstance(title, sectionList, galleryViewPager.getCurrentItem(), true, (index, pagePickerData) -> {
            if(pagePickerData != null){
                int selectedIndex = pagePickerData.index;
                setViewPagerIndex(selectedIndex);
            }
        }).show(getSupportFragmentManager(), "GALLERYBROWSER");
      }
      catch (Exception E){
          E.printStackTrace();
      }
    }
    private void setViewPagerIndex(int index){
          try{
            galleryViewPager.setCurrentItem(index, true);
          }
            catch (Exception E){
                E.printStackTrace();
            }
    }
    // a page browser that the system recreated hands its pick here
    @Override
    public void onItemClicked(int sectionIndex, PagePickerData pagePickerData) {
        // Same jump as the browser callback above, guarded the same way against a null pick.
        if (pagePickerData != null) setViewPagerIndex(pagePickerData.index);
    }
}
