/*
 * Shows the device's videos, photos or audio files grouped by directory, and passes the user's
 * choice either to an editor or back to the caller. onCreate reads the pick type and the
 * multi-select flag from the launching intent, builds the grids or list, and starts MediaLoader.
 * Results come back through onMediaLoaded and onPhotosLoaded, which store the directory lists and
 * fill the visible adapter through showDirectory. The fields showingPhotos,
 * videoPosition/photoPosition, filtered and selectedItems are shared by the tab switch, the search
 * filter, the album overlay and the three adapters, so each of those paths has to keep them in
 * step. In multi-select mode, checked files collect in selectedItems and appear in a reorderable
 * strip. The Next button resolves them on a BackgroundTask and then starts CutActivity.
 */
package com.dorvito.videoglitch.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.activities.PhotoEditActivity;
import com.dorvito.capturefree.recorder.application.MyApplication;
import com.dorvito.capturefree.recorder.utils.widget.ClearEditText;
import com.dorvito.capturefree.recorder.widget.BarView;
import com.dorvito.capturefree.recorder.widget.ProgressView;
import com.dorvito.videoglitch.CutActivity;
import com.dorvito.videoglitch.application.AppActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import galmenix.android.view.ad.InterstitialManager;

import unnamed.ac;
import unnamed.ai;
import unnamed.SizeFormatter;
import unnamed.AudioThumbnailDecoder;
import unnamed.VideoThumbnailDecoder;
import unnamed.ImageUtils;
import unnamed.PreferenceUtils;
import unnamed.GridSpacingDecoration;
import unnamed.SpaceItemDecoration;
import unnamed.ToastUtils;
import unnamed.UiUtils;
import unnamed.UriUtils;
import unnamed.Analytics;
import unnamed.ee;
import unnamed.ge;
import unnamed.gx;

/**
 * The activity itself watches the search field, handles clicks on the top bar and the Next button,
 * and receives the MediaLoader callbacks.
 */
public class PickerActivity extends AppActivity implements TextWatcher, View.OnClickListener, MediaLoader.Callback {

	private TextView currentDirView;
	private View rightLayout;
	private ImageView backButton;
	private View searchButton;
	private View moreButton;

	private EditText searchEditText;

	private View loadingBar;
	private TextView emptyView;

	private RecyclerView videoRecyclerView, photoRecyclerView;
	private MediaAdapter videoAdapter;
	/**
	 * Created by the MediaAdapter constructor only for mode 3. It is paused in onPause and
	 * released and cleared in onDestroy.
	 */
	private AudioPreviewPlayer previewHelper; // 播放audio用的

	/**
	 * Directory lists as delivered by the loader, one per tab. They stay null until the matching
	 * callback runs, and showDirectory, filterMedia, showAlbums and selectByPath all read them.
	 */
	private List<MediaDirectory> videos;
	private List<MediaDirectory> photos;
	/**
	 * Kept so that switchTab can show or hide the empty view for the newly visible tab without
	 * inspecting the lists again.
	 */
	private boolean videosEmpty, photosEmpty;
	/**
	 * Thumbnail cell size in pixels, computed once in onCreate for the grid modes. It stays 0 for
	 * the audio list, which does not use it.
	 */
	private int itemWidth, itemHeight;
	/**
	 * Index of the directory currently shown in each tab. Closing a search or switching tabs
	 * restores that directory from these values.
	 */
	private int videoPosition, photoPosition;

	/**
	 * Set to true only in onCreate, and only for the video picker with the multi-select flag.
	 * Otherwise item clicks open the editor directly.
	 */
	private boolean multiSelectMode; // 是否处于多选模式
	private boolean multiSelect; // 是否允许多选
	/**
	 * Chooses the theme, layout manager, adapters, buttons and what openEditor does with the
	 * chosen URI.
	 */
	private int pickType;
	private View albumLayout;
	private RecyclerView albumRecyclerView;
	private AlbumAdapter albumAdapter;

	/**
	 * Selects which of the paired lists, positions and adapters every method works on.
	 */
	private boolean showingPhotos;
	private boolean filtered; // 是否处于search过滤状态

	private ImageView previewImage;

	/**
	 * Non-null from the moment startCut begins resolving the selection. startCut returns early
	 * while it is set, and onDestroy cancels it.
	 */
	private BackgroundTask loadTask;

	/**
	 * Number of type-2 (photo) entries in selectedItems. Every add and remove path adjusts it so
	 * updateSelectCount can split the total into videos and photos.
	 */
	private int selectedPhotoCount;

	private TextView selectCountText;
	private View nextButton;
	private RecyclerView selectedRecyclerView;

	/**
	 * Ordered selection. Its order gives the numbers shown on the checkboxes and the order of the
	 * paths handed to CutActivity. It is created only when multiSelect is set and stays null
	 * otherwise.
	 */
	private List<MediaFileInfo> selectedItems;
	private View longPressTips;
	/**
	 * Page name reported in onStart. It is switched to the audio page name for pickType 3 and is
	 * also used as the event category for long presses.
	 */
	private String pageName = "PickPage";
	private Vibrator vibrator;

