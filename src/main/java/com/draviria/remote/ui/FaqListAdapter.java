/*
 * Shows FAQ entries as rows pairing a question, the item's title, with an answer, its description.
 * It extends BitmapAdapter for the item list and context but binds text only, so no image is
 * requested. Rows are recycled through a FaqViewHolder tag.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.device.FeaturedItem;

import java.util.List;

public class FaqListAdapter extends BitmapAdapter {

    private static class FaqViewHolder{
        TextView questionView;
        TextView answerView;
    }

    public FaqListAdapter(Context context, int resource, List<FeaturedItem> faqs) {
        super(context, resource, faqs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent with attachToRoot false applies the parent's layout
            // params to the row without adding the row to it.
            convertView = inflater.inflate(R.layout.faq_list_item, parent, false);
            FaqViewHolder holder = new FaqViewHolder();
            holder.questionView = (TextView) convertView.findViewById(R.id.faq_question);
            holder.answerView = (TextView) convertView.findViewById(R.id.faq_answer);
            convertView.setTag(holder);
        }

        FeaturedItem faq = items.get(position);

        FaqViewHolder holder = (FaqViewHolder) convertView.getTag();
        holder.questionView.setText(faq.getTitle());
        holder.answerView.setText(faq.getDescription());

        return convertView;
    }

}
