/*
 * Shows downloadable fonts as a horizontally scrolling three-row grid of sample-text cells and
 * reports the tapped font as a TypefaceWrapper. On construction it reads the cloud font list and
 * FontFileManager's cached name-to-path map. It builds a cell for each listed font whose file is
 * cached, then starts a download for each listed font missing from the cache. A finished download
 * is written to disk and checked by loading it as a Typeface; if the caption picker flag is unset,
 * it is then added to the cache and the grid. The first cell is highlighted by default, and the
 * view stays invisible until it has a cell.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.picture.picker.util.FontDownloadTask;
import com.dorvito.screen.recorder.main.picture.picker.util.FontFileManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FontView extends HorizontalScrollView implements View.OnClickListener {

    private TableLayout table;
    private TableRow firstRow;
    private TableRow secondRow;
    private TableRow thirdRow;
    /**
     * Number of cells placed; its value modulo 3 picks the row, so cells fill each column top to
     * bottom. Example: 0 goes to the first row, 1 to the second, 2 to the third and 3 to the first
     * row of the next column.
     */
    private int itemCount;
    private int screenWidth;
    private int fontViewHeight;
    private int imageTopMargin;
    private int imageLeftMargin;
    private int paddingTop;
    private int paddingLeft;
    /**
     * Cell size, computed in the constructor so that three columns fit across the screen.
     */
    private int itemWidth;
    private int itemHeight;
    private Context context;
    private int selectedTextColor;
    private int textColor;
    private FontPickListener listener;
    private TextView selectedView;
    private List<CloudFontLoader.CloudFontInfo> fontInfos;
    private FontFileManager fontManager;
    /**
     * Key of the tag on each cell that holds its font name, read back on click and during lookups.
     */
    private final int typefaceTagKey = R.id.font_typeface_image_view_id;
    /**
     * While true, finished downloads are saved to disk but not added to the cache or the grid.
     */
    private boolean captionPickerVisible;

    /**
     * Map from font name to file path as returned by FontFileManager.getCache; loadTypeface
     * removes entries from it.
     */
    private Map<String, String> fontPaths;

    public interface FontPickListener {
        void onFontPicked(TypefaceWrapper typefaceWrapper);
    }

    public FontView(Context context) {
        this(context, null);
    }

    public FontView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Walks fontInfos in list order and returns the first font whose cached file exists and loads.
     * A file that throws while loading is skipped; with no such font the wrapper's fields stay
     * null.
     */
    public TypefaceWrapper getDefaultTypefaceWrapper() {
        TypefaceWrapper result = new TypefaceWrapper();
        if (fontInfos == null || fontInfos.isEmpty()) {
            return result;
        }
        int i = 0;
        while (true) {
            if (i >= fontInfos.size()) {
                break;
            }
            CloudFontLoader.CloudFontInfo item = fontInfos.get(i);
            if (item != null) {
                String fontName = item.name;
                if (fontPaths.containsKey(fontName)) {
                    String fontPath = fontPaths.get(fontName);
                    if (new File(fontPath).exists()) {
                        try {
                            result.typeface = Typeface.createFromFile(fontPath);
                            result.fontName = fontName;
                            break;
                        } catch (RuntimeException e) {
                        }
                    }
                }
            }
            i++;
        }
        return result;
    }

    /**
     * fontPaths must be loaded before setupLayout, because addFontItem reads it. Downloads start
     * only after the grid exists so that finished ones can append cells.
     */
    public FontView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        screenWidth = DeviceRomUtils.getScreenWidth(context);
        fontViewHeight = getResources().getDimensionPixelOffset(com.calrevel.R.dimen.search_close_btn);
        imageTopMargin = getResources().getDimensionPixelOffset(com.calrevel.R.dimen.search_voice_btn);
        imageLeftMargin = getResources().getDimensionPixelOffset(com.calrevel.R.dimen.search_src_text);
        paddingTop = getResources().getDimensionPixelOffset(com.calrevel.R.dimen.search_button);
        paddingLeft = getResources().getDimensionPixelOffset(com.calrevel.R.dimen.search_bar);
        // Six margins are the left and right margins of three cells. Example: screen 1080,
        // paddingLeft 30 and margin 10 give (1080 - 60 - 60) / 3 = 320.
        itemWidth = (((screenWidth - (paddingLeft * 2)) - (imageLeftMargin * 6)) / 3);
        // Likewise, two paddings plus a top and bottom margin for each of the three rows.
        itemHeight = (((fontViewHeight - (2 * paddingTop)) - (6 * imageTopMargin)) / 3);
        Logger.d("fontview", "mScreenWidth=" + screenWidth + "mFontViewHeight=" + fontViewHeight);
        Logger.d("fontview", "mImageTopMargin=" + imageTopMargin + "mImageLeftMargin=" + imageLeftMargin);
        Logger.d("fontview", "mFontViewTopPadding=" + paddingTop + "mFontViewLeftPadding=" + paddingLeft);
        Logger.d("fontview", "mFontItemWidth=" + itemWidth + "mFontItemHeight=" + itemHeight);
        this.context = context;
        selectedTextColor = this.getResources().getColor(com.calrevel.R.color.tooltip_frame_dark);
        textColor = this.getResources().getColor(com.calrevel.R.color.notification_icon_background);

        fontManager = FontFileManager.getInstance();
        fontInfos = CloudFontLoader.loadFonts(context);

        logFontInfos(fontInfos);

        fontPaths = loadFontPaths();

        setupLayout();
        if (fontInfos != null) {
            downloadMissingFonts(fontInfos);
        }
    }

    /**
     * Only changes the highlight; the listener is not notified, and an empty or unknown name keeps
     * the current selection.
     */
    public void setSelectedTypeface(String fontName) {
        selectView(findFontView(fontName));
    }


    public void setCaptionPickerVisibility(boolean captionPickerVisible) {
        this.captionPickerVisible = captionPickerVisible;
    }

    private void downloadMissingFonts(List<CloudFontLoader.CloudFontInfo> fontInfos) {
        if (fontInfos == null) {
            return;
        }
        for (int i = 0; i < fontInfos.size(); i++) {
            CloudFontLoader.CloudFontInfo info = fontInfos.get(i);
            // One download is started per listed font missing from the cache.
            if (!fontPaths.containsKey(info.name)) {
                createDownloadTask(info).start();
            }
        }
    }

    private FontDownloadTask createDownloadTask(final CloudFontLoader.CloudFontInfo info) {
        final String name = info.name;
        String url = info.url;
        // The extension keeps its dot: a URL ending in "/a.ttf" gives ".ttf", and a URL with no
        // dot after position 0 gives "".
        int index = url.lastIndexOf(".");
        final String ext = index > 0 ? url.substring(index) : "";
        return new FontDownloadTask(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                String path = fontManager.buildFilePath(name, ext);
                if (TextUtils.isEmpty(path)) {
                    Logger.d("fontview", "path to save is null");
                } else if (response == null) {
                    Logger.d("fontview", "remote file is null");
                } else {
                    FileHelper.writeBytesToFile(response, path);
                    // The file counts as valid only if Typeface.createFromFile accepts it;
                    // otherwise it is deleted.
                    if (isValidFontFile(path)) {
                        if (!captionPickerVisible) {
                            fontManager.putEntry(name, path);
                            // The new cell continues the itemCount sequence, so it lands in the
                            // next row slot after the existing cells.
                            addFontItem(info);
                        }
                    } else if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        new File(path).delete();
                    }
                }
            }
        });
    }

    private Map<String, String> loadFontPaths() {
        return FontFileManager.getInstance().getCache();
    }

    private void logFontInfos(List<CloudFontLoader.CloudFontInfo> fontInfos) {
        if (fontInfos == null) {
            Logger.d("fontview", "print null");
            return;
        }
        for (int i = 0; i < fontInfos.size(); i++) {
            Logger.d("fontview", "print: info: " + fontInfos.get(i).toString());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Clears the rows and the count before re-adding every font; the first font added becomes
     * selectedView again.
     */
    private synchronized void rebuildRows() {
        itemCount = 0;
        firstRow.removeAllViews();
        secondRow.removeAllViews();
        thirdRow.removeAllViews();
        if (fontInfos != null) {
            for (int i = 0; i < fontInfos.size(); i++) {
                addFontItem(fontInfos.get(i));
            }
        }
    }

    private synchronized void addFontItem(CloudFontLoader.CloudFontInfo info) {
        if (!(info == null || info.name == null)) {

            String fontName = info.name;
            float textSize = info.textSize;
            try {
                // loadTypeface runs before the containsKey check because it removes fonts whose
                // file fails to load, so those get no cell.
                Typeface typeface = loadTypeface(fontName);
                Logger.d("fontview", "name= " + fontName + " textSize=" + textSize);
                if (fontPaths.containsKey(fontName)) {
                    TextView item = new AutoSizeTextView(context);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(itemWidth, itemHeight);
                    lp.setMargins(imageLeftMargin, imageTopMargin, imageLeftMargin, imageTopMargin);
                    item.setLayoutParams(lp);
                    item.setSingleLine();
                    item.setIncludeFontPadding(false);
                    item.setText(getResources().getString(R.string.durec_no_translate_app_name));
                    item.setTypeface(typeface);
                    item.setTextSize(dpToPx(textSize));
                    // 17 is Gravity.CENTER, which centres the sample text both ways.
                    item.setGravity(17);
                    item.setTag(typefaceTagKey, fontName);
                    item.setOnClickListener(this);
                    // Only the first cell placed becomes the selection; later cells get the normal
                    // colour.
                    if (itemCount == 0) {
                        selectedView = item;
                        item.setTextColor(selectedTextColor);
                    } else {
                        item.setTextColor(textColor);
                    }
                    switch (itemCount % 3) {
                        case 0:
                            firstRow.addView(item);
                            break;
                        case 1:
                            secondRow.addView(item);
                            break;
                        case 2:
                            thirdRow.addView(item);
                            break;
                    }
                    itemCount++;
                }
            } catch (Exception e) {
                if (DebugConfig.DEBUG) {
                    Logger.d("fontview", "" + e);
                }
            }
            // Shows the grid once it has a cell, such as after the first download finishes when
            // the cache started empty.
            if (getVisibility() == View.INVISIBLE && itemCount > 0) {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * HorizontalScrollView allows only one direct child, so any old child is removed before the
     * table is added. rebuildRows fills the rows before they are attached to the table.
     */
    private void setupLayout() {
        table = new TableLayout(context);
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(-1, -1);
        table.setLayoutParams(lp);
        firstRow = new TableRow(context);
        secondRow = new TableRow(context);
        thirdRow = new TableRow(context);
        rebuildRows();
        table.addView(firstRow);
        table.addView(secondRow);
        table.addView(thirdRow);
        if (getChildCount() > 0) {
            removeAllViews();
        }
        addView(table);
        if (itemCount == 0) {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing, not even a highlight change.
        if (listener != null) {
            selectView(v);
            String fontName = (String) v.getTag(typefaceTagKey);
            TypefaceWrapper wrapper = new TypefaceWrapper();
            // The wrapper stays empty when the tag is missing or the file is gone, but the
            // listener is still called with it.
            if (fontName != null) {
                String path = fontPaths.get(fontName);
                if (path != null && new File(path).exists()) {
                    Typeface typeface = Typeface.createFromFile(path);
                    wrapper.typeface = typeface;
                    wrapper.fontName = fontName;
                    Logger.d("fontview", "typeface= " + typeface + "name= " + fontName + "path= " + path);
                }
            }
            reportFontSelection();
            listener.onFontPicked(wrapper);
        }
    }

    private boolean isValidFontFile(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }
        try {
            Typeface.createFromFile(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null for a name not in the cache or a file that no longer exists.
     */
    private Typeface loadTypeface(String fontName) {
        String path = fontPaths.get(fontName);
        if (path == null || !new File(path).exists()) {
            return null;
        }
        // a font file that fails to load is dropped from the cache and deleted
        try {
            try {
                return Typeface.createFromFile(path);
            } catch (Exception ex) {
                fontPaths.remove(fontName);
                new File(path).delete();
                // The rethrow lands in the outer catch, so callers get null instead of an
                // exception.
                throw ex;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Searches the rows in order and falls back to the current selectedView for an empty or
     * unknown name, which makes the later selectView call change nothing.
     */
    private TextView findFontView(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return selectedView;
        }
        TextView result = findViewInRow(firstRow, fontName);
        if (result == null) {
            result = findViewInRow(secondRow, fontName);
            if (result == null) {
                result = findViewInRow(thirdRow, fontName);
                if (result == null) {
                    return selectedView;
                }
            }
        }
        return result;
    }

    private TextView findViewInRow(TableRow row, String fontName) {
        if (row != null) {
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView view = (TextView) row.getChildAt(i);
                if (fontName.equals(view.getTag(typefaceTagKey))) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Swaps the highlight colour; nothing changes when v is already selected or no cell has been
     * selected yet.
     */
    private void selectView(View v) {
        if (selectedView != null && selectedView != v) {
            selectedView.setTextColor(textColor);
            selectedView = (TextView) v;
            selectedView.setTextColor(selectedTextColor);
        }
    }

    private int dpToPx(float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: density 2.75 and 10
        // dp give 28.
        return (int) ((context.getResources().getDisplayMetrics().density * dpValue) + 0.5f);
    }

    public void setOnFontPickerClickListener(FontPickListener listener) {
        this.listener = listener;
    }

    private void reportFontSelection() {
        Analytics.logKeyValue("trim_details", "subtitle_font", null);
    }

}
