/*
 * Builds one permission request through chained setters and runs it with start. start either
 * reports at once, when nothing is missing, or passes itself to PermissionActivity; the activity
 * calls onResult later. In permission mode the result goes to granted or denied; in setting mode
 * only comeback runs.
 */
package com.dorvito.capturefree.recorder.base.andpermission.request;

import com.dorvito.capturefree.recorder.base.andpermission.Action;
import com.dorvito.capturefree.recorder.base.andpermission.PermissionActivity;
import com.dorvito.capturefree.recorder.base.andpermission.RequestBuilder;
import com.dorvito.capturefree.recorder.base.andpermission.source.PermissionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One runtime request: asks for the permissions not yet granted, then reports the granted list or
 * the denied ones. In setting mode it opens the app's system settings page and reports the return.
 */
public class RequestHandler {

    private final PermissionSource source;
    /**
     * Starts empty, so a request with no permissions reports granted with an empty list.
     */
    private String[] permissions = new String[0];
    private Action<List<String>> granted;
    private Action<List<String>> denied;
    private RequestBuilder.Listener comeback;
    private boolean setting;

    public RequestHandler(PermissionSource source) {
        this.source = source;
    }

    public RequestHandler permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public RequestHandler onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    public RequestHandler onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    /**
     * Switches this request to the app's settings page; onComeback runs when the user returns.
     */
    public RequestHandler setting() {
        this.setting = true;
        return this;
    }

    public RequestHandler onComeback(RequestBuilder.Listener comeback) {
        this.comeback = comeback;
        return this;
    }

    public void start() {
        if (setting) {
            PermissionActivity.openSetting(source.getContext(), this);
        } else if (getDeniedPermissions().isEmpty()) {
            dispatchResult();
        } else {
            // Sends the whole list, including permissions that are already granted.
            PermissionActivity.requestPermissions(source.getContext(), permissions, this);
        }
    }

    /**
     * Called by PermissionActivity when the system dialog or the settings page is done.
     */
    public void onResult() {
        // In setting mode the granted and denied callbacks are never called, whatever the user
        // changed.
        if (setting) {
            if (comeback != null) {
                comeback.onAction();
            }
        } else {
            dispatchResult();
        }
    }

    private void dispatchResult() {
        // Checks the state again instead of using the dialog's results: with CAMERA granted and
        // RECORD_AUDIO refused, denied receives [RECORD_AUDIO].
        List<String> deniedList = getDeniedPermissions();
        if (deniedList.isEmpty()) {
            if (granted != null) {
                // Passes every requested permission, not only the ones granted in this round; a
                // null callback means nothing happens.
                granted.accept(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.accept(deniedList);
        }
    }

    private List<String> getDeniedPermissions() {
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if (!source.isGranted(permission)) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }
}
