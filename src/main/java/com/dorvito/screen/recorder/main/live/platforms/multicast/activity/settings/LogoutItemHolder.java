/*
 * Renders a LogoutItem as a container of per-account rows. It inflates one row view per entry from
 * the layout resource it was given and keeps the rows in accountHolders, so later binds reuse them
 * instead of inflating again. Each AccountHolder remembers its current entry. Its click handler,
 * set once in the constructor, reads that field, so a click always reports the entry bound at that
 * moment.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.ui.setting.holder.SettingViewHolder;
import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings.LogoutItem.LogoutEntry;

import java.util.ArrayList;
import java.util.List;

public class LogoutItemHolder extends SettingViewHolder {

    private final List<AccountHolder> accountHolders = new ArrayList<>();
    /**
     * Layout for each per-account row. It is inflated into container, not into the holder's own
     * layout.
     */
    private int itemLayoutRes;
    private LinearLayout container;
    private View divider;

    public LogoutItemHolder(View itemView, int itemLayoutRes) {
        super(itemView);
        this.itemLayoutRes = itemLayoutRes;

        container = itemView.findViewById(R.id.multicast_logout_item_container);
        divider = itemView.findViewById(R.id.multicast_logout_item_line);
    }

    @Override
    public void bind(SettingItem item) {
        LogoutItem logoutItem = (LogoutItem) item;
        // INVISIBLE rather than GONE, so the row keeps the same height whether or not the line
        // shows.
        divider.setVisibility(logoutItem.visible? View.VISIBLE : View.INVISIBLE);

        List<LogoutEntry> entries = logoutItem.entries;

        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());

        // Reuse the account views already inflated, add new ones as needed and hide the rest
        int i;
        // For example, a first bind with 3 entries inflates 3 rows. A later bind with 1 entry
        // reuses row 0, and the second loop hides rows 1 and 2. Row views are never removed from
        // container, so their number only grows.
        for (i = 0; i < entries.size(); i++) {
            AccountHolder accountHolder;
            if (i < accountHolders.size()) {
                accountHolder = accountHolders.get(i);
            } else {
                // attachToRoot is false so that inflate returns the row itself; the row is then
                // added explicitly and its holder is kept in step with accountHolders by index.
                View entryView = inflater.inflate(itemLayoutRes, container, false);
                container.addView(entryView);
                accountHolder = new AccountHolder(entryView);
                accountHolders.add(accountHolder);
            }
            accountHolder.bind(entries.get(i));
        }
        for (; i < accountHolders.size(); i++) {
            AccountHolder accountHolder = accountHolders.get(i);
            accountHolder.bind(null);
        }
    }

    class AccountHolder {

        LogoutEntry entry;
        View root;
        ImageView icon;
        TextView accountText;

        AccountHolder(View root) {
            this.root = root;
            icon = root.findViewById(R.id.multicast_logout_platform_icon);
            accountText = root.findViewById(R.id.multicast_logout_platform_account);
            // Registered once per view; the entry is looked up on each click, so a hidden row
            // (entry null) or an entry without a listener ignores taps.
            root.setOnClickListener(v -> {
                if (entry != null && entry.listener != null) {
                    entry.listener.onClick(entry);
                }
            });
        }

        void bind(LogoutEntry entry) {
            this.entry = entry;
            if (entry != null) {
                root.setVisibility(View.VISIBLE);
                icon.setImageResource(entry.iconRes);
                accountText.setText(entry.label);
            } else {
                // GONE takes no space, so hidden rows leave no gap at the bottom of the container.
                root.setVisibility(View.GONE);
            }
        }
    }
}
