/*
 * Lists every white-box key with a switch. onCreate loads the keys, builds the RecyclerView and
 * then schedules a delayed check. Each row shows the key's label from WhiteboxItems and its state
 * from WhiteboxPreferences, and toggling a switch saves the new state back under the same key.
 */
package com.dorvito.screen.recorder.main.settings.whitebox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.ui.DuSwitchButton;

import java.util.List;

public class WhiteboxActivity extends BaseActivity {

    private List<String> itemKeys;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private ItemAdapter adapter;



    public static void start(Context c) {
        Intent starter = new Intent(c, WhiteboxActivity.class);
        c.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is attached, because getItemCount reads itemKeys and would
        // hit a null list otherwise.
        showSettings();
        applyStoredLocale();

        // Scheduled last, once the list is built.
        unregisterQuitReceiver();
    }

    private void showSettings() {
        itemKeys = WhiteboxItems.loadItemKeys();
    }


    public void applyStoredLocale() {
        setContentView(R.layout.durec_whitebox_layout);
        recyclerView = (RecyclerView) findViewById(R.id.whitebox_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    // Deliberately crashes after 10 seconds when the white-box crash switch is on.
    private void unregisterQuitReceiver() {
        // The Handler is created during onCreate on the main thread, so the runnable runs there.
        // It is never removed, so it still fires if the activity has already finished.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // The switch is read when the runnable fires, not when it is posted, so a toggle made
            // within the 10 seconds counts.
            if (WhiteboxPreferences.isEnabled(this, WhiteboxEventKeys.tenSecondEvent)) {
                throw new RuntimeException();
            }
        }, 10000);
    }

    @Override
    public String getActivityAlias() {
        return "white-box";
    }

    /**
     * Raw adapter. onBindViewHolder casts every holder to ItemViewHolder, so createItemViewHolder
     * must stay the only source of holders.
     */
    private class ItemAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((ItemViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return itemKeys.size();
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Created lazily from the first parent's context and then cached in the activity field
            // for all later rows.
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }

            // Inflated with attachToRoot false because the RecyclerView attaches item views
            // itself.
            View view = inflater.inflate(R.layout.durec_whitebox_recycler_item, parent, false);
            return new ItemViewHolder(view);
        }

        public void bindItemView(ItemViewHolder holder, int position) {
            String key = itemKeys.get(position);
            holder.titleView.setText(WhiteboxItems.getLabel(key));
            holder.switchButton.setChecked(WhiteboxPreferences.isEnabled(WhiteboxActivity.this,
                    key));
            // Each bind replaces the listener with one that captures this position's key, so a
            // toggle saves under the key shown in the row.
            holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) ->
                    WhiteboxPreferences.saveSetting(WhiteboxActivity.this, key, isChecked));
        }
    }

    /**
     * Caches the title and switch views looked up once per inflated row.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private DuSwitchButton switchButton;

        public ItemViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.whitebox_item_textview);
            switchButton = (DuSwitchButton) view.findViewById(R.id.whitebox_item_switch);
        }
    }
}
