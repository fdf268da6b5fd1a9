/*
 * Implements every ServletListener method as a no-op, so a listener can extend it and override
 * only the callbacks it needs.
 */
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.servlet.MainServlet;

public class ServletListenerAdapter implements ServletListener {
  @Override
  public void beforeServletInit(MainServlet servlet) {}
  @Override
  public void afterServletInit() {}
  @Override
  public void startRequestProcessing(HttpServletRequest req, HttpServletResponse responce, MainServlet servlet) {}
  @Override
  public void finishRequestProcessing() {}
  }
