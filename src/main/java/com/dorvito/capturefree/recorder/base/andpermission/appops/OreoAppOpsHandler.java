package com.dorvito.capturefree.recorder.base.andpermission.appops;

import com.dorvito.capturefree.recorder.base.andpermission.PermissionRequest;

/**
 * App-ops handler from API 26 on.
 */
public class OreoAppOpsHandler implements PermissionRequest.AppOpsHandler {
}
