/*
 * Banner adapter that shows each BannerItemBean as an image with rounded corners, and Glide loads
 * the picture from the item's content URL.
 */
package com.xh.lkrdstu.adapter;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xh.lkrdstu.R;
import com.xh.lkrdstu.bean.BannerItemBean;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.util.BannerUtils;

import java.util.List;

public class ImageNetAdapter extends BannerAdapter<BannerItemBean, BannerImageHolder> {

    public ImageNetAdapter(List<BannerItemBean> mDatas) {
        super(mDatas);
    }

    @Override
    public BannerImageHolder onCreateHolder(ViewGroup parent, int viewType) {
        // The banner_image layout must inflate to an ImageView for this cast to succeed.
        ImageView imageView = (ImageView) BannerUtils.getView(parent, R.layout.banner_image);
        //通过裁剪实现圆角
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Corner clipping with radius 20 is applied only on API 21 and up; older devices show
            // square corners.
            BannerUtils.setBannerRound(imageView, 20);
        }
        return new BannerImageHolder(imageView);
    }

    @Override
    public void onBindView(BannerImageHolder holder, BannerItemBean data, int position, int size) {
        // The loading drawable serves as both placeholder and error image, so a failed load looks
        // the same as one still in progress.
        Glide.with(holder.itemView.getContext())
                .load(data.getContentUrl())
                .placeholder(R.drawable.index_binner_loading)
                .error(R.drawable.index_binner_loading)
                .into(holder.imageView);
    }
}
