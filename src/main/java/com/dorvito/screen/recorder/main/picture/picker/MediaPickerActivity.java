/*
 * Hosts a media picker screen. It reads its settings from the launching intent and places a
 * MediaPickerFragment, made by FragmentFactory for the data type, in the container. It then
 * handles that fragment's callbacks. Loaded buckets fill the folders list behind a ListPopupWindow
 * anchored to the directory button, and picking a folder passes the index and bucket back to the
 * fragment. Single picks and the done button put the chosen items into a result intent and finish.
 * Two static listeners set before launch can veto a pick, and onDestroy clears them.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.picture.picker.adapter.FolderAdapter;
import com.dorvito.screen.recorder.main.picture.picker.adapter.ImageGridAdapter;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.music.FragmentFactory;
import com.dorvito.screen.recorder.main.picture.picker.music.MediaPickerFragment;
import com.dorvito.screen.recorder.main.picture.picker.music.MediaPreviewFragment;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerActivity extends BaseActivity implements View.OnClickListener,
    ImageGridAdapter.OnFolderCheckListener, ImageGridAdapter.OnItemSelectListener,
    ImageGridAdapter.OnItemClickListener, MediaPickerFragment.OnCategoriesLoadedListener<MediaItem> {

  /**
   * Upper bound on rows the folder popup is sized for; resetView multiplies the smaller of this
   * and the adapter count by a fixed row height.
   */
  public static int maxDisplayCount = 5;

  /**
   * Static so a caller can set it before starting the activity; onFolderCheck reads it and
   * onDestroy clears it, so it must be set again for each launch.
   */
  private static SelectionListener selectionListener;

  /**
   * Static like selectionListener; onItemSelect reads it and onDestroy clears it.
   */
  private static SingleSelectListener singleSelectListener;

  /**
   * Backing list shared with mediaAdapter; onCategoriesLoaded changes it in place so the adapter
   * sees new buckets after notifyDataSetChanged.
   */
  private List<Bucket> folders = new ArrayList<>();
  private ListPopupWindow folderPopup;
  private FolderAdapter mediaAdapter;
  private MediaPickerFragment pickerFragment;
  private View dirSelectView;
  private TextView dirNameText;
  /**
   * Assigned from the picker fragment when onCreate creates it; folder picks from the popup reach
   * the fragment only through this field.
   */
  private MediaPickerFragment.OnCategorySelectedListener selectionCallback;

  private TextView titleText;
  private int requestCode;
  /**
   * Overwritten from MAX_COUNT; a value above 1 turns on the done button and the multi-select
   * preview, while 1 means a single tap returns at once.
   */
  private int maxCount = 9; //max select count
  private TextView doneText;
  private int doneTextRes;
  /**
   * When true the done label is formatted with both the selected count and maxCount, otherwise
   * with the count alone.
   */
  private boolean maxRestrict;
  private List<String> originalMedias;
  private String toolBarTitle;

  private MediaPreviewFragment previewFragment;

  /**
   * Read from DATA_TYPE: 0 selects video strings, icon and VideoItem results; 2 selects ImageItem
   * results and the image preview; -1 (absent) aborts onCreate.
   */
  private int dataType;

  public static void setSelectionListener(SelectionListener listener) {
    selectionListener = listener;
  }

  public static void setSingleSelectListener(SingleSelectListener listener) {
    singleSelectListener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without an intent there is nothing to configure from, so the activity closes before
    // inflating any views.
    if (getIntent() == null) {
      finish();
      return;
    }
    dataType = getIntent().getIntExtra("DATA_TYPE", -1);
    // A missing DATA_TYPE is treated as a caller error and thrown rather than given a default.
    if (dataType == -1) {
      throw new IllegalArgumentException("Invalid data type when enter MediaPickerActivity");
    }

    maxCount = getIntent().getIntExtra("MAX_COUNT", 9);
    doneTextRes = getIntent().getIntExtra("DONE_TEXT", R.string.Animation_AppCompat_Dialog);
    maxRestrict = getIntent().getBooleanExtra("MAX_RESTRICT", true);
    originalMedias = getIntent().getStringArrayListExtra("ORIGINAL_MEDIAS");
    toolBarTitle = getIntent().getStringExtra("TOOL_BAR_STRING");
    int toolBarRes = getIntent().getIntExtra("TOOL_BAR_RES", 0);
    // An explicit title string wins; the resource id is used only when no string was passed and
    // the id is nonzero.
    if (toolBarTitle == null && toolBarRes != 0) {
      toolBarTitle = getString(toolBarRes);
    }
    requestCode = getIntent().getIntExtra("REQUEST_CODE", 1);

    setContentView(com.calrevel.R.layout.abc_action_bar_home_description);

    // These defaults apply to every type other than 0; type 0 swaps in the video text and
    // empty-folder icon.
    int adapterTextRes = R.string.Animation_AppCompat_Tooltip;
    int titleTextRes = R.string.Animation_Design_BottomSheetDialog;
    int emptyImgRes = com.dorvito.capturefree.recorder.R.drawable.durec_dir_no_img;
    if (dataType == 0) {
      adapterTextRes = R.string.Base_AlertDialog_AppCompat;
      titleTextRes = R.string.Base_AlertDialog_AppCompat_Light;
      emptyImgRes = com.dorvito.capturefree.recorder.R.drawable.durec_dir_no_video;
    }
    // The adapter must exist before the next call, which attaches it to the folder popup.
    mediaAdapter = new FolderAdapter(this, folders, titleTextRes, adapterTextRes, emptyImgRes);

    // Despite its name, this finds the directory button and builds the folder popup; it needs the
    // content view set above and mediaAdapter already built.
    unregisterQuitReceiver();

    initToolbar();
    String fragmentTag = FragmentFactory.getFragmentTag(dataType);
    Logger.log("mpay", "no audio type");
    // A fragment still held under this tag is reused, so listeners are wired and a transaction
    // committed only when a new one is created.
    pickerFragment =
        (MediaPickerFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
    Logger.log("mpay", "picker fragment:"+pickerFragment);
    if (pickerFragment == null) {
      pickerFragment = FragmentFactory.createFragment(getIntent().getExtras());
      Logger.log("mpay", "picker fragment2:"+pickerFragment);
      pickerFragment.setLoadListener(this);
      pickerFragment.setClickListener(this);
      pickerFragment.setCheckListener(this);
      pickerFragment.setPreviewListener(this);
      this.selectionCallback = (MediaPickerFragment.OnCategorySelectedListener) pickerFragment;
      getSupportFragmentManager()
          .beginTransaction()
          .replace(com.dorvito.capturefree.recorder
              .R.id.container, pickerFragment, fragmentTag)
          .commit();

      // Runs the commit right away so the fragment is attached before onCreate returns rather than
      // on a later pass.
      getSupportFragmentManager().executePendingTransactions();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (null != outState) {
      //make sure to clear FRAGMENTS tag
      outState.remove("android:support:fragments");
    }
  }

  /**
   * Returns the fallback label resource for the folder button and title, one id for videos (type
   * 0) and another for every other type.
   */
  private int showSettings(){
    return dataType == 0 ? R.string.Base_Widget_AppCompat_DropDownItem_Spinner : R.string.AlertDialog_AppCompat;
  }

  private void unregisterQuitReceiver() {
    dirSelectView = findViewById(com.dorvito.capturefree.recorder.R.id.dir_select_btn);
    dirNameText = (TextView) dirSelectView.findViewById(com.dorvito.capturefree.recorder.R.id.file_dir);
    dirNameText.setText(showSettings());

    // applyStoredLocale returns this activity, so the popup uses the activity as its context.
    folderPopup = new ListPopupWindow(applyStoredLocale());
    folderPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    folderPopup.setAnchorView(dirSelectView);
    folderPopup.setAdapter(mediaAdapter);
    folderPopup.setModal(true);
    folderPopup.setBackgroundDrawable(new BitmapDrawable());
    folderPopup.setDropDownGravity(Gravity.BOTTOM);
    folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        folderPopup.dismiss();
        Bucket folder = folders.get(position);
        dirNameText.setText(folder.getCoverPath());
        if (TextUtils.isEmpty(toolBarTitle)) {
          titleText.setText(folder.getCoverPath());
        }

        if (selectionCallback != null) {
          selectionCallback.onCategorySelected(position, folder);
        }
        Analytics.logKeyValue("trim_details","video_select",null);
      }
    });
    dirSelectView.setOnClickListener(this);

    // Dismissing hides the view that onClick showed with setBottomBarVisible(true), so the two
    // stay paired.
    folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        setBottomBarVisible(false);
      }
    });
  }

  /**
   * Uses GONE rather than INVISIBLE when hiding, so the view takes no layout space while the popup
   * is closed.
   */
  public void setBottomBarVisible(boolean visible) {
    findViewById(com.calrevel.R.id.abc_list_menu_item_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public String getActivityAlias() {
    // Returns one of two fixed labels, chosen by whether the picker shows videos.
    if(dataType==0){
      return "视频选择页面(单选)";
    }
    return "图片选择页面";
  }

  @Override
  public void onBackPressed() {
    // A visible preview takes the back press: it animates out first, and only then is the back
    // stack popped, and only if it has entries.
    if (previewFragment != null && previewFragment.isVisible()) {
      previewFragment.exitWithAnimation(new Runnable() {
        @Override
        public void run() {
          if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
          }
        }
      });
    } else {
      super.onBackPressed();
    }
  }

  private void initToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(com.dorvito.capturefree.recorder.R.id.toolbar);
    toolbar.findViewById(com.calrevel.R.id.abc_list_menu_item_checkbox)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    titleText = (TextView) toolbar.findViewById(com.calrevel.R.id.abc_screen_content_include);
    if (TextUtils.isEmpty(toolBarTitle)) {
      titleText.setText(showSettings());
    } else {
      titleText.setText(toolBarTitle);
    }

    doneText = (TextView) toolbar.findViewById(com.calrevel.R.id.abc_list_menu_item_radio);
    // Multi-select mode; with maxCount of 1 the done button is hidden and a tap finishes through
    // onItemSelect instead.
    if (maxCount > 1) {
      doneText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Copies the adapter's selection into a new list before building the result.
          ArrayList<MediaItem> selected = new ArrayList<>(getMediaAdapter().getSelectedItems());
          // At least two items are needed; with 0 or 1 a type-specific toast is shown and the
          // screen stays open.
          if (selected.size() > 1) {
            returnSelected(selected);
            finish();
          } else {
            if (dataType == 0) {
              ToastUtils.show(com.dorvito.capturefree.recorder.R.string.durec_video_merge_enable);
            }else{
              ToastUtils.show(com.dorvito.capturefree.recorder.R.string.durec_picture_stitch_enable);
            }
          }
          // The analytics event is logged on every tap, whether or not a result was returned.
          if(requestCode ==  4){
            Analytics.logKeyValue("merge_details","done_click",null);
          }else{
            Analytics.logKeyValue("image_edit","done_click",null);
          }
        }
      });
      doneText.setVisibility(View.VISIBLE);

      // The first count comes from ORIGINAL_MEDIAS rather than the adapter; e.g. 3 paths with
      // maxCount 9 format the label with 3 and 9.
      int currentSelectedCount = originalMedias != null ? originalMedias.size() : 0;

      if (currentSelectedCount > 0) {
        doneText.setEnabled(true);
      } else {
        doneText.setEnabled(false);
      }
      if (maxRestrict) {
        doneText.setText(getString(doneTextRes,
            currentSelectedCount, maxCount));
      } else {
        doneText.setText(getString(doneTextRes,
            currentSelectedCount));
      }
    } else {
      doneText.setVisibility(View.GONE);
    }
  }

  private void returnSelected(List<MediaItem> selected) {
    Intent data = new Intent();
    // Items are cast to VideoItem for type 0 and ImageItem for type 2; any other type still sets
    // RESULT_OK, but with no SELECTED_MEDIAS extra.
    if (dataType == 0) {
      data.putParcelableArrayListExtra("SELECTED_MEDIAS", new ArrayList<>(castItems(VideoItem.class, selected)));
    } else if (dataType == 2) {
      data.putParcelableArrayListExtra("SELECTED_MEDIAS", new ArrayList<>(castItems(ImageItem.class, selected)));
    }
    setResult(RESULT_OK, data);
  }

  /**
   * Casts each item to clazz, so an item of another subclass throws ClassCastException; an empty
   * input yields an empty list.
   */
  private List castItems(Class<?> clazz, List<MediaItem> items) {
    ArrayList<Object> output = new ArrayList<>();
    for (MediaItem item : items) {
      output.add(clazz.cast(item));
    }
    return output;
  }

  private void reportCheckboxClick(String categoryKey, String actionval, boolean isChecked) {
    // The action is named from the state before the click: unchecked gives checkbox_click, checked
    // gives checkbox_cancel.
    Analytics.logKeyValue(categoryKey,!isChecked ? "checkbox_click":"checkbox_cancel",actionval);
  }

  public void resetView() {
    if (mediaAdapter == null) {
      return;
    }

    // Caps the popup height in rows: 8 folders with the default cap of 5 give 5 row heights, 2
    // folders give 2, and none gives height 0.
    int count = mediaAdapter.getCount();
    if (count >= maxDisplayCount) {
      count = maxDisplayCount;
    }

    if(folderPopup != null){
      folderPopup.setHeight(count * getResources().getDimensionPixelOffset(com.facebook.ads.R.dimen.cancel_button_image_alpha));
    }
  }

  @Override
  public void onClick(View v) {
    if (v == dirSelectView) {
      // The same button toggles the popup, and the height is recomputed just before each show.
      if (folderPopup.isShowing()) {
        folderPopup.dismiss();
      } else {
        MediaPickerActivity activity = applyStoredLocale();
        // The popup is not shown while the activity is finishing.
        if(activity != null && !activity.isFinishing()) {
          resetView();
          setBottomBarVisible(true);
          folderPopup.show();
        }
      }

      if(dataType == 0){
        if(requestCode == 3){
          Analytics.logKeyValue("trim_details","folder_click","trim");
        }else if(requestCode == 4){
          Analytics.logKeyValue("merge_details","folder_click","merge");
        }
      }else{
        Analytics.logKeyValue("image_edit","folder_click",null);
      }
    }
  }

  @Override
  public void onCategoriesLoaded(List<Bucket<MediaItem>> categories) {
    // A null result hides the folder button, and the folder list keeps its previous contents.
    if (categories == null) {
      dirSelectView.setVisibility(View.GONE);
      return;
    }
    if (maxCount > 1) {
      int selected = getMediaAdapter().getSelectedCount();
      // Done is enabled only from two selected items up, matching the done button's own check.
      doneText.setEnabled(selected > 1);
      if (maxRestrict) {
        doneText.setText(getString(doneTextRes,
            selected, maxCount));
      } else {
        doneText.setText(getString(doneTextRes,
            selected));
      }
    }
    folders.clear();
    folders.addAll(categories);
    mediaAdapter.notifyDataSetChanged();
    // The first bucket names the button and the title; an empty list falls back to the default
    // label.
    if (categories.size() > 0) {
      Bucket<MediaItem> bucket = categories.get(0);
      dirNameText.setText(bucket.getCoverPath());
      if (TextUtils.isEmpty(toolBarTitle)) {
        titleText.setText(bucket.getCoverPath());
      }
    } else {
      dirNameText.setText(showSettings());
      if (TextUtils.isEmpty(toolBarTitle)) {
        titleText.setText(showSettings());
      }
    }
    // Resized after the list changes so the next popup fits the new folder count.
    resetView();
  }

  @Override
  public boolean onFolderCheck(String path, boolean categoryChecked, List<MediaItem> items) {
    // The new count comes from the items passed and the state before the click: 4 items with the
    // category unchecked show 5, and with it checked show 3.
    int count = items.size();
    if(requestCode == 4){
      reportCheckboxClick("merge_details",null,categoryChecked);
    }else{
      reportCheckboxClick("image_edit","edit",categoryChecked);
    }
    // A listener returning true vetoes the change: false goes back to the adapter and the done
    // button is left untouched.
    boolean stop = false;
    if (selectionListener != null) {
      stop = selectionListener.interceptSelection(path, categoryChecked, items);
    }
    if (stop) {
      return false;
    }
    // 更新已选数目
    updateDoneButton(count + (categoryChecked ? -1 : 1));
    return true;
  }

  private void updateDoneButton(int currentSelectedCount) {
    // Enabled only from two selected items up; e.g. 1 disables the button and 2 enables it.
    doneText.setEnabled(currentSelectedCount > 1);
    if (maxRestrict) {
      doneText.setText(getString(doneTextRes,
          currentSelectedCount, maxCount));
    } else {
      doneText.setText(getString(doneTextRes,
          currentSelectedCount));
    }
  }

  @Override
  public boolean onItemSelect(int categoryIndex, MediaItem item) {
    // A null item gives an empty result list rather than a null entry.
    ArrayList<MediaItem> selected = new ArrayList<>();
    if (item != null) {
      selected.add(item);
    }
    boolean stop = false;
    if (singleSelectListener != null) {
      stop = singleSelectListener.onSingleSelect(categoryIndex, item);
    }
    if (stop) {
      return false;
    }
    // The result is set before finish so the caller receives it.
    returnSelected(selected);
    finish();
    if(requestCode == 3){
      Analytics.logKeyValue("trim_details","video_select",null);
    }else if(requestCode == 1){
      Analytics.logKeyValue("image_edit","image_click","image");
    }else if(requestCode == 342){
      Analytics.logKeyValue("trim_details","image_click","picture");
    }
    return true;
  }

  @Override
  public void onItemClick(View itemView, int pos) {
    // Only image pickers open a preview; taps on other types do nothing here.
    if (dataType == 2) {
      // Single-pick preview is started without a request code, so no result comes back to
      // onActivityResult.
      if (this.maxCount == 1) {
        ArrayList<String> paths = new ArrayList<>(getMediaAdapter().getCurrentPaths());
        ImagePreview.builder().setPathList(paths)
            .setCurrentItem(pos).start(applyStoredLocale());
      } else {
        ArrayList<String> paths = new ArrayList<>(getMediaAdapter().getCurrentPaths());
        ArrayList<String> selectedPath = new ArrayList<>();
        // Selected items are identified by getName; the pathList returned later is matched back
        // with findImageByPath.
        for (MediaItem item : getMediaAdapter().getSelectedItems()) {
          selectedPath.add(item.getName());
        }
        ImagePreview.builder().setPathList(paths)
            .setCurrentItem(pos)
            .setMode(1)
            .setSelectedPaths(selectedPath)
            .setMaxCount(maxCount)
            .start(applyStoredLocale(), 927);
        Analytics.logKeyValue("image_edit","image_preview",null);
      }
    }
  }



  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 927 is the code used to start the multi-select preview; the returned pathList replaces the
    // whole selection before the done button is refreshed.
    if (requestCode == 927) {
      if (data == null) {
        return;
      }
      ArrayList<String> paths = data.getStringArrayListExtra("pathList");
      ImageGridAdapter adapter = getMediaAdapter();
      adapter.clearSelection();
      for (String path : paths) {
        MediaItem item = adapter.findImageByPath(path);
        if (item != null) {
          adapter.toggleSelection(item);
        }
      }
      adapter.notifyDataSetChanged();
      updateDoneButton(adapter.getSelectedCount());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clearing the static listeners keeps them from firing on a later launch of this screen.
    singleSelectListener = null;
    selectionListener = null;
  }

  private ImageGridAdapter getMediaAdapter() {
    // Requires pickerFragment, which onCreate assigns, so call this only after onCreate has run.
    return (pickerFragment).getAdapter();
  }

  /**
   * Returns this activity; it serves as the context for the popup and for preview launches.
   */
  public MediaPickerActivity applyStoredLocale() {
    return this;
  }

  public interface SelectionListener {
    /**
     * Return true to reject a folder check: the done button is not updated and false goes back to
     * the adapter.
     */
    boolean interceptSelection(String squeezed, boolean folderChecked, List<MediaItem> selected);
  }

  public interface SingleSelectListener {
    /**
     * Return true to keep the activity open instead of returning the item and finishing.
     */
    boolean onSingleSelect(int position, MediaItem single);
  }

}
