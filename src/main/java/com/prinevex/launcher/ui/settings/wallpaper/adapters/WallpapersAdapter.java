/*
 * Feeds a grid with one ImageView per WallpaperData, using the position as the item id, and starts
 * a Picasso load of each item's thumbnail url into its cell. Recycled cells are reused as they
 * are, so only newly created cells set their scaling and size. Every finished or failed load is
 * reported to the listener, which has to be set before the grid asks for views. setList swaps in
 * new data and tells the grid to redraw.
 */
package com.prinevex.launcher.ui.settings.wallpaper.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinevex.launcher.ui.settings.wallpaper.WallpaperData;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The wallpaper grid: one cell per wallpaper, each showing its thumbnail loaded with Picasso.
 */
public class WallpapersAdapter extends BaseAdapter {
    /**
     * Cell width in pixels; each cell's height is derived from it.
     */
    private final int imageWidth;
    private List<WallpaperData> list;
    private WallpapersAdapterListener listener;

    public WallpapersAdapter(int imageWidth, List<WallpaperData> list) {
        this.imageWidth = imageWidth;
        this.list = list;
    }

    public void setList(List<WallpaperData> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setWallpapersAdapterListener(WallpapersAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WallpaperData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Cells keep the proportions of a phone screen.
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth * 16 / 9));
        }
        Picasso.with(parent.getContext())
                .load(getItem(position).getTurl())
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        listener.onImageLoaded();
                    }

                    @Override
                    public void onError() {
                        listener.onImageLoadingError();
                    }
                });
        return imageView;
    }

    public interface WallpapersAdapterListener {
        void onImageLoaded();

        void onImageLoadingError();
    }
}
