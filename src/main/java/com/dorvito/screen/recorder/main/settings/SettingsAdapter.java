/*
 * Feeds a RecyclerView from a caller-owned list of setting items, using each item's spanSize as
 * its view type to pick a layout and holder, and keeps a parallel id-to-item map so callers can
 * update, show or hide rows by id. Mutators change the item or list first, then notify the adapter
 * at the item's current list index so only that row rebinds or animates. The nested decoration
 * pads card rows, giving the outer edges of the card run full spacing and the gaps between cards
 * half spacing on each side.
 */
package com.dorvito.screen.recorder.main.settings;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;
import com.dorvito.screen.recorder.main.settings.list.item.SwitchSettingItem;
import com.dorvito.screen.recorder.main.settings.list.holder.CardViewHolder;
import com.dorvito.screen.recorder.main.settings.list.holder.IconViewHolder;
import com.dorvito.screen.recorder.main.settings.list.holder.ItemViewHolder;
import com.dorvito.screen.recorder.main.settings.list.holder.SwitchViewHolder;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

  /**
   * Only card rows (type 3) get offsets and other rows keep zero insets; e.g. with spacing 16 and
   * three cards at positions 0 to 2, position 0 gets top 16 and bottom 8, position 1 gets 8 and 8,
   * position 2 gets 8 and 16, and each gets 16 left and right.
   */
  static class SectionSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    SectionSpacingDecoration(int spacing) {
      this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view);
      // Views being removed or not yet bound have no adapter position, so no offsets are set for
      // them.
      if (position == RecyclerView.NO_POSITION) {
        return;
      }
      int type = parent.getAdapter().getItemViewType(position);
      // The card count is recomputed by scanning the whole list on every offset query; the
      // position equal to that count minus one gets the bottom-most spacing.
      int cardItemCount = ((SettingsAdapter) parent.getAdapter()).countCardItems();
      if (type == 3) {
        // is card view
        if (position == 0) {
          // top most
          outRect.top = spacing;
          outRect.bottom = spacing / 2;
        } else if (position == cardItemCount - 1) {
          // bottom most
          outRect.top = spacing / 2;
          outRect.bottom = spacing;
        } else {
          // middle one
          outRect.top = spacing / 2;
          outRect.bottom = spacing / 2;
        }
        outRect.left = spacing;
        outRect.right = spacing;
      }
    }
  }

  private List<SettingItem> items;
  private SparseArray<SettingItem> itemsById;
  private LayoutInflater inflater;

  SettingsAdapter(Context context, List<SettingItem> items, SparseArray<SettingItem> itemsById) {
    this.items = items;
    this.itemsById = itemsById;
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Maps the view type to a layout and holder: 1 switch row, 2 icon row, 3 card, 4 title; any
   * other value throws, so every item's spanSize must be one of these four.
   */
  public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
    if (viewType == 1) {
      View view = inflater.inflate(R.layout.durec_setting_item_layout, parent, false);
      return new SwitchViewHolder(view);
    } else if (viewType == 2) {
      View view = inflater.inflate(R.layout.durec_setting_item_version_layout, parent, false);
      return new IconViewHolder(view);
    } else if (viewType == 3) {
      View view = inflater.inflate(R.layout.durec_setting_card_layout, parent, false);
      return new CardViewHolder(view);
    } else if (viewType == 4) {
      View view = inflater.inflate(R.layout.durec_setting_title_layout, parent, false);
      return new ItemViewHolder(view);
    }
    throw new IllegalArgumentException("Unknown type: " + viewType);
  }

  @Override
  public int getItemViewType(int position) {
    // spanSize doubles as the view type, so it also decides which holder createItemHolder builds
    // for this row.
    return items.get(position).spanSize;
  }

  public void bindHolder(ItemViewHolder holder, int position) {
    holder.bind(items.get(position));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Every holder built by createItemHolder is an ItemViewHolder or a subclass, so this cast
    // holds for all rows this adapter creates.
    bindHolder((ItemViewHolder) holder, position);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public int countCardItems() {
    int count = 0;
    for (SettingItem item : items) {
      if (item.spanSize == 3) {
        count++;
      }
    }
    return count;
  }

  public void refreshItem(int id) {
    // Finds the item by id, then its position by list lookup, so the row is refreshed wherever it
    // currently sits.
    SettingItem item = itemsById.get(id);
    notifyItemChanged(items.indexOf(item));
  }

  /**
   * Casts the item to SwitchSettingItem, so the id must belong to such an item or a
   * ClassCastException is thrown; the same holds for the subtitle and checked setters below.
   */
  public void setItemText(int id, String text) {
    SettingItem item = itemsById.get(id);
    ((SwitchSettingItem)item).summary = text;
    notifyItemChanged(items.indexOf(item));
  }

  public void setItemSubtitle(int id, String text) {
    SettingItem item = itemsById.get(id);
    ((SwitchSettingItem)item).subtitle = text;
    notifyItemChanged(items.indexOf(item));
  }

  public void setItemChecked(int id, boolean checked) {
    SettingItem item = itemsById.get(id);
    ((SwitchSettingItem)item).checked = checked;
    notifyItemChanged(items.indexOf(item));
  }

  /**
   * Shows or hides the item with this id directly below the item with afterId. Showing does
   * nothing if the id is already mapped, so repeated calls add no duplicate rows; hiding does
   * nothing if it is not mapped. Hiding removes whatever row sits at afterId's index plus one, so
   * the toggled item must be the one directly after afterId. E.g. afterId at index 4: show inserts
   * and notifies at 5, hide removes index 5.
   */
  public void toggleItem(SettingItem item, int id, int afterId, boolean show) {
    SettingItem afterItem = itemsById.get(afterId);
    int afterIdPosition = items.indexOf(afterItem);
    SettingItem existedItem = itemsById.get(id);
    if (show) {
      if (existedItem == null) {
        itemsById.put(id, item);
        items.add(afterIdPosition + 1, item);
        notifyItemInserted(afterIdPosition + 1);
      }
    } else {
      if (existedItem != null) {
        itemsById.remove(id);
        items.remove(afterIdPosition + 1);
        notifyItemRemoved(afterIdPosition + 1);
      }
    }
  }
}
