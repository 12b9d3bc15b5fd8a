/*
 * Supplies the twenty thumbnails of the main grid from a fixed array of drawable ids, one
 * ImageView per cell. The item id is the position. getView reuses a recycled view when the grid
 * passes one, and only swaps its image.
 */
package com.melberen.grand_auto_race_game_android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class SomeImgAdapter extends BaseAdapter {
    /**
     * The array order fixes each grid position, and MainActivity passes that position on as the
     * gallery page index.
     */
    public Integer[] thumbIds = {
            R.drawable.g0000, R.drawable.g0001,
            R.drawable.g0002, R.drawable.g0003,
            R.drawable.g0004, R.drawable.g0005,
            R.drawable.g0006, R.drawable.g0007,
            R.drawable.g0008, R.drawable.g0009,
            R.drawable.g0010, R.drawable.g0011,
            R.drawable.g0012, R.drawable.g0013,
            R.drawable.g0014, R.drawable.g0015,
            R.drawable.g0016, R.drawable.g0017,
            R.drawable.g0018, R.drawable.g0019
    };
    private Context mContext;

    public SomeImgAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {

        return thumbIds.length;
    }

    @Override
    public Object getItem(int i) {

        return thumbIds[i];
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imgView;
        // A new view gets the padding, grey background and centered scaling once; a recycled view
        // already has them.
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imgView = new ImageView(mContext);
            imgView.setAdjustViewBounds(true);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setPadding(6,6,6,6);
            imgView.setBackgroundColor(Color.parseColor("#dedede"));
        } else {
            imgView = (ImageView) convertView;
        }

        // The image is set on both paths, so a recycled view never keeps the thumbnail of its old
        // position.
        imgView.setImageResource(thumbIds[position]);
        return imgView;


    }
}
