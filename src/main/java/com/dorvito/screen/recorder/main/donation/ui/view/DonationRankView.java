/*
 * Keeps up to three donations ranked by amount and paints them as text rows, with an optional
 * highlighted repeat of the leader on top. Callers feed it whole lists or single donations through
 * updateRanks, which merges entries by donor name, re-sorts them and trims the list. Every setter
 * then calls refresh, which invalidates only while showing is true. onDraw splits the view height
 * evenly among the rows it will paint and sizes the text from that row height, and drawRow lays
 * out one name and one amount per row.
 */
package com.dorvito.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ranks donations by amount, largest first. The optional top area repeats the largest donation
 * above the list; collapsed, only that area (or the first row) is drawn. Everything is painted in
 * onDraw, so the view can also be drawn straight into a video frame.
 */
public class DonationRankView extends View {
    /**
     * Length of the rank list after every merge; the lowest entries beyond it are removed.
     */
    private static final int MAX_ROWS = 3;

    /**
     * Sorted largest amount first, and no longer than MAX_ROWS once updateRanks has run.
     */
    private final List<GoalInfo> ranks = new ArrayList<>();
    private boolean topDonationAreaVisible;
    private boolean expanded = true;
    /**
     * While false, invalidate() and the fade-in are held back, but the data keeps changing.
     */
    private boolean showing = true;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DonationRankView(Context context) {
        this(context, null);
    }

    public DonationRankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
        topPaint.setColor(0xFFFFC107);
        topPaint.setFakeBoldText(true);
        topPaint.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    public void setTopDonationAreaVisible(boolean visible) {
        topDonationAreaVisible = visible;
        refresh();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        refresh();
    }

    /**
     * A hidden (or paused) view keeps taking updates but does not redraw until shown again.
     */
    public void setShowing(boolean showing) {
        this.showing = showing;
        refresh();
    }

    public void setActive(boolean active) {
        setShowing(active);
    }

    /**
     * Replaces the list.
     */
    public void setDonations(List<GoalInfo> donations) {
        // Clearing first means donors missing from the new list disappear; updateRanks alone would
        // keep them.
        ranks.clear();
        updateRanks(donations, false);
    }

    public void setRanks(List<GoalInfo> infos) {
        updateRanks(infos, true);
    }

    /**
     * Merges a full rank list or a single new donation: a donor keeps the largest amount seen.
     * Entries without a name or an amount are skipped.
     */
    public void updateRanks(List<GoalInfo> infos, boolean animate) {
        if (infos != null) {
            for (GoalInfo info : infos) {
                if (info == null || TextUtils.isEmpty(info.getName()) || info.getAmount() == null) {
                    continue;
                }
                // Donors match by exact name, so a donor appears once with the largest amount
                // seen; a smaller later amount leaves the entry untouched.
                GoalInfo known = find(info.getName());
                if (known == null) {
                    ranks.add(info);
                } else if (info.getAmount() > known.getAmount()) {
                    ranks.set(ranks.indexOf(known), info);
                }
            }
            // Descending by amount; Collections.sort is stable, so equal amounts keep the order in
            // which they were added.
            Collections.sort(ranks, (a, b) -> Float.compare(b.getAmount(), a.getAmount()));
            while (ranks.size() > MAX_ROWS) {
                ranks.remove(ranks.size() - 1);
            }
        }
        // The fade runs only while showing, so a hidden view does not animate updates it will not
        // draw.
        if (animate && showing) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        }
        refresh();
    }

    private GoalInfo find(String name) {
        for (GoalInfo info : ranks) {
            if (TextUtils.equals(info.getName(), name)) {
                return info;
            }
        }
        return null;
    }

    private void refresh() {
        // This is the single point of redraw; nothing is invalidated while hidden, and
        // setShowing(true) invalidates to catch up.
        if (showing) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero height would give rows, and so text, of zero size.
        if (ranks.isEmpty() || getHeight() == 0) {
            return;
        }
        // Rows that share the height: one for the top area, then all ranks when expanded, or else
        // one rank only when there is no top area. For example, top area on, expanded, with 3
        // ranks gives 4 rows; collapsed with the top area on gives 1 row.
        int rows = (topDonationAreaVisible ? 1 : 0) + (expanded ? ranks.size() : (topDonationAreaVisible ? 0 : 1));
        float rowHeight = (float) getHeight() / Math.max(rows, 1);
        // Text takes 60% of a row, capped at 16 dp. For example, a height of 200 over 4 rows gives
        // 50 px rows and a text size of min(30, 16 × density).
        float textSize = Math.min(rowHeight * 0.6f, getResources().getDisplayMetrics().density * 16);
        textPaint.setTextSize(textSize);
        topPaint.setTextSize(textSize * 1.1f);
        float padding = textSize / 2;
        float y = 0;
        if (topDonationAreaVisible) {
            drawRow(canvas, topPaint, ranks.get(0).getName(), ranks.get(0).formatAmount(), y, rowHeight, padding);
            y += rowHeight;
        }
        // Same rule as the rank part of rows above, so the rows drawn fill exactly the height that
        // was divided.
        int shown = expanded ? ranks.size() : (topDonationAreaVisible ? 0 : 1);
        for (int i = 0; i < shown; i++) {
            GoalInfo info = ranks.get(i);
            drawRow(canvas, textPaint, (i + 1) + ". " + info.getName(), info.formatAmount(), y, rowHeight, padding);
            y += rowHeight;
        }
    }

    private void drawRow(Canvas canvas, Paint paint, String name, String amount, float top, float height, float padding) {
        // ascent() is negative, so this centres the ascent-to-descent box of the text within the
        // row.
        float baseline = top + (height - paint.ascent() - paint.descent()) / 2;
        float amountWidth = paint.measureText(amount);
        // Leaves one padding on the left, one between name and amount, and one on the right. A
        // name too long for that room is cut with an ellipsis, and a negative room is taken as
        // zero.
        float nameRoom = getWidth() - 3 * padding - amountWidth;
        CharSequence shownName = TextUtils.ellipsize(name, new android.text.TextPaint(paint), Math.max(nameRoom, 0), TextUtils.TruncateAt.END);
        canvas.drawText(shownName.toString(), padding, baseline, paint);
        // The amount is right-aligned against the right padding.
        canvas.drawText(amount, getWidth() - padding - amountWidth, baseline, paint);
    }
}
