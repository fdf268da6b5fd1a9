/*
 * Hooks paired around servlet initialisation and around the handling of each request; the start
 * calls receive the servlet and the request and response.
 */
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.servlet.MainServlet;

public interface ServletListener {
  void beforeServletInit(MainServlet servlet);
  void afterServletInit();

  void startRequestProcessing(HttpServletRequest req, HttpServletResponse resp, MainServlet servlet);
  void finishRequestProcessing();
}
