/*
 * Holds a section-header row's icon and text views and fills them from a section's title. Only the
 * titles "IMPRESSION" and "SALE" choose a string and an icon.
 */
package com.dorvito.capturefree.recorder.module.receivead.content.promotion;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.receivead.content.model.ContentSection;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView descView;
    public HeaderViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.ad_promotion_content_header_icon);
        descView = itemView.findViewById(R.id.ad_promotion_content_header_desc);
    }

    /**
     * Any other title leaves both views as they were, so a recycled holder keeps whatever an
     * earlier header set.
     */
    public void bindHeader(ContentSection section) {
        String title = section.getTitle();
        if ("IMPRESSION".equals(title)) {
            descView.setText(R.string.durec_receivead_impression_header);
            iconView.setImageResource(R.drawable.msc_ic_toolbar_read_all);
        } else if ("SALE".equals(title)) {
            descView.setText(R.string.durec_receivead_product_header);
            iconView.setImageResource(R.drawable.tool_home_top);
        }
    }

}
