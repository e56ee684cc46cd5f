/*
 * Reply listing forward URLs, each with an integer status. The no-argument constructor leaves the
 * URL null and the status 0 so the fields can be filled one by one, while the two-argument one
 * builds an entry directly.
 */
package com.dorvito.capturefree.recorder.api.model.forward;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import java.util.ArrayList;

public class ForwardStatusResponse extends ApiResponse {

  public ArrayList<ForwardStatus> statuses;

  public static class ForwardStatus {

    public String forwardUrl;
    public int status;

    public ForwardStatus() {}

    public ForwardStatus(String url, int status) {
      this.forwardUrl = url;
      this.status = status;
    }

    @Override
    public String toString() {
      return "Status{"
          + "forwardUrl='" + forwardUrl + '\''
          + ", status=" + status
          + '}';
    }
  }
}
