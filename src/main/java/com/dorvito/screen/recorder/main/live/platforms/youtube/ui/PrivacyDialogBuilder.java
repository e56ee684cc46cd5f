/*
 * Builds and shows a list dialog for choosing a YouTube privacy setting: public, private or
 * unlisted. Each value has a display label and an optional sub item. The setters must be called
 * before show, which builds the dialog on first use. The options are cached on the builder, so
 * later shows reuse them. A click maps the chosen index back to the raw privacy value, which goes
 * to the listener.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.ui;

import android.content.Context;
import android.view.View;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.live.platforms.youtube.privacy.PrivacyLabels;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class PrivacyDialogBuilder {

    private Context context;
    /**
     * Index-aligned with privacyLabels and menuItems; the position a click reports is used to
     * index this array.
     */
    private String[] privacyValues;
    private List<String> privacyLabels;
    /**
     * One entry per privacy value, where null means no sub item.
     */
    private List<String[]> menuItems;
    /**
     * Holds the display label, not the raw value, and is shown as the dialog summary.
     */
    private String defaultValue;
    private int titleResId;
    private DialogItemClickListener itemClickListener;
    private ListDialogHelper dialog;

    public PrivacyDialogBuilder(Context context) {
        this.context = context;
    }

    public PrivacyDialogBuilder setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public PrivacyDialogBuilder setDefaultValue(String defaultValue) {
        // Converts the raw value to its label at once, using the context given to the constructor.
        this.defaultValue = PrivacyLabels.getPrivacyLabel(context, defaultValue);
        return this;
    }

    public PrivacyDialogBuilder setItemClickListener(DialogItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    /**
     * Loads both lists before building, so the builder receives them already filled. Clicks are
     * ignored while no listener is set.
     */
    private ListDialogHelper buildDialog() {
        loadPrivacyOptions();
        loadMenuItems();

        return new ListDialogHelper.Builder()
                .setCallback((v, i, iItem) -> {
                    if (itemClickListener != null) {
                        SelectedItem selectedPrivacyItem = new SelectedItem();
                        // Example: position 2 gives "unlisted", and the text is the clicked item's
                        // title.
                        selectedPrivacyItem.privacy = privacyValues[i];
                        selectedPrivacyItem.text = iItem.title;
                        itemClickListener.onItemClick(v, i, selectedPrivacyItem);
                    }
                })
                .setItems(privacyLabels)
                .setSubItems(menuItems)
                .setSummary(defaultValue)
                .setTitle(context.getString(titleResId))
                .build(context);
    }

    /**
     * Each list is built once and then reused. The labels come from the context present on the
     * first build.
     */
    private List<String> loadPrivacyOptions() {
        if (privacyValues == null) {
            privacyValues = new String[]{"public", "private", "unlisted"};
        }
        if (privacyLabels == null) {
            privacyLabels = new ArrayList<>();
            for (int i = 0; i < privacyValues.length; i++) {
                privacyLabels.add(PrivacyLabels.getPrivacyLabel(context, privacyValues[i]));
            }
        }
        return privacyLabels;
    }

    private List<String[]> loadMenuItems() {
        if (menuItems == null) {
            menuItems = new ArrayList<>();
            // The null entry at index 0 pairs with "public", so only private and unlisted get a
            // sub line.
            menuItems.add(null);
            menuItems.add(new String[]{context.getString(R.string.Theme_MaterialComponents_CompactMenu)});
            menuItems.add(new String[]{context.getString(R.string.Theme_MaterialComponents_Dialog)});
        }
        return menuItems;
    }

    /**
     * While a dialog exists, show reuses it; after a dismiss a new one is built from the cached
     * lists.
     */
    public void show() {
        if (dialog == null) {
            dialog = buildDialog();
            // Dropping the dialog on dismiss stops it from being held after it closes; the context
            // stays for the next show.
            dialog.setOnDismissListener(dialog1 -> {
                PrivacyDialogBuilder.this.dialog = null;
            });
        }
        dialog.show();
    }

    public interface DialogItemClickListener {
        void onItemClick(View view, int position, SelectedItem selectedItem);
    }

    public static class SelectedItem {
        public String privacy;
        public String text;
    }
}
