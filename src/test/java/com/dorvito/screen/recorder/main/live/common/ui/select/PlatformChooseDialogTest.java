package com.dorvito.screen.recorder.main.live.common.ui.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformChooseDialogTest {

    @Test
    public void chinaFlavorOffersThePlatformsAndOpensTheChosenOne() {
        Application app = LiveTests.prepareLiveStart(true);
        LiveTests.clickLiveButton();
        LiveTests.await(() -> LiveTests.window(PlatformChooseDialog.class) != null);
        RecyclerView grid = LiveTests.window(PlatformChooseDialog.class).findViewById(R.id.recycler_view);
        LiveTests.await(() -> grid.getChildCount() == grid.getAdapter().getItemCount());
        assertEquals(5, grid.getChildCount());

        RecyclerView.ViewHolder multicast = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() == LiveController.PlatformType.MULTICAST) {
                multicast = grid.getChildViewHolder(grid.getChildAt(i));
            }
        }
        assertEquals(app.getString(R.string.durec_multiple_platform), ((TextView) multicast.itemView.findViewById(R.id.durec_live_platform_name)).getText().toString());
        multicast.itemView.performClick();

        LiveTests.awaitActivity(MultiCastCreateLiveActivity.class);
        assertNull(LiveTests.window(PlatformChooseDialog.class));
    }
}
