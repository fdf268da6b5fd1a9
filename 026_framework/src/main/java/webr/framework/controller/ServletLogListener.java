/*
 * Puts the servlet's config into the log4j MDC for the span of initialisation and of each request,
 * and removes it at the end. MultiplexingRollingFileAppender reads it to pick a per-domain log
 * file for events logged in between.
 */
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.servlet.MainServlet;

import org.apache.log4j.MDC;

public class ServletLogListener implements ServletListener {
  @Override
  public void beforeServletInit(MainServlet servlet) {
    MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.getServletConfig());
  }

  @Override
  public void afterServletInit() {
    // The MDC is per thread, so the remove only clears a value put on the same thread.
    MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY);
  }

  @Override
  public void startRequestProcessing(HttpServletRequest req, HttpServletResponse responce, MainServlet servlet) {
    MDC.put(WebLocalScope.MDC_SERVLET_CONTEXT_KEY, servlet.getServletConfig());
  }

  @Override
  public void finishRequestProcessing() {
    MDC.remove(WebLocalScope.MDC_SERVLET_CONTEXT_KEY);
  }
}
