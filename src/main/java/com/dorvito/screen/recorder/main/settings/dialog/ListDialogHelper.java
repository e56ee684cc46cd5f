/*
 * Builds a ListDialog of text rows from plain string lists and wraps it so callers can show it,
 * watch its dismissal and preselect a row. The Builder turns the titles, optional sub-text arrays,
 * disabled titles and a current value into ListItem records, each with a selected, unselected or
 * disabled state. build then creates an anonymous ListDialog whose bindItem fills the row's title
 * and up to three subheads and disables rows marked disabled. It also chooses the row layout,
 * passes on the listener and options, and returns the wrapping helper.
 */
package com.dorvito.screen.recorder.main.settings.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialogHelper {
    private ListDialog dialog;

    /**
     * Rejects a null dialog so every later call can use it without checks.
     */
    public ListDialogHelper(ListDialog dialog) {
        if (dialog == null) {
            throw new IllegalArgumentException("SettingListDialog is null!");
        }
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /**
     * Passes the index to the dialog, which applies it only when show rebuilds the rows, so call
     * this before show.
     */
    public void selectItem(int position) {
        dialog.setSelection(position);
    }

    /**
     * Plain record for one row; a null state counts as neither selected nor disabled by the two
     * helpers below.
     */
    public static class ListItem {
        public String title;
        public String subhead1;
        public String subhead2;
        public String subhead3;
        public ItemState state;

        public static boolean isSelected(ItemState state) {
            return state == ItemState.STATE_SELECTED;
        }

        public static boolean isDisabled(ItemState state) {
            return state == ItemState.STATE_DISABLED;
        }

        public enum ItemState {
            STATE_SELECTED, STATE_UNSELECTED, STATE_DISABLED,
        }
    }

    public static class Builder {
        String title;
        int layoutRes;
        List<String[]> subItems;
        /**
         * Defaults to true, so a tap closes the dialog unless this is changed.
         */
        boolean dismissOnClick = true;
        List<String> items;
        List<String> disabledItems;
        /**
         * The entry equal to this string, compared with TextUtils.equals, is marked selected.
         */
        String summary;
        ListDialog.OnItemClickListener<ListDialogHelper.ListItem> callback;
        int maxHeight;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        public Builder setCallback(ListDialog.OnItemClickListener<ListItem> callback) {
            this.callback = callback;
            return this;
        }

        public Builder setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setItems(List<String> items) {
            this.items = items;
            return this;
        }

        public Builder setSubItems(List<String[]> subItems) {
            this.subItems = subItems;
            return this;
        }

        public Builder setDisabledItems(List<String> items) {
            this.disabledItems = items;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        /**
         * Each call creates a new dialog, and the item records are rebuilt from the stored lists
         * every time.
         */
        public ListDialogHelper build(Context context) {
            List<ListDialogHelper.ListItem> itemList =
                    buildItems(items, subItems, disabledItems, summary);
            if (itemList == null) {
                throw new IllegalArgumentException("ItemTextList is null!");
            }
            ListDialog<ListDialogHelper.ListItem> dialog =
                    new ListDialog<ListDialogHelper.ListItem>(context) {
                        @Override
                        protected void bindItem(View view, ListDialogHelper.ListItem item) {
                            TextView itemName = (TextView) view.findViewById(R.id.item_name);
                            TextView subheadText = (TextView) view.findViewById(R.id.item_subhead_one);
                            TextView subheadText2 = (TextView) view.findViewById(R.id.item_subhead_two);
                            TextView subheadText3 = (TextView) view.findViewById(R.id.item_subhead_three);

                            itemName.setText(item.title);

                            // Rows are freshly inflated on each show, so a subhead without text
                            // keeps the visibility its layout gives it; only non-empty text forces
                            // it visible.
                            if (!TextUtils.isEmpty(item.subhead1)) {
                                subheadText.setVisibility(View.VISIBLE);
                                subheadText.setText(item.subhead1);
                            }
                            if (!TextUtils.isEmpty(item.subhead2)) {
                                subheadText2.setVisibility(View.VISIBLE);
                                subheadText2.setText(item.subhead2);
                            }
                            if (!TextUtils.isEmpty(item.subhead3)) {
                                subheadText3.setVisibility(View.VISIBLE);
                                subheadText3.setText(item.subhead3);
                            }

                            // Disabled rows have their whole view tree disabled and the
                            // item_illustrate view shown; a disabled view does not deliver clicks,
                            // so ListDialog's tap handler does not run for them. Other rows take
                            // their selected flag from the state, which ListDialog's own selection
                            // index can then override.
                            if (ListDialogHelper.ListItem.isDisabled(item.state)) {
                                setEnabledRecursive(view, false);
                                view.findViewById(R.id.item_illustrate).setVisibility(View.VISIBLE);
                            } else {
                                view.setSelected(ListDialogHelper.ListItem.isSelected(item.state));
                            }
                        }

                        // Disables a view group itself and then each descendant, depth-first; a
                        // plain view disables only itself, and a null view is ignored.
                        private void setEnabledRecursive(View view, boolean enabled) {
                            if (view == null) {
                                return;
                            }

                            if (view instanceof ViewGroup) {
                                ViewGroup vg = (ViewGroup) view;
                                vg.setEnabled(enabled);
                                for (int i = 0; i < vg.getChildCount(); i++) {
                                    View child = vg.getChildAt(i);
                                    setEnabledRecursive(child, enabled);
                                }
                            } else {
                                view.setEnabled(enabled);
                            }
                        }
                    };
            dialog.setDismissOnClick(dismissOnClick);
            dialog.setItemClickListener(callback);
            // With layoutRes 0, a non-empty sub-item list picks the subhead layout and anything
            // else picks the plain one. The choice is stored back in layoutRes, so a later build
            // on the same Builder keeps it.
            if (layoutRes == 0) {
                if (subItems != null && subItems.size() > 0) {
                    layoutRes = R.layout.durec_settings_subhead_radiobtn;
                } else {
                    layoutRes = R.layout.durec_settings_radiobtn;
                }
            }
            dialog.setItemLayoutRes(layoutRes);
            dialog.setItems(itemList);
            if (maxHeight > 0) {
                dialog.setMaxHeight(maxHeight);
            }
            // The title goes to the dialog's own title, not to the label that ListDialog's
            // two-argument constructor adds.
            dialog.setTitle(title);
            return new ListDialogHelper(dialog);
        }

        /**
         * Produces one ListItem per title in list order; a null or empty title list gives an empty
         * list, never null.
         */
        private List<ListDialogHelper.ListItem> buildItems(List<String> textList,
                                                           List<String[]> weakSubhead,
                                                           List<String> disabledItems, String curStr) {
            List<ListDialogHelper.ListItem> list = new ArrayList<>();
            if (textList != null && textList.size() > 0) {
                for (int i = 0; i < textList.size(); i++) {
                    ListDialogHelper.ListItem item = new ListDialogHelper.ListItem();
                    item.title = textList.get(i);
                    // Matching the current value wins over the disabled list, and the disabled
                    // branch sets a state only for listed titles. With texts [A, B, C], current B
                    // and disabled [C], A keeps a null state, B is selected and C is disabled;
                    // with no disabled list, A would be unselected.
                    if (TextUtils.equals(textList.get(i), curStr)) {
                        item.state = ListDialogHelper.ListItem.ItemState.STATE_SELECTED;
                    } else if (disabledItems != null && disabledItems.size() > 0) {
                        if (disabledItems.contains(textList.get(i))) {
                            item.state = ListDialogHelper.ListItem.ItemState.STATE_DISABLED;
                        }
                    } else {
                        item.state = ListDialogHelper.ListItem.ItemState.STATE_UNSELECTED;
                    }
                    // Sub-text arrays pair with titles by index; a missing, null or out-of-range
                    // entry, or an array of 0 or more than 3 strings, leaves all subheads null.
                    if (weakSubhead != null) {
                        if (i < weakSubhead.size()) {
                            String[] subString = weakSubhead.get(i);
                            if (subString != null) {
                                if (subString.length == 1) {
                                    item.subhead1 = subString[0];
                                } else if (subString.length == 2) {
                                    item.subhead1 = subString[0];
                                    item.subhead2 = subString[1];
                                } else if (subString.length == 3) {
                                    item.subhead1 = subString[0];
                                    item.subhead2 = subString[1];
                                    item.subhead3 = subString[2];
                                }
                            }
                        }
                    }
                    list.add(item);

                }
            }
            return list;
        }
    }
}
