/*
 * Declares the one method each server handler implements to turn a request's headers, parameters,
 * session and path into a response.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;

public interface RequestHandler {
  Response serve(
      Map<String, String> headers, Map<String, String> params, IHTTPSession session,
      String file);
}
