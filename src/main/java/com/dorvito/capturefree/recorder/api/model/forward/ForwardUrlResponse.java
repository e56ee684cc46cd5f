/*
 * Reply carrying one forward URL string beside the base code and message.
 */
package com.dorvito.capturefree.recorder.api.model.forward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class ForwardUrlResponse extends ApiResponse {

  public String url;

}
