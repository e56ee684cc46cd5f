/*
 * Row delegate for a leaf entry, showing its display name, an optional avatar and a selector icon.
 * The icon is marked when the entry matches the current choice passed in through setExtra. bind
 * reads value by type: 1 is a String with no avatar, 2 a FacebookPage, 4 a FacebookProfile, and 5
 * a drawable resource shown with the selector hidden. A missing page or profile avatar is fetched
 * through FacebookUtils, and the avatar view's tag holds the id being shown so a late reply for a
 * recycled row is dropped.
 */
package com.dorvito.screen.recorder.ui.target;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.ui.adapter.ExpandableDelegate;
import com.dorvito.screen.recorder.utils.Logger;

public class SubTargetHolder extends ExpandableDelegate implements View.OnClickListener {

    private TextView nameView;
    private ImageView selectorIcon;
    private ImageView avatarIcon;
    private LinearLayout container;
    private SubTargetClickListener subTargetClickListener;
    private SubTarget target;
    private CardView avatarContainer;
    /**
     * Copy of target.type from the last bind, returned by getType.
     */
    private int type;
    /**
     * Current choice set by setExtra; bind reduces it to an id string to set the selector state.
     */
    private Object extra;

    @Override
    public void onViewCreated(View view) {
        nameView = (TextView) view.findViewById(R.id.item_name);
        selectorIcon = (ImageView) view.findViewById(R.id.item_selector_icon);
        avatarIcon = (ImageView) view.findViewById(R.id.item_avatar_icon);
        avatarContainer = (CardView) view.findViewById(R.id.item_avatar_icon_container);
        container = (LinearLayout) view.findViewById(R.id.item_container);
        container.setOnClickListener(this);
    }

    /**
     * This method is empty, like toggle and setExpanded, so the calls from bind change nothing.
     * Selection shows only through the selector icon, set in bind or setSelected.
     */
    @Override
    public void onAttached() {
    }

    @Override
    public void toggle() {
    }

    public void setSelected(boolean isSelected) {
        selectorIcon.setSelected(isSelected);
    }

    @Override
    public void setExpanded(boolean expanded) {
    }

