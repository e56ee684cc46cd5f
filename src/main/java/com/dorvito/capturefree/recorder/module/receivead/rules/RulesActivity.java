/*
 * Shows the receive-ad rules as horizontally scrolling cards, each pairing a numbered string from
 * textIds with the image at the same index in iconIds. A "show_button" extra reveals a start
 * button. That button records in ReceiveAdConfig that the rules were shown, opens
 * ReceiveADDetailActivity and closes this screen. start omits the extra, so the button stays
 * hidden.
 */
package com.dorvito.capturefree.recorder.module.receivead.rules;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

public class RulesActivity extends BaseActivity {
    /**
     * Paired by index with iconIds. The adapter's count and the last-card check both use this
     * array's length, so iconIds needs at least as many entries.
     */
    private final int[] textIds = new int[] {
            R.string.durec_txt_receivead_rules1,
            R.string.durec_txt_receivead_rules2,
            R.string.durec_txt_receivead_rules3,
            R.string.durec_txt_receivead_rules4,
            R.string.durec_txt_receivead_rules5,
            R.string.durec_txt_receivead_rules6,
    };

    private final int[] iconIds = new int[] {
            R.drawable.appmix_warning_big,
            R.drawable.debug,
            R.drawable.durec_float_live_normal,
            R.drawable.durec_float_live_pressed,
            R.drawable.durec_live_goal_blue_collapsed_arrow_normal,
            R.drawable.durec_live_goal_blue_collapsed_arrow_press
    };

    public static void startWithButton(Context context) {
        Intent intent = new Intent(context, RulesActivity.class);
        intent.putExtra("show_button", true);
        context.startActivity(intent);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RulesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_activity_receivead_rules);
        showSettings();
        // Despite its name, this sets up the rule list and the start button. showSettings has
        // already bound the title and back arrow.
        applyStoredLocale();
    }

    private void applyStoredLocale() {
        resetView();

        Intent intent = getIntent();
        boolean showButton = intent.getBooleanExtra("show_button", false);
        View button = findViewById(R.id.start);
        if (showButton) {
            button.setVisibility(View.VISIBLE);
            // setFirstShown runs before the detail screen opens, and finish removes this screen so
            // Back from the detail screen does not return here.
            button.setOnClickListener(v -> {
                ReceiveAdConfig.getInstance(this).setFirstShown();
                ReceiveADDetailActivity.start(RulesActivity.this);
                finish();
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void resetView() {
        RecyclerView recyclerView = findViewById(R.id.rules_recycleview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Each card gets 5dp on both sides, widened to 16dp on the outer edge of the first and
        // last card. For example, position 0 gets left 16dp and right 5dp, and neighbouring middle
        // cards sit 10dp apart. A view with no adapter position (-1) keeps 5dp on both sides.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = getResources().getDimensionPixelOffset(R.dimen.durec_dimen_5dp);
                outRect.right = getResources().getDimensionPixelOffset(R.dimen.durec_dimen_5dp);
                int childAdapterPosition = parent.getChildAdapterPosition(view);
                if (childAdapterPosition == 0) {
                    outRect.left = getResources().getDimensionPixelOffset(R.dimen.durec_dimen_16dp);
                } else if (childAdapterPosition == textIds.length - 1) {
                    outRect.right = getResources().getDimensionPixelOffset(R.dimen.durec_dimen_16dp);
                }
            }
        });
        RuleAdapter ruleAdapter = new RuleAdapter();
        recyclerView.setAdapter(ruleAdapter);
    }

    private void showSettings() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_rule_description);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
    }

    @Override
    public String getActivityAlias() {
        return "RulesActivity";
    }

    /**
     * The adapter is raw, so onBindViewHolder casts to RuleViewHolder. That cast holds because
     * onCreateViewHolder always returns one.
     */
    private class RuleAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((RuleViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public RuleViewHolder createItemView(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the item root's layout attributes from the XML
            // are not applied.
            View itemView = LayoutInflater.from(RulesActivity.this).inflate(R.layout.durec_receivead_rule_item_layout, null);
            return new RuleViewHolder(itemView);
        }

        public void bindItem(RuleViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return textIds.length;
        }

        class RuleViewHolder extends RecyclerView.ViewHolder {

            TextView textView;
            ImageView imageView;

            public RuleViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.rule_text);
                imageView = itemView.findViewById(R.id.rule_img);
                // Card width is 65% of the screen, and image height keeps a 697:1190
                // width-to-height ratio. For example, a 1080px screen gives 702px wide and
                // 702*1190/697 ≈ 1198.5, truncated to 1198px high.
                int screenWidth = DeviceRomUtils.getScreenWidth(textView.getContext());
                int itemWidth = (int) (screenWidth * 0.65f);
                int itemHeight = (int) (itemWidth * 1190 / 697f);
                // The casts require the text and image views to sit directly in a LinearLayout in
                // the item layout; otherwise they throw ClassCastException.
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                textParams.width = itemWidth;

                LinearLayout.LayoutParams imageParams = (LinearLayout. LayoutParams) imageView.getLayoutParams();
                imageParams.width = itemWidth;
                imageParams.height = itemHeight;
            }

            public void bind(int position) {
                // Numbering starts at 1. The span covers characters 0 to 3, which is the whole "N.
                // " prefix only while the number has one digit. For example, position 0 gives "1.
                // …" with "1. " coloured.
                String textContent = (position + 1) + ". " + getResources().getString(textIds[position]);
                SpannableStringBuilder builder = new SpannableStringBuilder(textContent);
                ForegroundColorSpan boldColor = new ForegroundColorSpan(getResources().getColor(R.color.durec_colorPrimary));
                // colors the "N. " prefix
                builder.setSpan(boldColor, 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                textView.setText(builder);
                imageView.setImageResource(iconIds[position]);
            }
        }
    }
}
