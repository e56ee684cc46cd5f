/*
 * Holds what a card-style settings row shows and does, set through chained with-methods;
 * CardViewHolder reads these public fields when binding.
 */
package com.dorvito.screen.recorder.main.settings.list.item;

import android.view.View;

public class CardSettingItem extends SettingItem {
    public String operation;
    public String summary;
    public int iconRes;
    public boolean dotVisible;
    /**
     * Invoked by CardViewHolder each time the card is bound, separately from clickListener, which
     * handles taps on the row.
     */
    public OnCardClickListener callback;
    public View.OnClickListener clickListener;

    /**
     * Package-private, so instances come from SettingItem.createCard; the span size is fixed at 3.
     */
    CardSettingItem(int itemType) {
        super(itemType, 3);
    }

    /**
     * Overridden to return CardSettingItem so a chain started with setTitle keeps the card
     * methods.
     */
    @Override
    public CardSettingItem setTitle(String title) {
        return withTitle(title);
    }

    public CardSettingItem withTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public CardSettingItem withSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public CardSettingItem withOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public CardSettingItem withIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public CardSettingItem withDotVisible(boolean dotVisible) {
        this.dotVisible = dotVisible;
        return this;
    }

    public CardSettingItem withClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public CardSettingItem withCallback(OnCardClickListener callback) {
        this.callback = callback;
        return this;
    }

    public interface OnCardClickListener {
        void onClick(CardSettingItem cardSettingItem);
    }
}
