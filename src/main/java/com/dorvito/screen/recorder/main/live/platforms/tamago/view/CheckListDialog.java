/*
 * Builds a multi-select list dialog on top of ListDialog. The Builder turns parallel lists of
 * names and values into ListItem rows, marks the rows whose value is in the selected list, and
 * binds each row to a name label and a checkbox. Tapping a row or its checkbox flips that item's
 * state, and the dialog stays open while items are tapped. However the dialog is dismissed, the
 * values of all checked items are passed in list order to the SelectionListener.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;

import java.util.ArrayList;
import java.util.List;

public class CheckListDialog {
    private ListDialog dialog;

    public CheckListDialog(ListDialog dialog) {
        // Refuses a null dialog, so show() never runs on null.
        if (dialog == null) {
            throw new IllegalArgumentException("SettingListDialog is null!");
        }

        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        String title;
        String message;
        List<String> itemNames;
        List<String> itemValues;
        List<String> selectedValues;

        int layoutRes;

        SelectionListener listener;
        /**
         * Has no setter here and is applied only when it is greater than zero.
         */
        int maxHeight;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public Builder setTitle(String str) {
            title = str;
            return this;
        }

        public Builder setMessage(String str) {
            message = str;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setListener(SelectionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setItemNames(List<String> itemNames) {
            this.itemNames = itemNames;
            return this;
        }

        public Builder setItemValues(List<String> itemValues) {
            this.itemValues = itemValues;
            return this;
        }

        public Builder setSelectedValues(List<String> selectedValues) {
            this.selectedValues = selectedValues;
            return this;
        }

        public CheckListDialog build(Context context) {
            final List<ListItem> items = buildItems(itemNames, itemValues, selectedValues);
            if (items == null) {
                throw new IllegalArgumentException("ItemTextList is null!");
            }
            ListDialog listDialog = new ListDialog<ListItem>(context, message) {
                @Override
                protected void bindItem(final View view, final ListItem item) {
                    TextView nameTV = (TextView) view.findViewById(R.id.item_name);
                    nameTV.setText(item.name);

                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkobox);
                    checkBox.setChecked(item.isSelected());
                    // Keeps the item's state in step when the checkbox itself is toggled.
                    checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                        item.state = b ? ListItem.ItemState.STATE_SELECTED : ListItem.ItemState.STATE_UNSELECTED;
                    });

                    view.setOnClickListener(v -> {
                        // A tap on the row flips the state and then updates the checkbox; the
                        // checkbox listener then writes the same state again, so the two stay in
                        // agreement.
                        item.state = item.state == ListItem.ItemState.STATE_UNSELECTED
                                ? ListItem.ItemState.STATE_SELECTED : ListItem.ItemState.STATE_UNSELECTED;
                        checkBox.setChecked(item.state == ListItem.ItemState.STATE_SELECTED);
                    });
                }
            };

            // Tapping an item toggles it instead of closing the dialog.
            listDialog.setDismissOnClick(false);
            // Runs on every dismissal, including cancel by back press since the dialog is
            // cancelable; with items a, b and c where b and c are checked, the listener gets [b,
            // c].
            listDialog.setOnDismissListener(dialog -> {
                ArrayList<String> selected = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        selected.add(items.get(i).value);
                    }
                }

                if (listener != null) {
                    listener.onSelected(selected);
                }
            });

            // The button is added only when its text was set.
            if (positiveText != null) {
                listDialog.setPositiveButton(positiveText, positiveListener);
                listDialog.setItemWidth(-1);
            }

            // A value of 0 means no layout was chosen; any layout used must contain the item_name
            // and item_checkobox views that bindItem looks up.
            if (layoutRes == 0) {
                layoutRes = R.layout.durec_settings_checkbox_dialog_item_layout;
            }
            listDialog.setItemLayoutRes(layoutRes);
            listDialog.setItems(items);

            if (maxHeight > 0) {
                listDialog.setMaxHeight(maxHeight);
            }
            listDialog.setCancelable(true);

            listDialog.setTitle(title);

            return new CheckListDialog(listDialog);
        }

        /**
         * itemValues is read at each index of itemNames, so it must be at least as long; null or
         * empty names give an empty list.
         */
        private List<ListItem> buildItems(List<String> itemNames,
                                          List<String> itemValues,
                                          List<String> selectedValues) {
            List<ListItem> items = new ArrayList<>();
            if (itemNames != null && itemNames.size() > 0) {
                ListItem item;
                for (int i = 0; i < itemNames.size(); i++) {
                    item = new ListItem();
                    item.name = itemNames.get(i);
                    item.value = itemValues.get(i);
                    // Selection matches by value equality, so items that share a value are all
                    // preselected together.
                    if (selectedValues != null && selectedValues.contains(item.value)) {
                        item.state = ListItem.ItemState.STATE_SELECTED;
                    } else {
                        item.state = ListItem.ItemState.STATE_UNSELECTED;
                    }

                    items.add(item);
                }
            }
            return items;
        }
    }

    public interface SelectionListener {
        void onSelected(ArrayList<String> values);
    }

    /**
     * A row's mutable state, changed in place by the row and checkbox handlers and read when the
     * dialog is dismissed.
     */
    public static class ListItem {
        public String name;
        public String value;
        public ItemState state;

        public boolean isSelected() {
            return state == ItemState.STATE_SELECTED;
        }

        public enum ItemState {
            STATE_SELECTED,
            STATE_UNSELECTED
        }
    }
}