    @Override
    public void bind(Object item, int position) {
        super.bind(item, position);
        // A null item leaves the row's views as they were.
        if (item == null) {
            return;
        }
        onAttached();
        setExpanded(getItem().isExpanded());
        target = (SubTarget) item;
        nameView.setText(target.displayName);

        type = target.type;
        if (type == 5) {
            selectorIcon.setVisibility(View.INVISIBLE);
        } else {
            selectorIcon.setVisibility(View.VISIBLE);
        }

        // The current choice as an id: a String is used as is, a page gives its id and a profile
        // its profileId; anything else leaves it empty.
        String targetLocalStr = "";
        if (extra instanceof String) {
            targetLocalStr = (String) extra;
        } else if (extra instanceof FacebookPage) {
            FacebookPage page = (FacebookPage) extra;
            targetLocalStr = page.id;
        } else if (extra instanceof FacebookProfile) {
            FacebookProfile profile = (FacebookProfile) extra;
            targetLocalStr = profile.profileId;
        }
        Logger.log("stitem", "targetLocalStr = " + targetLocalStr);

        Object var = target.value;

        if (var != null) {
            String varStr = "";
            if (target.type == 1) {
                varStr = (String) var;
                avatarContainer.setVisibility(View.GONE);
                // A tag is set for each of the four types, so a pending avatar reply from an
                // earlier bind no longer matches and is dropped.
                avatarIcon.setTag(R.id.fb_live_target_item_avatar, "privacy_no_avatar");
            } else if (target.type == 2) {
                FacebookPage page = (FacebookPage) var;
                varStr = page.id;
                avatarContainer.setVisibility(View.VISIBLE);
                avatarIcon.setTag(R.id.fb_live_target_item_avatar, varStr);
                if (TextUtils.isEmpty(page.avatarUrl)) {
                    // The reply is applied only if the avatar tag still holds this page id. It
                    // also stores the URL on the bound page, so the next bind loads it directly.
                    FacebookUtils.wrapItemCallback(varStr, new FacebookUtils.ItemCallback() {
                        @Override
                        public void onDone() {

                        }

                        @Override
                        public void onFinish() {

                        }

                        @Override
                        public void onItem(FacebookPage item) {
                            if (avatarIcon == null || !avatarIcon.getTag(R.id.fb_live_target_item_avatar).equals(item.id)) {
                               return;
                            }
                            if (target != null && target.value != null) {
                                FacebookPage page = (FacebookPage) target.value;
                                page.avatarUrl = item.avatarUrl;
                            }
                            ImageLoader.with(avatarIcon.getContext())
                                    .load(item.avatarUrl)
                                    .placeholder(R.drawable.durec_live_default_icon_small)
                                    .error(R.drawable.durec_live_default_icon_small)
                                    .into(avatarIcon);
                        }
                    });
                } else {
                    loadAvatar(page.avatarUrl);
                }
            } else if (target.type == 4) {
                FacebookProfile profile = (FacebookProfile) var;
                varStr = profile.profileId;
                avatarContainer.setVisibility(View.VISIBLE);
                avatarIcon.setTag(R.id.fb_live_target_item_avatar, varStr);
                if (TextUtils.isEmpty(profile.avatarUrl)) {
                    // Works as in the page case, keyed by profileId and storing the URL on the
                    // bound profile.
                    FacebookUtils.wrapVideoCallback(varStr, new FacebookUtils.VideoCallback() {
                        @Override
                        public void onVideo(FacebookProfile profile) {
                            if (avatarIcon == null || !avatarIcon.getTag(R.id.fb_live_target_item_avatar).equals(profile.profileId)) {
                               return;
                            }
                            if (target != null && target.value != null) {
                                FacebookProfile targetProfile = (FacebookProfile) target.value;
                                targetProfile.avatarUrl = profile.avatarUrl;
                            }
                            ImageLoader.with(avatarIcon.getContext())
                                    .load(profile.avatarUrl)
                                    .placeholder(R.drawable.durec_live_default_icon_small)
                                    .error(R.drawable.durec_live_default_icon_small)
                                    .into(avatarIcon);
                        }

                        @Override
                        public void onFinish() {

                        }

                        @Override
                        public void onDone() {

                        }
                    });
                } else {
                    loadAvatar(profile.avatarUrl);
                }
            } else if (target.type == 5) {
                avatarContainer.setVisibility(View.VISIBLE);
                // The add row returns early with its selector hidden, so its selected state is not
                // set here.
                avatarIcon.setTag(R.id.fb_live_target_item_avatar, "add_group_sub_target");
                if (avatarIcon != null) {
                    avatarIcon.setBackgroundColor(Color.WHITE);
                    avatarIcon.setImageResource((int) var);
                }
                return;
            }

            Logger.log("stitem", "varStr = " + varStr);

            // With no current choice, only the type 1 value EVERYONE is marked. Otherwise a row is
            // marked when its id equals the choice; a choice page with id 123 marks the page row
            // whose id is 123. Types other than 1, 2 and 4 keep varStr empty, so they stay
            // unmarked.
            if (TextUtils.isEmpty(targetLocalStr)) {
                if (target.type == 1 && var.equals("EVERYONE")) {
                    selectorIcon.setSelected(true);
                } else {
                    selectorIcon.setSelected(false);
                }
            } else if (targetLocalStr.equals(varStr)) {
                selectorIcon.setSelected(true);

            } else {
                selectorIcon.setSelected(false);
            }
        } else {
            // With no value, the avatar is hidden and the row unmarked.
            avatarContainer.setVisibility(View.GONE);
            selectorIcon.setSelected(false);
        }
    }

    /**
     * The placeholder and error images are the default small icon.
     */
    private void loadAvatar(String avatarUrl) {
        if (avatarIcon != null) {
            ImageLoader.with(avatarIcon.getContext())
                    .load(avatarUrl)
                    .placeholder(R.drawable.durec_live_default_icon_small)
                    .error(R.drawable.durec_live_default_icon_small)
                    .into(avatarIcon);
        }
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        // Passes the bound value and display name, not the SubTarget, with this holder's position;
        // nothing happens without a listener.
        if (subTargetClickListener != null) 
            subTargetClickListener.onSubTargetClick(v, target.value, target.displayName, getPosition(), this);
    }

    public int getType() {
        return type;
    }

    public void setListener(SubTargetClickListener listener) {
        this.subTargetClickListener = listener;
    }

    public interface SubTargetClickListener {
        void onSubTargetClick(View view, Object value, String displayName, int footerPos, SubTargetHolder holder);
    }

    @Override
    public int getLayoutId() {
        return R.layout.durec_facebook_target_radiobtn;
    }

}
