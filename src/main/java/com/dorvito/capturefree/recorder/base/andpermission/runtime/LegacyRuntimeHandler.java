package com.dorvito.capturefree.recorder.base.andpermission.runtime;

import com.dorvito.capturefree.recorder.base.andpermission.PermissionRequest;

/**
 * Runtime handler below API 23, where permissions are granted at install time.
 */
public class LegacyRuntimeHandler implements PermissionRequest.RuntimeHandler {
}
