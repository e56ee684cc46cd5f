/*
 * Draws a donation ranking view sized to the whole overlay and refreshes it whenever
 * DonationRankManager delivers ranks, then asks its listener to redraw. Updates and draws share a
 * lock on the view, so an update never overlaps a draw.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.ui.view.DonationRankView;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

import java.util.List;

public class RankOverlay extends BaseOverlay {
    private final DonationRankView rankView;

    public RankOverlay(Context context, int width, int height) {
        DonationRankManager.getInstance().addListener(rankListener);
        rankView = new DonationRankView(context);
        rankView.setTopDonationAreaVisible(LiveToolsPrefs.getInstance(context).isTopMaxDonation());
        rankView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // OR-ing the EXACTLY mode bits with a size forms the same spec as makeMeasureSpec, forcing
        // the view to exactly width by height.
        rankView.measure(View.MeasureSpec.EXACTLY | width, View.MeasureSpec.EXACTLY | height);
        rankView.layout(0, 0, width, height);
    }

    @Override
    public void release() {
        DonationRankManager.getInstance().removeListener(rankListener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (rankView) {
            rankView.invalidate();
            rankView.draw(canvas);
        }
    }

    private final DonationRankManager.RankListener rankListener
            = new DonationRankManager.RankListener() {
        @Override
        public void onRankUpdated(List<GoalInfo> infos) {
            synchronized (rankView) {
                // Receives both full rate lists and single-entry goal updates from the manager.
                rankView.updateRanks(infos, false);
            }
            if (listener != null) {
                listener.onOverlayChanged(RankOverlay.this, true);
            }
        }
    };
}
