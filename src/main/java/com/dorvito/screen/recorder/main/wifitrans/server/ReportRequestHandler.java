package com.dorvito.screen.recorder.main.wifitrans.server;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.Map;

/**
 * Records the "report" query parameter as an analytics event for paths starting with "/report".
 */
public class ReportRequestHandler implements RequestHandler {
  @Override
  public org.b.a.a.c.c_2 serve(Map<String, String> params,
      Map<String, String> headers, org.b.a.a.c_2 session, String file) {
    if (file.startsWith("/report")) {
      String action = params.get("report");
      if (action != null) {
        Logger.log("ReportActionPlugin", "action:" + action);
        Analytics.logKeyValue("wifi_transfer", action, null);
      }
    }
    // Never produces a response, even for a "/report" path.
    return null;
  }
}
