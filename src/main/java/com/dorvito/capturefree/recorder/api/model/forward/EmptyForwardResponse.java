/*
 * Reply that adds nothing to the base, for calls where only the code and message matter.
 */
package com.dorvito.capturefree.recorder.api.model.forward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class EmptyForwardResponse extends ApiResponse {
}
