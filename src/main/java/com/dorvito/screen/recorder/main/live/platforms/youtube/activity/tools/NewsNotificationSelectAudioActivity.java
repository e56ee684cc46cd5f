/*
 * Picker for the sound used by one kind of new-message notification, chosen by the int "type"
 * extra: TYPE_ONE reads and writes the stored subscription sound index, TYPE_TWO the donation one,
 * and any other value closes the screen at once. Rows come from a string array. A tap on row 0
 * plays nothing and records defaultSound, while a tap on any later row plays a preview through
 * SoundPlayer. Each tap stores the position at once, updates selectedIndex and selectedSound, and
 * redraws the old and the new row. finish() then reports selectedSound for the type.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.sound.SoundPlayer;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;

import java.util.ArrayList;
import java.util.List;

public class NewsNotificationSelectAudioActivity extends QuitReceiverActivity{

    /**
     * Recorded as the chosen sound when row 0 is tapped.
     */
    private String defaultSound = "none";
    private String selectedSound = defaultSound;
    private List<AudioItem> audioItems = new ArrayList<>();
    private RecyclerView.Adapter audioAdapter;
    private RecyclerView audioList;

    /**
     * Holds both the highlighted list position and the value written to the stored setting, so
     * both use the same indexing.
     */
    private int selectedIndex;

    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, NewsNotificationSelectAudioActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "NewsNotificationSelectAudioActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which matches neither type, so the screen finishes before any
        // layout is set.
        int type = getIntent().getIntExtra("type", -1);
        if(type == SoundPlayer.TYPE_ONE){
            selectedIndex = LiveToolsPrefs.getInstance(this).getNewMsgAudioSubscribe();
        } else if(type == SoundPlayer.TYPE_TWO){
            selectedIndex = LiveToolsPrefs.getInstance(this).getNewMsgAudioDonation();
        } else {
            finish();
            return;
        }

        // selectedIndex must be loaded before showSettings, because showSettings reads
        // titles[selectedIndex].
        setContentView(R.layout.durec_news_notification_select_audio_activity);
        resetView();
        showSettings();

        audioList = (RecyclerView) findViewById(R.id.live_new_notification_sound_recyclerview);
        audioAdapter = new RecyclerView.Adapter() {
            // Created once from the first parent's context and reused for later rows.
            LayoutInflater inflater;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindHolder((AudioViewHolder) holder, position);
            }

            public AudioViewHolder createHolder(ViewGroup parent, int viewType) {
                Context context = parent.getContext();
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }
                View view = inflater.inflate(R.layout.durec_news_notification_select_audio_item, parent, false);
                return new AudioViewHolder(view);
            }

            public void bindHolder(AudioViewHolder holder, final int position) {
                int type = getItemViewType(position);
                Resources res = getResources();
                // Only the row at selectedIndex gets the checked radio icon and the highlight
                // color.
                if (position == selectedIndex) {
                    holder.nameView.setTextColor(res.getColor(com.calrevel.R.color.tooltip_frame_dark));
                    holder.iconView.setImageResource(R.drawable.durec_radiobutton_checked);
                } else {
                    holder.nameView.setTextColor(res.getColor(appstacks.message.R.color.highlight_alpha_material_colored));
                    holder.iconView.setImageResource(R.drawable.durec_radiobutton_normal);
                }

                AudioItem item = NewsNotificationSelectAudioActivity.this.audioItems.get(position);
                holder.nameView.setText(item.title);
                if(type == 1){
                    // position is captured when the row is bound. This works because audioItems is
                    // filled only in showSettings and never changes later.
                    holder.itemView.setOnClickListener(v -> {
                        // The preview is played by position, which is the same index that is
                        // stored.
                        SoundPlayer.playSound(NewsNotificationSelectAudioActivity.this, position);
                        // The old index is kept so that both rows rebind. For example, moving from
                        // 2 to 5 redraws rows 2 and 5. Tapping the selected row redraws that one
                        // row twice.
                        int p = selectedIndex;
                        selectedIndex = position;
                        saveSelection(selectedIndex);
                        selectedSound = audioItems.get(selectedIndex).title;
                        audioAdapter.notifyItemChanged(p);
                        audioAdapter.notifyItemChanged(selectedIndex);
                    });
                } else if(type == 0){
                    holder.itemView.setOnClickListener(v -> {
                        int p = selectedIndex;
                        selectedIndex = position;
                        saveSelection(selectedIndex);
                        selectedSound = defaultSound;
                        audioAdapter.notifyItemChanged(p);
                        audioAdapter.notifyItemChanged(selectedIndex);
                    });
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Row 0 gets type 0 and every later row gets type 1. bindHolder uses the type to
                // choose which click action to attach.
                if(position == 0){
                    return 0;
                }
                if(position > 0){
                    return 1;
                }
                return -1;
            }

            @Override
            public int getItemCount() {
                return audioItems.size();
            }
        };

        audioList.setAdapter(audioAdapter);
        audioList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The layout animation is cleared, so rows appear without it.
        audioList.setLayoutAnimation(null);
    }

    private void resetView() {
        ((TextView) findViewById(R.id.durec_title)).setText(appstacks.message.R.string.Base_Widget_AppCompat_Light_ActionBar_TabView);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showSettings() {
        Resources res = getResources();
        // This is the same array NewsNotificationActivity uses for its sound labels, so the
        // indices line up.
        String[] titles = res.getStringArray(com.facebook.ads.R.array.notification_action_color_filter);
        for(int i=0; i<titles.length; i++){
            audioItems.add(new AudioItem(titles[i]));
        }
        // selectedSound starts as the stored entry's title, so leaving without a tap reports that
        // title.
        selectedSound = titles[selectedIndex];
    }

    private void saveSelection(int i){
        // The type is read again from the launching intent instead of being cached, so it matches
        // the type used in onCreate.
        int type = getIntent().getIntExtra("type", -1);
        if(type == SoundPlayer.TYPE_ONE){
            LiveToolsPrefs.getInstance(this).setNewMsgAudioSubscribe(i);
        } else if(type == SoundPlayer.TYPE_TWO){
            LiveToolsPrefs.getInstance(this).setNewMsgAudioDonation(i);
        }
    }

    @Override
    public void finish() {
        // The report follows every finish(), including the back arrow. After the early finish in
        // onCreate the type matches neither branch, so nothing is reported.
        super.finish();
        int type = getIntent().getIntExtra("type", -1);
        if(type == SoundPlayer.TYPE_ONE){
            LiveToolsReporter.reportSubscriptionSoundSelected(selectedSound);
        } else if(type == SoundPlayer.TYPE_TWO){
            LiveToolsReporter.reportDonationSoundSelected(selectedSound);
        }
    }

    /**
     * The row views are looked up once per holder and then reused on every bind.
     */
    private class AudioViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;

        AudioViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.news_notification_item_name);
            iconView = (ImageView) itemView.findViewById(R.id.news_notification_item_icon);
        }
    }

    private class AudioItem {
        String title;

        AudioItem(String title) {
            this.title = title;
        }
    }
}
