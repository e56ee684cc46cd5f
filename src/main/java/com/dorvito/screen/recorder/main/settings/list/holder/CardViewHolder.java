/*
 * Binds a CardSettingItem's title, dot, summary, action text and icon into a card row and attaches
 * its click listener.
 */
package com.dorvito.screen.recorder.main.settings.list.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.list.item.CardSettingItem;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;

public class CardViewHolder extends ItemViewHolder {
    private View dotView;
    private TextView summaryView;
    private TextView operationView;
    private ImageView iconView;

    public CardViewHolder(View itemView) {
        super(itemView);
        dotView = itemView.findViewById(R.id.setting_card_dot);
        summaryView = (TextView) itemView.findViewById(R.id.setting_item_summary);
        operationView = (TextView) itemView.findViewById(R.id.setting_item_operation);
        iconView = (ImageView) itemView.findViewById(R.id.setting_card_icon);
    }

    @Override
    public void bind(SettingItem item) {
        // Throws ClassCastException unless the item is a CardSettingItem.
        CardSettingItem cardSettingItem = (CardSettingItem) item;

        // The callback runs on every bind, not on a tap, and receives the item before any view is
        // filled.
        if (cardSettingItem.callback != null) {
            cardSettingItem.callback.onClick(cardSettingItem);
        }

        titleView.setText(cardSettingItem.title);

        // INVISIBLE keeps the dot's space, whereas an empty summary is removed from the layout
        // with GONE.
        dotView.setVisibility(cardSettingItem.dotVisible ? View.VISIBLE : View.INVISIBLE);
        if (!TextUtils.isEmpty(cardSettingItem.summary)) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(cardSettingItem.summary);
        } else {
            summaryView.setVisibility(View.GONE);
        }

        // Empty operation text, or a zero icon resource below, leaves that view's current content
        // as it is; on a reused holder, that is whatever the previous bind set.
        if(!TextUtils.isEmpty(cardSettingItem.operation)) {
            operationView.setText(cardSettingItem.operation);
        }

        if (cardSettingItem.iconRes != 0) {
            iconView.setImageResource(cardSettingItem.iconRes);
        }

        // Set on every bind, so a recycled holder does not keep the previous item's listener.
        itemView.setOnClickListener(cardSettingItem.clickListener);

    }
}
