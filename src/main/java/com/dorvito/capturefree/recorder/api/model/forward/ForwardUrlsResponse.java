/*
 * Reply carrying a list of URL strings; the list is null when it was not set.
 */
package com.dorvito.capturefree.recorder.api.model.forward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import java.util.ArrayList;

public class ForwardUrlsResponse extends ApiResponse {

    public ArrayList<String> urls;

}
