/*
 * Binds a list of TemplateInfo records to rows inflated from cell_template, reusing row views
 * through a holder stored in each view's tag. Each row shows a title, a duration and a thumbnail
 * drawable found by resource name. refreshList swaps the list and redraws. getView works out each
 * row only from m_contentList at the requested position.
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

import com.briroto.happybirthday.MainActivity;
import com.briroto.happybirthday.R;
import com.briroto.happybirthday.Utils.TemplateInfo;

import java.util.List;

public class TemplateAdapter extends BaseAdapter {

    List<TemplateInfo> m_contentList;

    private Activity mContext;

    public TemplateAdapter(Activity container, List<TemplateInfo> contentList) {

        m_contentList = contentList;
        mContext = container;
    }

    /**
     * The given list object itself is kept, so later edits show at the next notifyDataSetChanged.
     */
    public void refreshList(List<TemplateInfo> contentList)
    {
        m_contentList = contentList;

        notifyDataSetChanged();
    }

    public int getCount() {
        return m_contentList.size();
    }

    /**
     * No item or id is exposed; rows are read straight from m_contentList by position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public static class CellTemplateHolder {
        ImageView image;
        TextView m_title;
        TextView m_length;

        public CellTemplateHolder(View view){
            image = (ImageView) view.findViewById(R.id.imgThumb);
            m_title = (TextView)view.findViewById(R.id.txtTitle);
            m_length = (TextView)view.findViewById(R.id.txtLength);
        }

        /**
         * nPos is passed the row position but does not affect what is shown.
         */
        public void SetContent(Context context, TemplateInfo contentInfo, int nPos)
        {
            m_title.setText(contentInfo.strTitle);
            m_length.setText(contentInfo.strDuration);

            // Thumbnail is a drawable resource looked up by name
            int nID = MainActivity.m_instance.getResources().getIdentifier(contentInfo.strThumb, "drawable", MainActivity.m_instance.getPackageName());

            // nID is 0 when no drawable has that name. The lookup goes through
            // MainActivity.m_instance rather than the context argument, so it depends on that
            // activity's onCreate having run.
            image.setImageResource(nID);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CellTemplateHolder cellHolder;
        // A holder is created only for freshly inflated views; reused views keep theirs.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cell_template, parent, false);

            CellTemplateHolder viewHolder = new CellTemplateHolder(view);
            view.setTag(viewHolder);
        }

        cellHolder = (CellTemplateHolder)view.getTag();

        cellHolder.SetContent(mContext, m_contentList.get(position), position);

        return view;
    }
}
