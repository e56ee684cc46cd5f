/*
 * View model holding three LiveData values, a view state, a user name and a tag list, each created
 * lazily with a default of a new state, "" and an empty list. Screens subscribe through the
 * observe methods, which create the holder on first use. The setters create a holder without a
 * default when none exists yet and then store the value. The tags can be read back as a raw
 * comma-joined string or as comma-separated language names looked up through TamagoPrefs.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;

import java.util.ArrayList;

public class TamagoViewModel extends ViewModel {

    private MutableLiveData<TamagoViewState> viewState;
    private MutableLiveData<String> userName;
    private MutableLiveData<ArrayList<String>> tags;

    /**
     * The first call creates the holder and stores a fresh TamagoViewState, so observers start
     * with a non-null state.
     */
    public MutableLiveData<TamagoViewState> getViewState() {
        if (viewState == null) {
            viewState = new MutableLiveData<>();
            viewState.setValue(new TamagoViewState());
        }
        return viewState;
    }

    public void observeUserName(LifecycleOwner owner, Observer<String> observer) {
        getUserNameData().observe(owner, observer);
    }

    public void observeTags(LifecycleOwner owner, Observer<ArrayList<String>> observer) {
        getTagsData().observe(owner, observer);
    }

    private MutableLiveData<String> getUserNameData() {
        if (userName == null) {
            userName = new MutableLiveData<>();
            userName.setValue("");
        }
        return userName;
    }

    private MutableLiveData<ArrayList<String>> getTagsData() {
        if (tags == null) {
            tags = new MutableLiveData<>();
            tags.setValue(new ArrayList<String>());
        }
        return tags;
    }

    public String getUserName() {
        return getUserNameData().getValue();
    }

    /**
     * If observeUserName has not run yet, this creates the holder and sets the name directly,
     * skipping the "" default.
     */
    public void setUserName(String name) {
        if (userName == null) {
            userName = new MutableLiveData<>();
        }
        userName.setValue(name);
    }

    /**
     * The tags field is read directly, so it must have been created by observeTags or setTags
     * first. For example, ["en", "ja"] gives "en,ja", and null or empty tags give null rather than
     * "".
     */
    public String getTagsJoined() {
        StringBuilder sb = new StringBuilder();
        if (tags.getValue() != null && tags.getValue().size() > 0) {
            for (int i = 0; i < tags.getValue().size(); i++) {
                if (!TextUtils.isEmpty(sb)) {
                    sb.append(",");
                }
                sb.append(tags.getValue().get(i));
            }
            return sb.toString();
        }
        return null;
    }

    public ArrayList<String> getTags() {
        return tags.getValue();
    }

    /**
     * Each tag is mapped to a display name through TamagoPrefs, and tags without a name are
     * skipped. A comma and a space are added only once the builder holds text, so skipped tags
     * leave no stray separators; for example, two named tags give "A, B".
     */
    public String getTagsText(Context context) {
        StringBuilder sb = new StringBuilder();

        if (tags.getValue() != null && tags.getValue().size() > 0) {
            for (int i = 0; i < tags.getValue().size(); i++) {
                if (!TextUtils.isEmpty(sb)) {
                    sb.append(",");
                    sb.append(" ");
                }
                String name = TamagoPrefs.getInstance(context).getLanguageName(tags.getValue().get(i));
                if (!TextUtils.isEmpty(name)) {
                    sb.append(name);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * The new list replaces the old value, and observers of getTagsData receive it.
     */
    public void setTags(ArrayList<String> tags) {
        if (this.tags == null) {
            this.tags = new MutableLiveData<>();
        }
        this.tags.setValue(tags);
    }
}
