/*
 * Binds a list of string-keyed maps to list rows in one of two layouts: a single-item row with
 * title, image, styled prices and buy text, or a two-column row showing a left and a right item
 * side by side. getView picks the layout from the show type given to setItemShowType, and the
 * no-image type reuses the single-item layout with its image hidden. Images go through one shared
 * SyncImageLoader whose listener paints each result as the view's background. loadImage limits
 * loading to the rows visible in the ListView given to setListView. A tap on a two-column cell
 * passes that cell's url to the listener from setLayoutClickListener.
 */
package com.taltatro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatro.R;
import com.taltatro.core.ItemShowType;
import com.taltatro.core.SyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 自定义列表Adapter类
 *
 */
public class ItemListAdapter extends BaseAdapter {
    private LayoutInflater _layoutInflater;
    private ListView _listView;
    private ArrayList<HashMap<String, Object>> _paramList;
    /**
     * Should hold one of the ItemShowType constants before rows are requested, since getView
     * chooses the row builder from it.
     */
    private int _itemShowType; //1:展示大图，2:展示普通图，3:无图
    /**
     * Layout inflated for each new row; it must contain every view id that the chosen row builder
     * looks up.
     */
    private int _resource;
    /**
     * Width in pixels used to size the two-column cells; it is read only when such a row is first
     * inflated, so it must be set before that.
     */
    private int _screenWidth;
    /**
     * Called with the url of a tapped two-column cell, so it must be set before any cell can be
     * tapped.
     */
    private OnLayoutClickListener mListener;


    public ItemListAdapter(Context context, ArrayList<HashMap<String, Object>> itemList, int resource) {
        _layoutInflater = LayoutInflater.from(context);
        // The caller's list is kept by reference, so appendItemList adds into that same list.
        _paramList = itemList;
        _resource = resource;
    }

    /**
     * 向列表中添加数据项
     *
     * @param itemList
     */
    public void appendItemList(ArrayList<HashMap<String, Object>> itemList) {
        // The adapter still needs notifyDataSetChanged after this call for the ListView to show
        // the new rows.
        _paramList.addAll(itemList);
    }

    /**
     * 重新加载数据项
     *
     * @param itemList
     */
    public void setItemList(ArrayList<HashMap<String, Object>> itemList) {
        _paramList = itemList;
    }

    /**
     * 设置ListView
     *
     * @param lv
     */
    public void setListView(ListView lv) {
        // loadImage reads the visible range from this view, so it must be set before loadImage
        // runs.
        _listView = lv;
    }

    /**
     * 设置展示类型
     *
     * @param showType
     */
    public void setItemShowType(int showType) {
        _itemShowType = showType;
    }

    /**
     * 设置屏幕宽度
     *
     * @param width
     */
    public void setScreenWidth(int width) {
        _screenWidth = width;
    }

    /**
     * 将项目的Layout的点击事件转移至Activity
     *
     * @param Listener
     */
    public void setLayoutClickListener(OnLayoutClickListener Listener) {
        mListener = Listener;
    }


    /**
     * 返回参数数据项
     */
    public ArrayList<HashMap<String, Object>> getItemList() {
        return _paramList;
    }

    /**
     * 获得行数
     */
    @Override
    public int getCount() {
        return _paramList.size();
    }

