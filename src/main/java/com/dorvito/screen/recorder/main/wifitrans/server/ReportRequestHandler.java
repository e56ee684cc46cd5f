/*
 * Logs and reports to Analytics, under "wifi_transfer", the "report" query parameter of any
 * request whose path starts with "/report"; it never builds a response.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;

public class ReportRequestHandler implements RequestHandler {
  @Override
  public Response serve(Map<String, String> headers,
      Map<String, String> params, IHTTPSession session, String file) {
    if (file.startsWith("/report")) {
      String action = params.get("report");
      if (action != null) {
        Logger.log("ReportActionPlugin", "action:" + action);
        Analytics.logKeyValue("wifi_transfer", action, null);
      }
    }
    // Null is returned on every path, matching or not.
    return null;
  }
}
