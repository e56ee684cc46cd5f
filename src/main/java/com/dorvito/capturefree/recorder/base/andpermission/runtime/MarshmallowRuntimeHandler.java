package com.dorvito.capturefree.recorder.base.andpermission.runtime;

import com.dorvito.capturefree.recorder.base.andpermission.PermissionRequest;

/**
 * Runtime handler from API 23 on, where permissions are asked for at runtime.
 */
public class MarshmallowRuntimeHandler implements PermissionRequest.RuntimeHandler {
}
