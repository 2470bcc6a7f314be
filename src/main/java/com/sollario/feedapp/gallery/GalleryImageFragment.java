/*
 * Displays one gallery image in a zoomable PhotoView with an optional HTML caption beneath it. The
 * image comes from the factory method and is also stored in the arguments, so onCreate can restore
 * it before onCreateView loads the picture with Glide and renders the caption.
 */
package com.sollario.feedapp.gallery;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Image;

public class GalleryImageFragment extends Fragment {
    /**
     * Captured in onCreate and used as the Glide context in onCreateView.
     */
    private Context context;
    private Image image;
    public static GalleryImageFragment getInstance(Image image){
        GalleryImageFragment fragment = new GalleryImageFragment();
        fragment.setImage(image);
        // kept in the arguments too, which a fragment that the system recreates gets back
        Bundle args = new Bundle();
        args.putSerializable("image", image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Overwrites the image set by getInstance with the copy from the arguments, which is also
        // the only source after the system recreates the fragment.
        if (getArguments() != null) setImage((Image) getArguments().getSerializable("image"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_image_fragment, container, false);
     try{
         PhotoView imageView = view.findViewById(R.id.image_view);
         TextView captionView = view.findViewById(R.id.caption_view);
        // Glide loads the image field asynchronously into the view, so the view is returned before
        // the picture appears.
        Glide.with(context).load(image.image).into(imageView);
        if(image.imageCaption != null && !image.imageCaption.isEmpty()){
            // Every "span" substring becomes "br", so "<span>a</span>" turns into "<br>a</br>" and
            // the spans render as line breaks.
            String htmlString = image.imageCaption.replace("span", "br");
            // API 24 and later need the mode-taking fromHtml; COMPACT separates block elements
            // with single line breaks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                captionView.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT));
            else
                captionView.setText(Html.fromHtml(htmlString));
        }
         // A minimum of 1.0 stops zooming out below the fitted size.
         imageView.setMinimumScale(1.0f);
         imageView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> Log.e("ScaleFactor", scaleFactor+""));
        Log.e("GalleryImageFragment", "onCreateView");
     }
     catch(Exception E){
         E.printStackTrace();
     }
        // The inflated view is returned even if filling it failed, leaving a blank image and
        // caption.
        return view;
    }
    private void setImage(Image image){
        this.image = image;
    }
}
