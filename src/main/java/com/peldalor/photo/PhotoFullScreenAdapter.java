/*
 * Pager adapter that builds one zoomable PhotoView per file path. Glide loads each image with both
 * memory and disk caching turned off, so a page reloads from its file whenever it is recreated.
 * Taps are forwarded to PhotoFullScreenActivity, so the context given to the constructor must be
 * that activity.
 */
package com.peldalor.photo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

public class PhotoFullScreenAdapter extends PagerAdapter {

    private Context context;
    private RequestManager glide;
    private ArrayList<String> photoArray;

    public PhotoFullScreenAdapter(Context context, RequestManager glide, ArrayList<String> photoArray) {
        this.context = context;
        this.glide = glide;
        this.photoArray = photoArray;
    }

    @Override
    public int getCount() {
        return photoArray.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(context);
        photoView.setMaximumScale(8f);
        // The cast requires context to be a PhotoFullScreenActivity; any other context throws
        // ClassCastException on tap.
        photoView.setOnClickListener((v) -> ((PhotoFullScreenActivity)context).clickPhotoView());

        String path = photoArray.get(position);

        RequestBuilder<Drawable> thumbnailRequest = glide.load(path)
                .skipMemoryCache(true);

        thumbnailRequest
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(photoView);


        // The view is both added to the container and returned as the page key. isViewFromObject
        // then matches by identity, and destroyItem removes that same view.
        container.addView(photoView);

        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
