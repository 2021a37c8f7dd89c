/*
 * Binds a list of ContentInfo records to rows inflated from cell_gallery, reusing row views
 * through a holder kept in each view's tag. Each row shows a date, a duration, a thumbnail and an
 * action icon. The thumbnail is loaded with Picasso from a file path, or a default drawable is
 * shown when that file is missing. One mode flag picks the icon for every row. refreshList swaps
 * the list and refreshListWithFlag changes the mode, and both redraw through notifyDataSetChanged.
 */
package com.briroto.happybirthday.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.ContentInfo;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    List<ContentInfo> m_contentList;

    private Activity mContext;
    /**
     * Icon mode for all rows: 0 shows the next arrow, 1 share and 2 remove; starts at 0.
     */
    int m_nFlag;

    public GalleryAdapter(Activity container, List<ContentInfo> contentList) {

        m_contentList = contentList;
        mContext = container;
        m_nFlag = 0;
    }

    public void refreshList(List<ContentInfo> contentList)
    {
        // The caller's list object itself is kept, so later edits to it appear at the next redraw.
        m_contentList = contentList;

        notifyDataSetChanged();
    }

    public void refreshListWithFlag(int nFlag)
    {
        m_nFlag = nFlag;

        notifyDataSetChanged();
    }


    public int getCount() {
        return m_contentList.size();
    }

    /**
     * Rows are not exposed through getItem or getItemId; getView reads m_contentList by position
     * directly.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public static class CellViewHolder {
        ImageView image;
        TextView m_time;
        TextView m_length;
        ImageView iconImage;

        public CellViewHolder(View view){
            iconImage = (ImageView) view.findViewById(R.id.img_icon);
            image = (ImageView) view.findViewById(R.id.imgThumb);
            m_time = (TextView)view.findViewById(R.id.txtDate);
            m_length = (TextView)view.findViewById(R.id.txtLength);

        }

        public void SetContent(Context context, ContentInfo contentInfo, int nFlag)
        {
            m_time.setText(contentInfo.strDate);
            m_length.setText(contentInfo.strDuration);

            // A missing thumbnail file shows thumb_default instead; fit() scales a loaded image to
            // the ImageView's size.
            File file = new File(contentInfo.strThumb);
            if( file.exists() )
                Picasso.with(context).load(file).fit().into(image);
            else {
                image.setImageResource(R.drawable.thumb_default);
            }

            // Any other flag value sets no icon, so a reused view keeps whatever icon it last
            // showed.
            if( nFlag == 0 ) iconImage.setImageResource(R.drawable.btn_cell_next);
            else if( nFlag == 1 ) iconImage.setImageResource(R.drawable.btn_gallery_share0);
            else if( nFlag == 2 ) iconImage.setImageResource(R.drawable.btn_gallery_remove0);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CellViewHolder cellHolder;
        // Only new rows are inflated and given a holder; reused views already carry one in their
        // tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cell_gallery, parent, false);

            CellViewHolder viewHolder = new CellViewHolder(view);
            view.setTag(viewHolder);
        }

        cellHolder = (CellViewHolder)view.getTag();

        // Every bind rewrites all four views, so nothing from a row's previous position leaks
        // through.
        cellHolder.SetContent(mContext, m_contentList.get(position), m_nFlag);

        return view;
    }
}
