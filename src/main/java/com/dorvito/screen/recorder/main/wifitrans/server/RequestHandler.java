package com.dorvito.screen.recorder.main.wifitrans.server;

import java.util.Map;

/**
 * Handles one request, where file is the request path. Implementations may return null.
 */
public interface RequestHandler {
  org.b.a.a.c.c_2 serve(
      Map<String, String> params, Map<String, String> headers, org.b.a.a.c_2 session,
      String file);
}