    /**
     * 获得指定行对象
     */
    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the row map; the data is reached through
        // getItemList.
        return position;
    }

    /**
     * 获得指定行Id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 加载普通展示效果
     *
     * @param position
     * @param convertView
     */
    private View getNormalView(int position, View convertView) {

        ViewHolder holder;
        // A recycled row carries its ViewHolder in its tag, so the findViewById lookups run only
        // once per inflated row.
        if (convertView == null) {
            /**
             * 初始化View及View中的对象
             */
            holder = new ViewHolder();
            convertView = _layoutInflater.inflate(_resource, null);
            holder.ItemImage = (ImageView) convertView.findViewById(R.id.item_img);
            holder.ItemTitle = (TextView) convertView.findViewById(R.id.item_title);
            holder.ItemRebate = (TextView) convertView.findViewById(R.id.item_rebate);
            holder.ItemOriginal = (TextView) convertView.findViewById(R.id.item_original);
            holder.ItemTobuy = (TextView) convertView.findViewById(R.id.item_tobuy);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each row map must hold item_title, item_img, item_rebate, item_original and item_tobuy;
        // a missing key yields null and toString throws.
        holder.ItemTitle.setText(_paramList.get(position).get("item_title").toString());

        //加载图片
        if (!_paramList.get(position).get("item_img").toString().isEmpty() && _itemShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
            // Visibility is set again because a recycled row may have been hidden by an earlier
            // bind.
            holder.ItemImage.setVisibility(View.VISIBLE);
            // The placeholder stays as the background until the loader's listener replaces it or
            // restores it on error.
            holder.ItemImage.setBackgroundResource(R.drawable.default_pic);
            syncImageLoader.loadImage(holder.ItemImage, position, _paramList.get(position).get("item_img").toString(), imageLoadListener);
        }else {
            // Used in no-image mode or when the url is empty, so the text takes the image's space.
            holder.ItemImage.setVisibility(View.GONE);
        }

        //设置特殊格式的价格
        String rebate = _paramList.get(position).get("item_rebate").toString();
        SpannableStringBuilder rebateSB = new SpannableStringBuilder(rebate);
        ForegroundColorSpan cp = new ForegroundColorSpan(convertView.getResources().getColor(R.color.orange));
        // Styles the text from index 4 to the end and leaves the first four characters plain; for
        // an 8-character price, indexes 4 to 8 turn orange. Text shorter than four characters
        // makes setSpan fail.
        rebateSB.setSpan(cp, 4, rebate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan with one int argument takes the size in pixels.
        AbsoluteSizeSpan asp = new AbsoluteSizeSpan(28);
        rebateSB.setSpan(asp, 4, rebate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.ItemRebate.setText(rebateSB);

        //设置原价
        String original = _paramList.get(position).get("item_original").toString();
        SpannableStringBuilder originalSB = new SpannableStringBuilder(original);
        StrikethroughSpan style = new StrikethroughSpan();
        // Strikes the text from index 3 onward, so the first three characters stay unstruck; the
        // text needs at least three characters.
        originalSB.setSpan(style, 3, original.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.ItemOriginal.setText(originalSB);

        holder.ItemTobuy.setText(_paramList.get(position).get("item_tobuy").toString());

        return convertView;
    }

    /**
     * 加载大图展示效果
     */
    private View getMaxView(int position, View convertView) {

        ViewMaxHolder holder;
        if (convertView == null) {
            /**
             * 初始化View及View中的对象
             */
            holder = new ViewMaxHolder();

            //计算大图宽度：一半屏幕
            int _tmpSize = _screenWidth / 2;
            // Each cell is half the screen wide and 27 pixels taller than that; for a 720-pixel
            // screen a cell is 360 by 387 and its image 340 by 332.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_tmpSize, _tmpSize + 27);
            //图片设置同样的宽高，左右边距
            RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(_tmpSize - 20, _tmpSize - 28);
            //大图加载

            convertView = _layoutInflater.inflate(_resource, null);

            holder.LeftItemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_left_item);
            holder.LeftItemLayout.setLayoutParams(lp);
            holder.LeftItemImage = (ImageView) convertView.findViewById(R.id.img_left_item);
            holder.LeftItemImage.setLayoutParams(imgLP);
            holder.LeftItemPrice = (TextView) convertView.findViewById(R.id.txt_left_price);
            holder.LeftItemTitle = (TextView) convertView.findViewById(R.id.txt_left_title);

            holder.RightItemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_right_item);
            // A new params object is needed here, because adding RIGHT_OF to the shared lp would
            // also place the left cell to the right of itself.
            lp = new RelativeLayout.LayoutParams(_tmpSize, _tmpSize + 27);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.layout_left_item);
            holder.RightItemLayout.setLayoutParams(lp);
            holder.RightItemImage = (ImageView) convertView.findViewById(R.id.img_right_item);
            holder.RightItemImage.setLayoutParams(imgLP);
            holder.RightItemPrice = (TextView) convertView.findViewById(R.id.txt_right_price);
            holder.RightItemTitle = (TextView) convertView.findViewById(R.id.txt_right_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewMaxHolder) convertView.getTag();
        }

        //设置左右侧商品的标题
        holder.LeftItemTitle.setText(_paramList.get(position).get("item_title_left").toString());

        //有图片的加载，其他的显示默认
        if (!_paramList.get(position).get("item_img_left").toString().isEmpty()) {
            // Both branches set the placeholder; only a non-empty url also asks the loader to
            // replace it.
            holder.LeftItemImage.setBackgroundResource(R.drawable.default_pic);
            syncImageLoader.loadImage(holder.LeftItemImage, position, _paramList.get(position).get("item_img_left").toString(), imageLoadListener);
        } else {
            holder.LeftItemImage.setBackgroundResource(R.drawable.default_pic);
        }

        holder.LeftItemPrice.setText(_paramList.get(position).get("item_rebate_left").toString());
        //左侧子项目事件绑定
        final String leftUrl = _paramList.get(position).get("item_url_left").toString();
        // The listener is attached again on every bind, so a recycled row reports the url of the
        // item it now shows.
        holder.LeftItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLayoutClick(leftUrl);
            }
        });

        // The right cell exists only when item_title_right is present; otherwise it is made
        // INVISIBLE, which keeps its space in the layout.
        if (_paramList.get(position).get("item_title_right") != null) {
            // Shown again because a recycled row may have been made invisible by an earlier bind.
            holder.RightItemLayout.setVisibility(View.VISIBLE);
            holder.RightItemTitle.setText(_paramList.get(position).get("item_title_right").toString());

            holder.RightItemPrice.setText(_paramList.get(position).get("item_rebate_right").toString());
            if (!_paramList.get(position).get("item_img_right").toString().isEmpty()) {
                holder.RightItemImage.setBackgroundResource(R.drawable.default_pic);
                syncImageLoader.loadImage(holder.RightItemImage, position, _paramList.get(position).get("item_img_right").toString(), imageLoadListener);
            } else {
                holder.RightItemImage.setBackgroundResource(R.drawable.default_pic);
            }
            // When a right title is present, item_rebate_right, item_img_right and item_url_right
            // must also be present.
            final String rightUrl = _paramList.get(position).get("item_url_right").toString();
            holder.RightItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onLayoutClick(rightUrl);
                }
            });

        }
        else
            holder.RightItemLayout.setVisibility(View.INVISIBLE);

        return convertView;
    }

    /**
     * 获得每行View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Returns null for a negative position or an empty list.
        if (position >=0 && _paramList.size() > 0) {
            if (_itemShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)
                convertView = getNormalView(position, convertView);
            else if (_itemShowType == ItemShowType.SHOW_MAX_ITEM_LIST) {
                convertView = getMaxView(position, convertView);
            }
            else if (_itemShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
                // Uses the same builder as the normal list; the image is hidden there because the
                // show type is not SHOW_NORMAL_ITEM_LIST.
                convertView = getNormalView(position, convertView);
            }

        } else convertView = null;

        return convertView;
    }

    /**
     * 将项目的Layout的点击事件转移至Activity
     */
    public interface OnLayoutClickListener {
        /**
         * Receives the value of item_url_left or item_url_right for the tapped cell.
         */
        public void onLayoutClick(String url);
    }


    /**
     * 普通View持有者
     */
    public final class ViewHolder {
        public ImageView ItemImage;
        public TextView ItemTitle;
        public TextView ItemRebate;
        public TextView ItemOriginal;
        public TextView ItemTobuy;
    }


    /**
     * 大图View持有者
     */
    public final class ViewMaxHolder {
        public RelativeLayout LeftItemLayout;
        public ImageView LeftItemImage;
        public TextView LeftItemPrice;
        public TextView LeftItemTitle;

        public RelativeLayout RightItemLayout;
        public ImageView RightItemImage;
        public TextView RightItemPrice;
        public TextView RightItemTitle;

    }

    /**
     * One loader per adapter serves every row; each request carries the row position along with
     * the view and url.
     */
    public SyncImageLoader syncImageLoader = new SyncImageLoader();

    /**
     * 列表图加载事件
     */
    SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

        @Override
        public void onImageLoad(ImageView img, Drawable drawable) {
            if (img != null) {
                // Sets the background and not the image source, because the placeholder is also a
                // background and must be covered.
                img.setBackgroundDrawable(drawable);
            }
        }

        @Override
        public void onError(ImageView img) {
            if (img != null) {
                // A failed load puts the placeholder back.
                img.setBackgroundResource(R.drawable.default_pic);
            }
        }
    };

    /**
     * 限制异步加载数量
     *
     */
    public void loadImage() {
        int start = _listView.getFirstVisiblePosition();
        int end = _listView.getLastVisiblePosition();
        // Clamps the end to the last adapter index; with 20 items and a last visible position of
        // 21, end becomes 19.
        if (end >= getCount()) {
            end = getCount() - 1;
        }
        syncImageLoader.setLoadLimit(start, end);
        // unlock runs only after the new load limit has been set.
        syncImageLoader.unlock();
    }
}
