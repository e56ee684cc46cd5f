/*
 * Previews one intro/outro card as a picture: a plain bitmap when the info has no template name,
 * otherwise a Glide-loaded template background with one EditText panel laid over it for each open
 * text element. setIntroOutroInfo stores the info and rebuilds; loadInfo posts the overlay build,
 * and onSizeChanged rebuilds again, because overlay positions are fractions of the current view
 * size. Typing in or closing an overlay copies the change to the element with the same id in the
 * other orientation list and, through syncText and setItemClosed, in every other template in
 * templateInfoList. setPlayState switches overlays between an editing look and a plain display
 * look, and renderBitmap draws the same layout into a bitmap of a requested size. displayMode is
 * read only while overlays are built, so it must be set before setIntroOutroInfo to take effect.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.util.FontFileManager;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.IntroOutroTemplate;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateElement;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

import java.io.File;
import java.util.List;

public class IntroOutroPanelView extends FrameLayout implements View.OnClickListener {
    /**
     * Callbacks: onItemRemoved receives the closed element's index, onDeleteClicked fires after
     * the delete icon hides this panel, and onItemFocused receives the index of the element whose
     * EditText gained focus.
     */
    public interface TemplateViewListener {
        void onItemRemoved(int pos);
        void onDeleteClicked(IntroOutroPanelView view);
        void onItemFocused(int pos);
    }

    /**
     * Public and also set through setOnTemplateViewListener; while it is null, every callback is
     * skipped.
     */
    public TemplateViewListener listener;
    private ImageView imageView;
    private FrameLayout container;
    private ImageView deleteIcon;
    private IntroOutroTemplateContainer.DisplayMode displayMode;
    /**
     * Other templates whose elements are kept in step with this one by element id; null turns off
     * syncText, copyEditStates and setItemClosed.
     */
    private List<IntroOutroTemplate> templateInfoList;

    public IntroOutroPanelView(Context context) {
        this(context, null);
    }

    public IntroOutroPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts invisible, and setIntroOutroInfo never changes visibility, so the caller must
        // make the panel visible itself.
        setVisibility(View.INVISIBLE);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.durec_video_edit_intro_outro_panel, this);

        imageView = findViewById(R.id.intro_outro_image);
        container = findViewById(R.id.intro_outro_frame_container);
        deleteIcon = findViewById(R.id.intro_outro_delete_icon);
        deleteIcon.setOnClickListener(this);
    }

    /**
     * Overlay positions and text sizes come from the current width and height, and addEditTexts
     * adds nothing at zero size, so every size change rebuilds from the stored info, including a
     * fresh Glide load.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (info != null) {
            setIntroOutroInfo(info);
        }
    }

    /**
     * Clearing info also stops later size changes from rebuilding the old card.
     */
    public void clear() {
        imageView.setImageResource(android.R.color.transparent);
        container.removeAllViews();
        info = null;
        setVisibility(View.GONE);
    }

    public void setDisplayMode(IntroOutroTemplateContainer.DisplayMode mode) {
        displayMode = mode;
    }

    /**
     * The info currently shown; the runnable posted by loadInfo compares against it to drop
     * rebuilds that a newer call or clear has replaced.
     */
    private EditProject.InOutroInfo info;
    public void setIntroOutroInfo(EditProject.InOutroInfo info) {
        this.info = info;
        if (!TextUtils.isEmpty(info.templateName)) {
            loadInfo(info);
        } else {
            // Cancel the pending Glide request before showing the bitmap.
            Glide.with(getContext()).clear(imageView);
            showBitmap(info.pictureBitmap);
        }

        // Any other mode leaves the delete icon's visibility as it was.
        if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE) {
            deleteIcon.setVisibility(View.VISIBLE);
        } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            deleteIcon.setVisibility(View.GONE);
        }
    }
    
    public void setTemplateInfoList(List<IntroOutroTemplate> templateInfoList) {
        this.templateInfoList = templateInfoList;
    }

    private void showBitmap(Bitmap bitmap) {
        // Removes overlays left by an earlier template, since a plain picture has no text
        // elements.
        container.removeAllViews();
        imageView.setImageBitmap(bitmap);
    }

    private void loadInfo(EditProject.InOutroInfo info) {
        // The background file is chosen by orientation: verticalPath when isVertical, otherwise
        // horizontalPath.
        Glide.with(getContext())
                .load(info.isVertical ? info.verticalPath : info.horizontalPath)
                .into(imageView);
        // Posted so the build runs after the current message, when layout may have given the view
        // a size; the parameter info is compared with the field so a stale post does nothing.
        post(new Runnable() {
            @Override
            public void run() {
                if (info == IntroOutroPanelView.this.info) {
                    container.removeAllViews();
                    addEditTexts(info.templateName, info.primaryElements, info.secondaryElements, info.isVertical);
                    // Runs after the overlays are built, pushing this template's closed flags onto
                    // matching elements of the other templates.
                    copyEditStates(info);
                }
            }
        });
    }

    /**
     * Builds one closable EditText panel per open element of the list that useAlternate selects,
     * and keeps the other list as the target for mirrored edits; loadInfo passes isVertical, so a
     * vertical card draws secondaryElements. Nothing is added when either list is null or the view
     * has no size yet.
     */
    private void addEditTexts(String template, List<TemplateElement> elements, List<TemplateElement> alternateElements, boolean useAlternate) {
        if (elements == null || alternateElements == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        List<TemplateElement> _elements = useAlternate ? alternateElements : elements;
        List<TemplateElement> _alternateElements = useAlternate ? elements : alternateElements;

        for (TemplateElement element : _elements) {
            if (element.closed) {
                continue;
            }

            View view = LayoutInflater.from(getContext()).inflate(R.layout.durec_video_closable_edit_text_panel, container, false);

            EditText editText = view.findViewById(R.id.closable_edittext);
            RelativeLayout.LayoutParams editTextLayoutParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();

            // Bounds are fractions of the view size, and the EditText sits inside its panel with
            // margins, so the panel is widened by both margins and shifted back so the text box
            // lands on the bounds. Example: view width 1000, left 0.1, width 0.5, margins 8 and 8
            // give a panel 516 px wide placed at x 92.
            int width = Math.round(element.bounds.width * getWidth())
                    + editTextLayoutParams.getMarginStart() + editTextLayoutParams.getMarginEnd();
            int left = Math.round(element.bounds.left * getWidth()) - editTextLayoutParams.getMarginStart();
            int top = Math.round(element.bounds.top * getHeight()) - editTextLayoutParams.topMargin;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(left, top, 0, 0);
            view.setLayoutParams(layoutParams);

            // scaleTextSize shrinks the template's size to this preview, and the result is applied
            // in dp.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleTextSize(element.style.size, useAlternate));
            editText.setGravity(toGravity(element.style.alignment));
            try {
                editText.setTextColor(Color.parseColor(element.style.color));
                editText.setHintTextColor(Color.parseColor(element.style.color));
            } catch (Exception e) {
                // Bad, change to default
                editText.setTextColor(Color.WHITE);
                editText.setHintTextColor(Color.WHITE);
            }
            // The template's spacing can only raise the EditText's existing line-spacing
            // multiplier, never lower it.
            editText.setLineSpacing(editText.getLineSpacingExtra(),
                    Math.max(editText.getLineSpacingMultiplier(), element.style.lineSpacing));
            // The element id is stored as the tag so setPlayState can look up the placeholder hint
            // later without the element.
            editText.setTag(element.id);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes the text to this element, to its twin in the other orientation list
                    // (first id match only), and to same-id elements of the other templates, so
                    // switching orientation or template keeps what was typed.
                    element.text = s.toString();
                    for (TemplateElement templateElement : _alternateElements) {
                        if (TextUtils.equals(templateElement.id, element.id)) {
                            templateElement.text = s.toString();
                            break;
                        }
                    }
                    syncText(template, element.id, s.toString());
                }
            });

            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // Forces the soft keyboard open whenever an overlay gains focus.
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                        if (listener != null) {
                            listener.onItemFocused(element.index);
                        }
                    }
                }
            });
            Typeface typeface = loadTypeface(element.font);
            if (typeface != null) {
                editText.setTypeface(typeface);
            }

            ImageButton closeButton = view.findViewById(R.id.closable_close_button);
            closeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing removes the panel, marks the element closed in both orientation
                    // lists and in the other templates, then reports its index; closed elements
                    // are skipped by every later rebuild and by renderBitmap.
                    container.removeView(view);
                    element.closed = true;
                    for (TemplateElement templateElement : _alternateElements) {
                        if (TextUtils.equals(templateElement.id, element.id)) {
                            templateElement.closed = true;
                            break;
                        }
                    }
                    setItemClosed(template, element.id);
                    if (listener != null) {
                        listener.onItemRemoved(element.index);
                    }
                }
            });

            if (displayMode == IntroOutroTemplateContainer.DisplayMode.EDITABLE) {
                // An empty element shows a placeholder hint when editable; getPlaceholderText
                // returns null for ids it does not know.
                if (TextUtils.isEmpty(element.text)) {
                    editText.setHint(getPlaceholderText(element.id));
                } else {
                    editText.setText(element.text);
                }
                editText.setBackgroundResource(R.drawable.durec_intro_outro_edittext_bg_selector);
                editText.setEnabled(true);
                closeButton.setVisibility(View.VISIBLE);
            } else if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
                // In read-only mode the hint is blanked, so an empty element shows nothing.
                if (TextUtils.isEmpty(element.text)) {
                    editText.setHint("");
                } else {
                    editText.setText(element.text);
                }
                editText.setBackgroundColor(Color.TRANSPARENT);
                editText.setEnabled(false);
                closeButton.setVisibility(View.GONE);
            }
            container.addView(view, layoutParams);
        }
    }

    /**
     * Template sizes are scaled by the smaller ratio of this view to a 1920x1080 frame (1080x1920
     * when useAlternate) and never drop below 6. Example: a 960x540 landscape view gives min(0.5,
     * 0.5) = 0.5, so size 40 becomes 20 and size 10 becomes 6 instead of 5.
     */
    private float scaleTextSize(float size, boolean useAlternate) {
        return Math.max(6, size * Math.min(getWidth() / ((useAlternate ? 1080f : 1920f)),
                getHeight() / ((useAlternate ? 1920f : 1080f))));
    }

    /**
     * The template whose name matches is skipped because its lists were updated directly; in each
     * other template only the first matching element in each list gets the text.
     */
    private void syncText(String template, String id, String text) {
        if (templateInfoList == null) {
            return;
        }

        for (IntroOutroTemplate templateInfo : templateInfoList) {
            if (TextUtils.equals(templateInfo.name, template)) {
                continue;
            }

            for (TemplateElement element : templateInfo.primaryElements) {
                if (TextUtils.equals(element.id, id)) {
                    element.text = text;
                    break;
                }
            }

            for (TemplateElement element : templateInfo.secondaryElements) {
                if (TextUtils.equals(element.id, id)) {
                    element.text = text;
                    break;
                }
            }
        }
    }

    /**
     * Unlike setItemClosed, this copies the closed flag both ways, so an element that is open here
     * is reopened in other templates too; each pair of matching ids is compared with a full nested
     * loop.
     */
    private void copyEditStates(EditProject.InOutroInfo info) {
        if (templateInfoList == null) {
            return;
        }

        for (IntroOutroTemplate templateInfo : templateInfoList) {
            if (TextUtils.equals(templateInfo.name, info.templateName)) {
                continue;
            }

            if (info.primaryElements != null && templateInfo.primaryElements != null) {
                for (TemplateElement element : info.primaryElements) {
                    for (TemplateElement templateElement : templateInfo.primaryElements) {
                        if (TextUtils.equals(element.id, templateElement.id)) {
                            templateElement.closed = element.closed;
                        }
                    }
                }
            }

            if (info.secondaryElements != null && templateInfo.secondaryElements != null) {
                for (TemplateElement element : info.secondaryElements) {
                    for (TemplateElement templateElement : templateInfo.secondaryElements) {
                        if (TextUtils.equals(element.id, templateElement.id)) {
                            templateElement.closed = element.closed;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the first element with this id in each list of every other template as closed.
     */
    private void setItemClosed(String template, String id) {
        if (templateInfoList == null) {
            return;
        }

        for (IntroOutroTemplate templateInfo : templateInfoList) {
            if (TextUtils.equals(templateInfo.name, template)) {
                continue;
            }

            for (TemplateElement element : templateInfo.primaryElements) {
                if (TextUtils.equals(element.id, id)) {
                    element.closed = true;
                    break;
                }
            }

            for (TemplateElement element : templateInfo.secondaryElements) {
                if (TextUtils.equals(element.id, id)) {
                    element.closed = true;
                    break;
                }
            }
        }
    }

    /**
     * Does nothing in read-only mode. While playing, it hides the delete icon and close buttons
     * and turns overlays into disabled, transparent, hint-free text; when stopped, it restores the
     * editing look. Only container children whose id is R.id.frame_layout are visited, and they
     * are treated as RelativeLayout.
     */
    public void setPlayState(boolean isPlay) {
        if (displayMode == IntroOutroTemplateContainer.DisplayMode.READ_ONLY) {
            return;
        }

        int visibility = isPlay ? GONE : VISIBLE;
        deleteIcon.setVisibility(visibility);

        int count = container.getChildCount();
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            View view = container.getChildAt(i);
            if (view.getId() != R.id.frame_layout) {
                continue;
            }

            RelativeLayout frameLayout = (RelativeLayout) view;
            int childCount = frameLayout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                View child = frameLayout.getChildAt(j);

                if (!isPlay) {
                    if (child.getId() == R.id.closable_edittext) {
                        EditText editText = (EditText) child;
                        String text = editText.getEditableText().toString();

                        // An empty field shows the placeholder only when it is not focused, so the
                        // hint does not sit behind the cursor while the user types.
                        if (TextUtils.isEmpty(text)) {
                            if (!editText.isFocused()) {
                                editText.setHint(getPlaceholderText(String.valueOf(editText.getTag())));
                            } else {
                                editText.setHint("");
                            }
                        }
                        editText.setBackgroundResource(R.drawable.durec_intro_outro_edittext_bg_selector);
                        editText.setEnabled(true);
                    } else if (child.getId() == R.id.closable_close_button) {
                        child.setVisibility(VISIBLE);
                    }
                } else {
                    if (child.getId() == R.id.closable_edittext) {
                        EditText editText = (EditText) child;
                        editText.setHint("");
                        editText.setBackgroundColor(Color.TRANSPARENT);
                        editText.setEnabled(false);
                    } else if (child.getId() == R.id.closable_close_button) {
                        child.setVisibility(GONE);
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v == deleteIcon) {
            // The panel hides itself before the listener is told, so the listener sees it already
            // gone.
            setVisibility(GONE);
            if (listener != null) {
                listener.onDeleteClicked(this);
            }
        }
    }

    /**
     * Looks up the font file path cached under the element's font tag. If the file exists but
     * Typeface.createFromFile throws, the cache entry and the file are both removed so the broken
     * font is not tried again. Null means the caller keeps its default typeface.
     */
    private Typeface loadTypeface(String tag) {
        String path = FontFileManager.getInstance().getCache().get(tag);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    return Typeface.createFromFile(path);
                } catch (Exception e) {
                    FontFileManager.getInstance().getCache().remove(tag);
                    new File(path).delete();
                }
            }
        }
        return null;
    }

    /**
     * Hint text for the given element id, or null for an unknown id.
     */
    private String getPlaceholderText(String key) {
        if ("title".equals(key)) {
            return getResources().getString(appstacks.message.R.string.Widget_AppCompat_ActionBar_TabText);
        } else if ("description".equals(key)) {
            return getResources().getString(appstacks.message.R.string.ThemeOverlay_AppCompat_Dialog_Alert);
        } else if ("moreintro".equals(key)) {
            return getResources().getString(appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox_Dense);
        } else if ("thanks".equals(key)) {
            return getResources().getString(appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox);
        } else if ("contact".equals(key)) {
            return getResources().getString(appstacks.message.R.string.ThemeOverlay_AppCompat_Dialog);
        }
        return null;
    }


    public void setOnTemplateViewListener(TemplateViewListener listener) {
        this.listener = listener;
    }

    /**
     * A card without a template returns its picture bitmap itself, whatever size was asked for.
     * Otherwise the background is decoded with width*height passed to BitmapUtils, stretched to
     * width by height, and each open element is drawn at its fractional bounds. Null is returned
     * when decoding fails.
     */
    public Bitmap renderBitmap(int width, int height) {
        EditProject.InOutroInfo info = this.info;
        if (TextUtils.isEmpty(info.templateName)) {
            return info.pictureBitmap;
        }

        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(info.isVertical ? info.verticalPath : info.horizontalPath, width*height);
        if (bitmap == null) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawBitmap(bitmap, null, rect, null);

        boolean useAlternate = info.isVertical;
        // Chooses the same list as addEditTexts, so the rendered frame matches the on-screen
        // overlays.
        List<TemplateElement> elements = info.isVertical ? info.secondaryElements : info.primaryElements;
        for (TemplateElement element : elements) {
            if (element.closed) {
                continue;
            }
            TextPaint textPaint = new TextPaint();
            // Text size still comes from this view's on-screen size through scaleTextSize and is
            // converted from dp to px, not scaled to the requested width and height.
            textPaint.setTextSize(DeviceRomUtils.dpToPx(getContext(), scaleTextSize(element.style.size, info.isVertical)));
            try {
                textPaint.setColor(Color.parseColor(element.style.color));
            } catch (Exception e) {
                textPaint.setColor(Color.WHITE);
            }
            Typeface typeface = loadTypeface(element.font);
            if (typeface != null) {
                textPaint.setTypeface(typeface);
            }

            TemplateElement.Bounds bounds = element.bounds;
            Alignment alignment;
            // Alignment codes 0 and 2 map to start and opposite; 1 and any unknown value center
            // the text, the same as toGravity.
            switch (element.style.alignment) {
                case 0: //left
                    alignment = Alignment.ALIGN_NORMAL;
                    break;
                case 2: //right
                    alignment = Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                case 1: //center
                    alignment = Alignment.ALIGN_CENTER;
                    break;
            }
            // The line-spacing multiplier is at least 1, and the layout wraps at the element's
            // bounds width scaled to the output bitmap.
            StaticLayout layout = new StaticLayout(element.text, textPaint, (int) (bounds.width * width),
                    alignment, Math.max(1f, element.style.lineSpacing), 0f, false);

            // save and restore keep each element's translation from adding to the next one's.
            canvas.save();
            canvas.translate((int)(bounds.left * width), (int)(bounds.top * height));

            layout.draw(canvas);
            canvas.restore();
        }
        return output;
    }

    /**
     * Maps the template's alignment code to EditText gravity: 0 to START, 2 to END, 1 and any
     * other value to CENTER.
     */
    private int toGravity(int alignment) {
        int gravity;
        switch (alignment) {
            case 0: //left
                gravity = Gravity.START;
                break;
            case 2: //right
                gravity = Gravity.END;
                break;
            default:
            case 1: //center
                gravity = Gravity.CENTER;
                break;
        }
        return gravity;
    }
}