	static {
		// Lets AppCompat inflate vector drawables from resources, such as the tinted icons used
		// below, on older platform versions.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		InterstitialManager.showAdResult();

		// The extra defaults to 1 (video) when the launching intent does not set it.
		Intent intent = getIntent();
		// 1: 视频, 2: 照片, 3: 音频
		pickType = intent.getIntExtra("YilIilI", 1);

		if (pickType == 3) {
			pageName = "PickAudioPage";
			// setTheme is called before setContentView, so views inflated from the layout use the
			// dark edit theme.
			setTheme(R.style.EditActivityTheme);
		}
		setContentView(galmenix.android.R.string.com_crashlytics_android_build_id);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

		videoAdapter = new MediaAdapter(pickType);
		videoRecyclerView = (RecyclerView) findViewById(R.id.video_recycler_view);
		if (pickType == 3) {
			// Audio uses a single-column list with no tabs and no cell sizing.
			videoRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.getInstance()));
			tabLayout.setVisibility(View.GONE);
		} else {
			// Worked example: on a 1080 px wide screen at density 3, itemSpacing is 12 px. Four
			// spacings (48 px) are subtracted, giving itemWidth (1080-48)/3 = 344. Video cells are
			// 4:3, so itemHeight = round(344*0.75) = 258; photo cells stay square at 344.
			final int itemSpacing = UiUtils.dpToPx(this, 4);
			itemWidth = (UiUtils.getScreenWidth(this) - (itemSpacing << 2)) / 3;
			itemHeight = pickType == 1 ? Math.round(itemWidth * 3 / 4.0f) : itemWidth;

			videoRecyclerView.setLayoutManager(new GridLayoutManager(MyApplication.getInstance(), 3));
			videoRecyclerView.addItemDecoration(new GridSpacingDecoration(itemSpacing, 3));

			previewImage = (ImageView) findViewById(R.id.preview_image);

			// Only the video picker gets a second grid for photos and two tabs. The photo tab's
			// list is filled later by onPhotosLoaded.
			if (pickType == 1) {
				photoAdapter = new MediaAdapter(2);
				photoRecyclerView = (RecyclerView) findViewById(R.id.photo_recycler_view);
				photoRecyclerView.setLayoutManager(new GridLayoutManager(MyApplication.getInstance(), 3));
				photoRecyclerView.addItemDecoration(new GridSpacingDecoration(itemSpacing, 3));
				photoRecyclerView.setAdapter(photoAdapter);

				// The video tab is added already selected, which matches showingPhotos starting
				// out false.
				tabLayout.addTab(tabLayout.newTab().c(R.string.video), true);
				tabLayout.addTab(tabLayout.newTab().c(R.string.photo), false);
				tabLayout.a(new TabLayout.OnTabSelectedListener() {
					@Override public void onTabSelected(TabLayout.Tab tab) {
						if (isFinishing()) {
							return;
						}
						// Tab position 1 is the photo tab added just above.
						switchTab(tab.getPosition() == 1);
					}
					@Override public void onTabUnselected(TabLayout.Tab tab) {
					}
					@Override public void onTabReselected(TabLayout.Tab tab) {
					}
				});
			} else {
				tabLayout.setVisibility(View.GONE);
			}
		}

		videoRecyclerView.setAdapter(videoAdapter);

		currentDirView = (TextView) findViewById(R.id.current_dir);
		rightLayout = findViewById(R.id.right_layout);
		searchEditText = (EditText) findViewById(R.id.search_edit_text);

		currentDirView.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		moreButton = rightLayout.findViewById(R.id.btn_more_photos);
		moreButton.setOnClickListener(this);
		searchButton = rightLayout.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);

		loadingBar = findViewById(R.id.loading_bar);

		// Defaults to single selection when the extra is absent.
		multiSelect = getIntent().getBooleanExtra("x3saYvD2", false);
		if (multiSelect) {
			selectedItems = new ArrayList<>();
			selectCountText = (TextView) findViewById(R.id.select_count_text);
			nextButton = findViewById(R.id.next);
			nextButton.setOnClickListener(this);
			longPressTips = findViewById(R.id.long_press_tips);

			selectedRecyclerView = (RecyclerView) findViewById(R.id.selected_recycler_view);
			selectedRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false));
			selectedRecyclerView.addItemDecoration(new SpaceItemDecoration(UiUtils.dpToPx(this, 15), true));

			SelectedAdapter adapter = new SelectedAdapter();
			selectedRecyclerView.setAdapter(adapter);

			// Dragging an entry in the strip reorders selectedItems through
			// SelectedAdapter.onItemMove.
			ItemTouchHelper.Callback callback = new ItemMoveCallback(adapter);
			ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
			touchHelper.attachToRecyclerView(selectedRecyclerView);

			// Shows zero counts before anything is picked.
			updateSelectCount();

			// Multi-select checkboxes are turned on only for the video picker. A photo or audio
			// picker launched with the flag shows the strip but picks with a single tap.
			if (pickType == 1) {
				multiSelectMode = multiSelect;
			}
		} else {
			// In single-select mode the strip, its shadow, Next and the tabs are hidden, so even
			// the video picker shows only the video grid.
			findViewById(R.id.selected_layout).setVisibility(View.GONE);
			findViewById(R.id.selected_layout_shadow).setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);
		}
		searchEditText.addTextChangedListener(this);

		// The photo picker has neither search nor the system-picker button.
		if (pickType == 2) {
			searchButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
		}
		// The loading bar stays until onMediaLoaded hides it. The last load argument is true only
		// for the video picker, and results arrive through the Callback methods, each of which
		// checks isFinishing.
		showLoading();
		// 加载数据
		MediaLoader.load(getApplicationContext(), pickType, this, pickType == 1);

		if (pickType == 3) {
			applyDarkTheme();
		}
		// Used only to give haptic feedback when a drag starts in the selected strip.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Recolours the album overlay, its parent, the top bar and the icons for the dark audio theme.
	 * searchEditText must be a ClearEditText here, or the cast at the end throws.
	 */
	private void applyDarkTheme() {
		View core = findViewById(R.id.album_layout);
		core.setBackgroundColor(0xEE000000);

		((ViewGroup) core.getParent()).setBackgroundColor(0xFF202020);

		findViewById(R.id.layout_top).setBackgroundColor(0xFF202020);
		ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(0xFFFFFFFF));
		ImageViewCompat.setImageTintList((ImageView) searchButton, ColorStateList.valueOf(0xFFFFFFFF));
		ImageViewCompat.setImageTintList((ImageView) moreButton, ColorStateList.valueOf(0xFFFFFFFF));
		searchEditText.setHintTextColor(0xA0FFFFFF);
		((ClearEditText) searchEditText).setResetDrawable(R.drawable.close);
	}

	public void showLoading() {
		if (isFinishing()) {
			return;
		}
		loadingBar.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		// loadingBar may be null if this is called before onCreate has found it.
		if (isFinishing() || null == loadingBar) {
			return;
		}
		loadingBar.setVisibility(View.GONE);
	}

	@Override protected void onStart() {
		super.onStart();
		Analytics.trackPage(pageName);
	}

	@Override protected void onPause() {
		super.onPause();
		// Stops audio preview playback when the picker leaves the foreground.
		if (null != previewHelper) {
			previewHelper.pause();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Drops the pending selection work so its callback no longer refers to this activity, and
		// frees the preview player.
		if (null != loadTask) {
			loadTask.cancel();
			loadTask = null;
		}
		if (null != previewHelper) {
			previewHelper.release();
			previewHelper = null;
		}
	}

	/**
	 * The chosen URI is turned into a file path. In multi-select mode that file joins the
	 * selection; otherwise it goes straight to openEditor. A missing URI or an invalid path shows
	 * the failure toast and falls through to super.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 22330: 系统视频选择, 22331: 系统照片选择
		if ((requestCode == 22330
				|| requestCode == 22331) && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				String path = UriUtils.getPath(this, uri);
				if (ImageUtils.isValidPath(path, false)) {
					if (multiSelectMode) {
						// A 22331 request means the photo directories are searched for the path,
						// and a 22330 request means the video directories.
						selectByPath(path, requestCode == 22331);
					} else {
						openEditor(Uri.fromFile(new File(path)));
					}
					// Returning here skips both the failure toast and the call to super.
					return;
				}
			}
			ToastUtils.show(R.string.open_video_failed_hint);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onClick(View v) {
		if (isFinishing()) {
			return;
		}
		switch (v.getId()) {
			case R.id.back:
				// The back button first closes an open search, and only finishes the picker when
				// no search is open.
				if (closeSearch()) {
					return;
				}
				finishActivity();
				break;

			case R.id.btn_more_photos:
				// Audio reuses code 22330. Because multiSelectMode is false for audio, the result
				// goes to openEditor, which hands it back to the caller.
				if (pickType == 3) {
					openAudioPicker(22330);
				} else {
					// The request code follows the visible tab, so onActivityResult searches the
					// matching list.
					openSystemPicker(showingPhotos ?
							22331 : 22330);
				}
				break;

			case R.id.btn_search:
				// The album overlay is hidden so it does not cover the search results.
				if (albumLayout != null && albumLayout.getVisibility() == View.VISIBLE) {
					albumLayout.setVisibility(View.GONE);
				}
				openSearch();
				break;

			case R.id.current_dir:
				// Tapping the directory name toggles the album overlay.
				if (null != albumLayout && albumLayout.getVisibility() == View.VISIBLE) {
					albumLayout.setVisibility(View.GONE);
				} else {
					showAlbums();
				}
				break;

			case R.id.next:
				// Next does nothing while the selection is empty.
				if (!selectedItems.isEmpty()) {
					startCut();
				}
				break;
		}
	}

	/**
	 * Stores the video directories. When the video tab is visible it shows the directory named by
	 * the intent extra, or the first one. Otherwise it only refreshes the hidden video grid.
	 */
	@Override public void onMediaLoaded(List<MediaDirectory> data) {
		if (isFinishing()) {
			return;
		}

		hideLoading();
		videos = data;
		videosEmpty = data.isEmpty();
		if (!showingPhotos) {
			int position = findDirectoryIndex(data);
			showDirectory(data, position);
			if (videosEmpty) {
				showEmptyView(true);
			}
		} else {
			videoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same as onMediaLoaded for photos, except that the loading bar is left as it is.
	 */
	@Override public void onPhotosLoaded(List<MediaDirectory> data) {
		if (isFinishing()) {
			return;
		}

		photos = data;
		photosEmpty = data.isEmpty();
		if (showingPhotos) {
			int position = findDirectoryIndex(data);
			showDirectory(data, position);
			if (photosEmpty) {
				showEmptyView(true);
			}
		} else {
			photoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Swaps the back icon for a close icon, hides the right-hand buttons and focuses the field
	 * with the keyboard up. The actual filtering happens in afterTextChanged.
	 */
	private void openSearch() {
		backButton.setImageResource(R.drawable.close);
		rightLayout.setVisibility(View.GONE);
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.requestFocus();
		UiUtils.showKeyboard(searchEditText, true);
	}

	/**
	 * Returns true when a search was open and has been closed, so callers can treat the back
	 * action as consumed. The field is hidden before setText(null), so afterTextChanged ignores
	 * the cleared text; the remembered directory is therefore restored here instead.
	 */
	private boolean closeSearch() {
		if (searchEditText.getVisibility() == View.VISIBLE) {
			backButton.setImageResource(R.drawable.icon_back);
			UiUtils.showKeyboard(searchEditText, false);
			searchEditText.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			searchEditText.setText(null);
			if (filtered) {
				showDirectory(showingPhotos ? photos : videos,
						showingPhotos ? photoPosition : videoPosition);
				filtered = false;
			}
			if (!videosEmpty) {
				showEmptyView(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the index of the first directory whose name equals the string extra. It returns 0
	 * when there is no extra, no data or no match. For example, the extra "Camera" with
	 * directories [All, Camera, Download] gives 1.
	 */
	private int findDirectoryIndex(List<MediaDirectory> data) {
		Intent intent = getIntent();
		if (null != intent) {
			String dir = intent.getStringExtra("sdfsdivby");
			if (null != dir && data != null) {
				int index = 0;
				for (MediaDirectory item : data) {
					if (dir.equals(item.name)) {
						return index;
					}
					index++;
				}
			}
		}
		return 0;
	}

	/**
	 * Each back press undoes one layer: first the album overlay, then the search, then the
	 * activity itself.
	 */
	@Override public void handleBack() {
		if (null != albumLayout && albumLayout.getVisibility() == View.VISIBLE) {
			albumLayout.setVisibility(View.GONE);
			return;
		}

		if (closeSearch()) {
			return;
		}
		finishActivity();
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * Tries up to three ways to pick a file: the document intent with true (only while the
	 * preference allows it), then the document intent with false, then ACTION_GET_CONTENT. Each
	 * later way runs only if the earlier ones threw. The preference is set to false at the end of
	 * every call, whatever happened.
	 */
	private void openSystemPicker(int requestCode) {
		boolean res = false;
		String mimeType = showingPhotos ? "image/*" : "video/*";
		boolean canUse = PreferenceUtils.isDocumentPickerEnabled(this);
		if (canUse) {
			try {
				startActivityForResult(PickerUtils.createDocumentIntent(this, mimeType, true), requestCode);
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!res) {
			try {
				startActivityForResult(PickerUtils.createDocumentIntent(this, mimeType, false), requestCode);
				res = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!res) {
			try {
				openGetContent(requestCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		PreferenceUtils.setDocumentPickerEnabled(this, false);
	}

	/**
	 * The intent is started only when an activity resolves it. If none does, nothing happens and
	 * no error is shown.
	 */
	private void openGetContent(int requestCode) {
		String mimeType = showingPhotos ? "image/*" : "video/*";
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Opens the platform picker on external audio. If it fails, the exception is only logged.
	 */
	private void openAudioPicker(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created only for the video picker and null for the other pick types.
	 */
	private MediaAdapter photoAdapter;

	/**
	 * The ViewStub is inflated on the first call only. Once inflated the stub leaves the view
	 * hierarchy, so the found view is kept in emptyView for later calls.
	 */
	private void showEmptyView(boolean show) {
		if (null == emptyView) {
			emptyView = (TextView) ((ViewStub) findViewById(R.id.layout_empty_picker_stub))
					.inflate().findViewById(R.id.picker_empty_view);
			if (null == emptyView) {
				return;
			}
		}
		emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			// Photo and audio pickers show the no-result text, and audio also uses a light colour
			// on its dark background. The video picker shows the empty-video text.
			if (pickType == 2) {
				emptyView.setText(R.string.search_no_result);
			} else if (pickType == 3) {
				emptyView.setText(R.string.search_no_result);
				emptyView.setTextColor(0xA0FFFFFF);
			} else {
				emptyView.setText(R.string.empty_video);
			}
		}
	}

	/**
	 * Does nothing when the requested tab is already showing. It shows the remembered directory of
	 * the new tab and re-runs any active search on it. Because photoRecyclerView is touched, this
	 * only works where the photo grid exists, which is the video picker with tabs.
	 */
	private void switchTab(final boolean showPhotos) {
		if (showPhotos != showingPhotos) {
			showingPhotos = showPhotos;

			// The directory is shown first so that a following filterMedia can replace its items
			// with the filtered ones.
			showDirectory(showingPhotos ? photos : videos, showingPhotos ? photoPosition : videoPosition);

			if (searchEditText.getVisibility() == View.VISIBLE && searchEditText.getText().length() > 0) {
				filterMedia(searchEditText.getText().toString());
			}
			videoRecyclerView.setVisibility(showingPhotos ? View.GONE : View.VISIBLE);
			photoRecyclerView.setVisibility(showingPhotos ? View.VISIBLE : View.GONE);

			showEmptyView(showingPhotos ? photosEmpty : videosEmpty);
		}
	}

	/**
	 * Ignores a null list or an index past the end. Otherwise it remembers the index for the
	 * visible tab and points that tab's adapter at the directory's own file list; the list is
	 * shared, not copied.
	 */
	private void showDirectory(List<MediaDirectory> data, int position) {
		if (data != null && position < data.size()) {
			if (showingPhotos) {
				photoPosition = position;
			} else {
				videoPosition = position;
			}
			MediaDirectory directory = data.get(position);
			currentDirView.setText(directory.name);
			MediaAdapter adapter = showingPhotos ? photoAdapter : videoAdapter;
			adapter.items = directory.files;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Finds the overlay and sets up its list once. The overlay opens only when the current tab has
	 * directories. The adapter is refreshed only when the list object differs from the one it
	 * holds, for example after a tab switch.
	 */
	private void showAlbums() {
		if (null == albumLayout) {
			albumLayout = findViewById(R.id.album_layout);
		}
		if (null == albumRecyclerView) {
			albumRecyclerView = (RecyclerView) albumLayout.findViewById(R.id.album_recycler_view);
			albumRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.getInstance(), LinearLayoutManager.VERTICAL, false));
			albumRecyclerView.setAdapter(albumAdapter = new AlbumAdapter());
		}
		List<MediaDirectory> data = showingPhotos ? photos : videos;
		if (data != null && !data.isEmpty()) {
			albumLayout.setVisibility(View.VISIBLE);
			if (albumAdapter.albums != data) {
				albumAdapter.albums = data;
				albumAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Audio hands the URI back to the caller and finishes. Photo opens the photo editor, and video
	 * opens CutActivity with the URI.
	 */
	private void openEditor(Uri uri) {
		if (pickType == 3) {
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		} else if (pickType == 2) {
			PhotoEditActivity.start2(this, uri);
		} else {
			CutActivity.startWithUri(this, uri);
		}
	}

	// 开始裁剪，读取Uri和该Uri对应的类型
	private void startCut() {
		// A second press while loadTask is set does nothing, so the selection is resolved at most
		// once at a time.
		if (loadTask != null) {
			return;
		}
		loadTask = new BackgroundTask(this);
		// A copy is taken so that changes to the selection during the background work do not reach
		// the task. The callback gets a Pair of a path list and a type list.
		final List<MediaFileInfo> models = new ArrayList<>(selectedItems);
		loadTask.execute(() -> loadSelected(models),
				(BackgroundTask.Callback<Pair>) response -> {
					// A null result means nothing is opened and the picker stays.
					if (null != response) {
						openCutActivity((ArrayList<String>) response.first, (ArrayList<Integer>) response.second);
					}
				});
	}

	// 读取选中项的Uri和AssetType
	private Pair<ArrayList<String>, ArrayList<Integer>> loadSelected(List<MediaFileInfo> models) {
		// Only a WeakReference to the activity is handed to the resolving work.
		return PickerUtils.resolveMedia(new WeakReference<Activity>(this), models);
	}

	/**
	 * Both lists must be non-empty and the activity must still be alive. The picker finishes after
	 * launching, so going back from CutActivity does not return here.
	 */
	private void openCutActivity(ArrayList<String> paths, ArrayList<Integer> types) {
		if (!isFinishing() && paths != null && types != null && !paths.isEmpty() && !types.isEmpty()) {
			Intent intent = new Intent(this, CutActivity.class);
			intent.putExtra("aTSv8iGm", (byte) 1);
			intent.putExtra("MAsrEyPR", paths);
			intent.putExtra("p2D6pWz4", types);
			startActivity(intent);

			finish();
		}
	}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Text changes while the field is hidden are ignored, which covers the clear done in
	 * closeSearch. Empty text brings back the remembered directory, and any other text filters.
	 */
	@Override public void afterTextChanged(Editable s) {
		if (searchEditText.getVisibility() != View.VISIBLE) {
			return;
		}
		if (TextUtils.isEmpty(s)) {
			if (filtered) {
				showDirectory(showingPhotos ? photos : videos,
						showingPhotos ? photoPosition : videoPosition);
				filtered = false;
			}
		} else {
			filterMedia(s.toString());
		}
	}

	// 只搜索第一个相册
	private void filterMedia(String pattern) {
		// Case-insensitive substring match on file names. Lower-casing with Locale.ENGLISH keeps
		// the result independent of the device language. For example, the pattern "Clip" matches
		// "myclip.mp4". With no data the adapter gets null and shows zero rows, and filtered is
		// set in every case so that closing the search restores the directory.
		List<MediaDirectory> data = showingPhotos ? photos : videos;
		MediaAdapter adapter = showingPhotos ? photoAdapter : videoAdapter;
		List<MediaFileInfo> result = null;
		if (data != null && !data.isEmpty()) {
			pattern = pattern.toLowerCase(Locale.ENGLISH);
			MediaDirectory directory = data.get(0);
			if (directory != null && directory.files != null) {
				result = new ArrayList<>(directory.files.size());
				for (MediaFileInfo info : directory.files) {
					if (info.getName().toLowerCase(Locale.ENGLISH).contains(pattern)) {
						result.add(info);
					}
				}
			}
		}
		filtered = true;
		adapter.items = result;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Looks for the path, ignoring case, across every directory of the chosen list. If that file
	 * is already selected, nothing changes. An unknown path is turned into a new entry by
	 * PickerUtils, and a null result adds nothing.
	 */
	private void selectByPath(String path, boolean isPhotos) {
		List<MediaDirectory> list = isPhotos ? photos : videos;
		MediaFileInfo file = null;
		if (list != null) {
			loop:
			for (MediaDirectory directory : list) {
				List<MediaFileInfo> models = directory.files;
				if (models != null) {
					for (MediaFileInfo model : models) {
						if (path.equalsIgnoreCase(model.getPath())) {
							if (selectedItems.contains(model)) {
								return;
							}
							file = model;
							// Leaves both loops at the first matching file.
							break loop;
						}
					}
				}
			}
		}
		if (file == null) {
			file = PickerUtils.createMediaFileInfo(path, isPhotos);
		}
		if (file != null) {
			addSelected(file, null);
			selectedRecyclerView.getAdapter().notifyDataSetChanged();
			updateSelectCount();
		}
	}

	/**
	 * The first item restyles Next as enabled, and exactly two items reveal the long-press tip.
	 * With a checkbox, the checkbox shows the new 1-based number. Without one (the system-picker
	 * path), the grid is refreshed only when the file's kind matches the visible tab.
	 */
	private void addSelected(MediaFileInfo model, SelectionCheckBox checkBox) {
		if (selectedItems.isEmpty()) {
			nextButton.setBackgroundResource(R.drawable.btn_purple_oval);
		}
		selectedItems.add(model);
		if (model.getType() == 2) {
			selectedPhotoCount++;
		}

		if (selectedItems.size() == 2) {
			longPressTips.setVisibility(View.VISIBLE);
		}

		if (checkBox != null) {
			checkBox.setText(String.valueOf(selectedItems.size()));
		} else if ((model.getType() == 2) == showingPhotos) {
			MediaAdapter adapter = showingPhotos ? photoAdapter : videoAdapter;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updateSelectCount() {
		// pCount is the number of non-photo entries. For example, 5 selected items with 2 photos
		// show 3 for the video label and 2 for the photo label.
		int pCount = selectedItems.size() - selectedPhotoCount;
		int vCount = selectedPhotoCount;
		String ret = String.format(Locale.ENGLISH, "%d %s / %d %s %s",
				pCount, getString(R.string.video), vCount, getString(R.string.photo), getString(R.string.selected));
		selectCountText.setText(ret);
	}

	/**
	 * Holder for one entry in the selected strip. onItemSelected is called through
	 * ItemMoveCallback when a drag starts and vibrates for 100 ms; any failure is only logged.
	 */
	private class SelectedViewHolder extends RecyclerView.ViewHolder implements ItemMoveCallback.ItemViewHolder {
		final View deleteButton;
		final ImageView thumbnail;
		final TextView durationText;

		SelectedViewHolder(View itemView) {
			super(itemView);
			deleteButton = itemView.findViewById(R.id.delete);
			thumbnail = (ImageView) itemView.findViewById(com.rateus.lib.R.id.icon);
			durationText = (TextView) itemView.findViewById(R.id.duration);
		}

		@Override public void onItemSelected() {
			try {
				if (vibrator != null) {
					vibrator.vibrate(100L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override public void onItemClear() {
		}
	}

	/**
	 * Uses the raw Adapter type, so the typed work is done in createHolder and bindHolder.
	 */
	private class SelectedAdapter extends RecyclerView.Adapter
			implements View.OnClickListener, ItemMoveCallback.ItemMoveListener {

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((SelectedViewHolder) holder, position);
		}

		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		/**
		 * After swapping the two entries, the grid is refreshed because the checkbox numbers come
		 * from positions in selectedItems.
		 */
		@Override public void onItemMove(int fromPosition, int toPosition) {
			Collections.swap(selectedItems, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			(showingPhotos ? photoAdapter : videoAdapter).notifyDataSetChanged();
		}

		public SelectedViewHolder createHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_selected_video, parent, false);
			return new SelectedViewHolder(itemView);
		}

		public void bindHolder(SelectedViewHolder holder, int position) {
			MediaFileInfo model = selectedItems.get(position);
			// The path stored under the thumbnail's own id lets a rebind to the same file skip
			// reloading the image.
			if (!model.getPath().equals(holder.thumbnail.getTag(holder.thumbnail.getId()))) {
				holder.thumbnail.setTag(holder.thumbnail.getId(), model.getPath());
				ai.a(PickerActivity.this).a(model.getPath()).h().a().a(false)
						.a(model.getType() == 2 ? null : new VideoThumbnailDecoder(model.getPath(), MyApplication.getInstance()))
						.a(model.getType() == 2 ? 0 : R.drawable.ic_movie_thumb)
						.b(model.getType() == 2 ? R.drawable.ic_photo_thumb : R.drawable.ic_movie_thumb)
						.a(holder.thumbnail);
			}
			// Photos have no duration, so the label is hidden for them.
			if (model.getType() == 2) {
				holder.durationText.setVisibility(View.GONE);
			} else {
				holder.durationText.setText(model.getDurationText());
				holder.durationText.setVisibility(View.VISIBLE);
			}
			// The delete button carries its file as the tag read by onClick.
			holder.deleteButton.setTag(model);
			holder.deleteButton.setOnClickListener(this);
		}

		@Override public int getItemCount() {
			return null == selectedItems ? 0 : selectedItems.size();
		}

		/**
		 * Removes the tagged file with the same bookkeeping as unchecking it in the grid: Next
		 * style, photo count, label and long-press tip. It then notifies the removal and refreshes
		 * the grid so the remaining numbers shift down.
		 */
		@Override public void onClick(View v) {
			if (isFinishing() || v.getTag() == null) {
				return;
			}
			MediaFileInfo model = (MediaFileInfo) v.getTag();
			int index = selectedItems.indexOf(model);
			if (index == -1) {
				return;
			}
			selectedItems.remove(index);
			if (selectedItems.isEmpty()) {
				nextButton.setBackgroundResource(R.drawable.bg_oval_disable);
			}
			if (model.getType() == 2) {
				selectedPhotoCount--;
			}
			updateSelectCount();
			if (selectedItems.size() == 1) {
				longPressTips.setVisibility(View.INVISIBLE);
			}
			notifyItemRemoved(index);
			(showingPhotos ? photoAdapter : videoAdapter).notifyDataSetChanged();
		}
	}

	private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements View.OnClickListener {

		/**
		 * Set by showAlbums to the directory list of the tab that was visible when the overlay
		 * opened.
		 */
		private List<MediaDirectory> albums;

		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_album, parent, false);
			return new AlbumViewHolder(itemView);
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AlbumViewHolder pHolder = (AlbumViewHolder) holder;
			MediaDirectory item = albums.get(position);

			// A directory with a null file list shows a blank count. An empty list clears the
			// cover, and otherwise its first file supplies the cover.
			if (item.files != null) {
				pHolder.countText.setText(String.valueOf(item.files.size()));
				if (!item.files.isEmpty()) {
					MediaFileInfo model = item.files.get(0);
					if (!model.getPath().equals(pHolder.coverImage.getTag(pHolder.coverImage.getId()))) {
						pHolder.coverImage.setTag(pHolder.coverImage.getId(), model.getPath());
						ac<String, Bitmap> request = ai.a(PickerActivity.this)
								.a(model.getPath()).h().a().a(false);
						// Videos and audio get their own thumbnail decoder and placeholder. Photos
						// use the request as it is.
						if (model.getType() == 1) {
							request.a(new VideoThumbnailDecoder(model.getPath(), MyApplication.getInstance()))
								 .a(R.drawable.ic_movie_thumb);
						} else if (model.getType() == 3) {
							request.a(new AudioThumbnailDecoder(model.getPath(), MyApplication.getInstance()))
								 .a(R.drawable.ic_music_thumb);
						}
						request.a(pHolder.coverImage);
					}
				} else {
					pHolder.coverImage.setImageDrawable(null);
				}
			} else {
				pHolder.countText.setText(null);
			}
			pHolder.nameText.setText(item.name);

			pHolder.itemView.setOnClickListener(this);
			// The row position is stored as a tag and read back in onClick.
			pHolder.itemView.setTag(R.id.tagID_int, position);
		}

		@Override public int getItemCount() {
			return null == albums ? 0 : albums.size();
		}

		/**
		 * Closes the overlay and shows the tapped directory, which also becomes the remembered
		 * position for the current tab.
		 */
		@Override public void onClick(View v) {
			if (isFinishing() || v.getTag(R.id.tagID_int) == null) {
				return;
			}
			if (null != albumLayout && albumLayout.getVisibility() == View.VISIBLE) {
				albumLayout.setVisibility(View.GONE);
			}
			int position = (int) v.getTag(R.id.tagID_int);
			showDirectory(albums, position);
		}
	}

	private class AlbumViewHolder extends RecyclerView.ViewHolder {
		final TextView nameText;
		final TextView countText;
		final ImageView coverImage;

		AlbumViewHolder(View itemView) {
			super(itemView);

			nameText = (TextView) itemView.findViewById(R.id.name);
			countText = (TextView) itemView.findViewById(R.id.count);
			coverImage = (ImageView) itemView.findViewById(com.rateus.lib.R.id.icon);

			// White names are used to match the dark audio theme.
			if (pickType == 3) {
				nameText.setTextColor(0xFFFFFFFF);
			}
		}
	}

	/**
	 * tagID_imageView: 缩略图 ImageView
	 * tagID_obj: MediaFileInfo，多选模式下为选择框
	 */
	private class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
			SelectionCheckBox.OnCheckedChangeListener, AudioPreviewPlayer.Listener {

		/**
		 * Screen size minus 24 dp on each side, used as the bound for the long-press preview
		 * image. For example, 1080x1920 at density 3 gives 936x1776.
		 */
		private int maxWidth, maxHeight;
		/**
		 * The rows currently shown, as set by showDirectory or filterMedia. It may be null, which
		 * gives zero rows.
		 */
		private List<MediaFileInfo> items;
		/**
		 * 1 for the video grid, 2 for the photo grid, 3 for the audio list. It selects the row
		 * layout and how thumbnails load.
		 */
		private final int mode;
		private final int layoutRes;
		/**
		 * True from a long press until the finger lifts. The preview image is shown only while it
		 * is true, so an image that arrives after release stays hidden.
		 */
		private boolean longPressing;

		/**
		 * In mode 3 the shared preview player is created once, with this adapter as its listener.
		 */
		MediaAdapter(int mode) {
			this.mode = mode;
			int padding = UiUtils.dpToPx(PickerActivity.this, 24) << 1;
			Point point = UiUtils.getScreenSize(PickerActivity.this);
			maxWidth = point.x - padding;
			maxHeight = point.y - padding;
			switch (mode) {
				case 3:
					if (null == previewHelper) {
						previewHelper = new AudioPreviewPlayer(this);
					}
					layoutRes = R.layout.item_picker_line;
					break;
				case 2:
					layoutRes = R.layout.item_picker_grid_photo;
					break;
				default:
					layoutRes = R.layout.item_picker_grid;
					break;
			}
		}

		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
			return new MediaViewHolder(itemView, mode);
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (isFinishing()) {
				return;
			}
			MediaFileInfo pictureInfo = items.get(position);
			MediaViewHolder mediaHolder = (MediaViewHolder) holder;

			// Row views that a layout lacks are null, so each optional view is checked before use.
			if (null != mediaHolder.nameText) {
				mediaHolder.nameText.setText(pictureInfo.getName());
			}

			if (null != mediaHolder.durationText) {
				if (pictureInfo.getType() == 1) {
					mediaHolder.durationText.setText(pictureInfo.getDurationText());
					mediaHolder.durationText.setVisibility(View.VISIBLE);
				} else if (pictureInfo.getType() == 3) {
					mediaHolder.durationText.setText(pictureInfo.getDurationText());
					mediaHolder.durationText.append(" | ");
					mediaHolder.durationText.append(SizeFormatter.format(pictureInfo.size));
					mediaHolder.durationText.setVisibility(View.VISIBLE);
				} else {
					mediaHolder.durationText.setVisibility(View.GONE);
				}
			}

			// Rows with a play icon are handed to the preview player. Their right-hand button
			// sends the file directly.
			if (null != mediaHolder.playIcon) {
				previewHelper.bind(mediaHolder.playIcon, mediaHolder.thumbnail, mediaHolder.barView, mediaHolder.progressView, pictureInfo);
				mediaHolder.itemView.setTag(R.id.tagID_imageView, mediaHolder.thumbnail);
				mediaHolder.rightButton.setOnClickListener(this);
				mediaHolder.rightButton.setTag(pictureInfo);
			}

			// The listener is removed while the checked state is restored, so rebinding does not
			// fire onCheckedChange and add or remove the file again. The number shown is the
			// file's 1-based position in selectedItems.
			if (multiSelectMode) {
				mediaHolder.checkBox.setOnCheckedChangeListener(null);  // 禁用多选监听器
				int index = selectedItems.indexOf(pictureInfo);
				if (index >= 0) {
					mediaHolder.checkBox.setText(String.valueOf(index + 1));
					mediaHolder.checkBox.setChecked(true);
				} else {
					mediaHolder.checkBox.setChecked(false);
				}
				mediaHolder.checkBox.setOnCheckedChangeListener(this);  // 启用多选监听器
				mediaHolder.checkBox.setData(pictureInfo); // 更新checkbox数据
				mediaHolder.checkBox.setVisibility(View.VISIBLE);
				// In multi-select mode the row tag is the checkbox, so a click toggles it.
				// Otherwise the tag is the file, which the click opens.
				mediaHolder.itemView.setTag(R.id.tagID_obj, mediaHolder.checkBox);
			} else {
				if (null != mediaHolder.checkBox) {
					mediaHolder.checkBox.setVisibility(View.GONE);
				}
				mediaHolder.itemView.setTag(R.id.tagID_obj, pictureInfo);
			}

			// The image is reloaded only when this holder now shows a different path.
			if (!pictureInfo.getPath().equals(mediaHolder.thumbnail.getTag(mediaHolder.thumbnail.getId()))) {
				mediaHolder.thumbnail.setTag(mediaHolder.thumbnail.getId(), pictureInfo.getPath());
				if (mode == 3) {
					ai.a(PickerActivity.this).a(pictureInfo.getPath()).h().a().a(new AudioThumbnailDecoder(pictureInfo.getPath(), MyApplication.getInstance())).a(R.drawable.ic_music_thumb).a(mediaHolder.thumbnail);
				} else {
					ac<String, Bitmap> request = ai.a(PickerActivity.this)
							.a(pictureInfo.getPath()).h().a().a(false);
					// Video thumbnails are requested at the cell size and photo thumbnails as
					// squares of itemWidth.
					if (mode == 1) {
						request.a(itemWidth, itemHeight).a(new VideoThumbnailDecoder(pictureInfo.getPath(), MyApplication.getInstance())).a(R.drawable.ic_movie_thumb_pick);
					} else {
						request.a(itemWidth, itemWidth).b(R.drawable.ic_photo_thumb);
					}
					request.a(mediaHolder.thumbnail);
				}
			}

			// Photo thumbnails take touches and long presses for the full-size preview. They also
			// get the same click handler and tag as the row, because the thumbnail receives the
			// taps itself.
			if (mode == 2) {
				mediaHolder.thumbnail.setOnTouchListener(this);
				mediaHolder.thumbnail.setOnLongClickListener(this);
				mediaHolder.thumbnail.setTag(R.id.tagID_obj, multiSelectMode ? mediaHolder.checkBox : pictureInfo);
				mediaHolder.thumbnail.setOnClickListener(this);
			}
			mediaHolder.itemView.setOnClickListener(this);
		}

		@Override public int getItemCount() {
			return null == items ? 0 : items.size();
		}

		@Override public void onClick(View v) {
			if (isFinishing()) {
				return;
			}
			if (multiSelectMode) {
				// 点了item之后, Tag应该是Checkbox
				SelectionCheckBox checkBox = (SelectionCheckBox) v.getTag(R.id.tagID_obj);
				// Toggling fires onCheckedChange, which does the selection bookkeeping.
				checkBox.toggle();
			} else {
				// The right-hand button sends its tagged file at once without opening a preview.
				if (v.getId() == android.support.design.R.id.right) { // 单选发送
					MediaFileInfo fileInfo = (MediaFileInfo) v.getTag();
					if (null == fileInfo) {
						return;
					}
					openEditor(Uri.fromFile(new File(fileInfo.getPath())));
				} else if (pickType == 3) {
					// In the audio list, a row tap is forwarded to the preview player with that
					// row's thumbnail.
					if (null != previewHelper) {
						previewHelper.onClick((View) v.getTag(R.id.tagID_imageView));
					}
				} else {  // 单选
					MediaFileInfo fileInfo = (MediaFileInfo) v.getTag(R.id.tagID_obj);
					if (null == fileInfo) {
						return;
					}
					openEditor(Uri.fromFile(new File(fileInfo.getPath())));
				}
			}
		}

		/**
		 * Checking adds the file unless 100 are already selected, in which case the box is
		 * unchecked again. Unchecking reverses every counter and refreshes the grid so the
		 * remaining numbers shift. Both paths then refresh the strip and the count label.
		 */
		@Override
		public void onCheckedChange(SelectionCheckBox checkBox, boolean checked) {
			if (checkBox.getData() instanceof MediaFileInfo) {
				MediaFileInfo model = (MediaFileInfo) checkBox.getData();
				if (checked) {
					if (selectedItems.size() >= 100) { // 超出可选数量上限
						checkBox.setChecked(false, true);
					} else {
						addSelected(model, checkBox);
					}
				} else {
					selectedItems.remove(model);
					if (selectedItems.isEmpty()) {
						nextButton.setBackgroundResource(R.drawable.bg_oval_disable);
					}
					if (model.getType() == 2) {
						selectedPhotoCount--;
					}
					if (selectedItems.size() == 1) {
						longPressTips.setVisibility(View.INVISIBLE);
					}
					MediaAdapter adapter = showingPhotos ? photoAdapter : videoAdapter;
					adapter.notifyDataSetChanged();
				}
				selectedRecyclerView.getAdapter().notifyDataSetChanged();
				updateSelectCount();
			}
		}

		/**
		 * The path comes from the tag stored under the view's own id in onBindViewHolder. The full
		 * image, bounded by maxWidth and maxHeight, is loaded into previewImage. Returning true
		 * consumes the long press so no click follows.
		 */
		@Override public boolean onLongClick(View v) {
			String path = (String) v.getTag(v.getId());
			if (path != null) {
				longPressing = true;
				previewImage.setImageDrawable(null);
				ai.a(PickerActivity.this)
					.a(path)
					.a(maxWidth, maxHeight)
					.b()
					.a(true)
					.a(new ge<String, ee>(){
						@Override
						public boolean a(ee resourse, String model, gx<ee> target, boolean isFromMemoryCache, boolean isFirstResource) {
							// The image is shown only if the finger is still down when it arrives.
							if (longPressing && previewImage != null) {
								previewImage.setVisibility(View.VISIBLE);
								previewImage.setImageDrawable(resourse.getCurrent());
							}
							return true;
						}
						@Override public boolean a(Exception e, String model, gx<ee> target, boolean isFirstResource) {
							return false;
						}
					}).a(previewImage);

				Analytics.trackEvent(pageName, "LongClick");
				return true;
			}
			return false;
		}

		/**
		 * Lifting, cancelling or moving outside clears and hides the preview. Returning false lets
		 * the normal click and long-press handling continue.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					longPressing = false;
					if (previewImage.getVisibility() == View.VISIBLE) {
						previewImage.setImageDrawable(null);
						previewImage.setVisibility(View.GONE);
					}
					break;
			}
			return false;
		}

		/**
		 * Called by the preview player. Rebinding every row updates their playback views.
		 */
		@Override
		public void onSelectionChanged(MediaFileInfo oldFile, MediaFileInfo newFile) {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Finds every optional row view, and each is null when the inflated layout lacks it.
	 */
	private class MediaViewHolder extends RecyclerView.ViewHolder {
		final ImageView thumbnail;
		final TextView durationText;
		final TextView nameText;

		final ProgressView progressView;
		final ImageView playIcon;
		final BarView barView;
		final ImageView rightButton;
		final SelectionCheckBox checkBox; // 音频列表时为null

		MediaViewHolder(View itemView, int mode) {
			super(itemView);
			thumbnail = (ImageView) itemView.findViewById(com.rateus.lib.R.id.icon);
			durationText = (TextView) itemView.findViewById(R.id.duration);
			nameText = (TextView) itemView.findViewById(R.id.name);
			playIcon = (ImageView) itemView.findViewById(R.id.ic_play);
			rightButton = (ImageView) itemView.findViewById(android.support.design.R.id.right);
			barView = (BarView) itemView.findViewById(R.id.barview);
			progressView = (ProgressView) itemView.findViewById(R.id.progress_view);

			// Grid cells are sized to the computed cell: videos at itemHeight, photos square. The
			// checkbox is built from the row's text and mask views.
			if (mode != 3) {
				ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
				params.width = itemWidth;
				params.height =  mode == 2 ? itemWidth : itemHeight;
				checkBox = new SelectionCheckBox((TextView) itemView.findViewById(com.rateus.lib.R.id.text),
						itemView.findViewById(R.id.mask));
			} else {
				checkBox = null;
			}
		}
	}
}
