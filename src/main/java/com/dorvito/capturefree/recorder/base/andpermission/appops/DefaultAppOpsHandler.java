package com.dorvito.capturefree.recorder.base.andpermission.appops;

import com.dorvito.capturefree.recorder.base.andpermission.PermissionRequest;

/**
 * App-ops handler below API 26.
 */
public class DefaultAppOpsHandler implements PermissionRequest.AppOpsHandler {
}
