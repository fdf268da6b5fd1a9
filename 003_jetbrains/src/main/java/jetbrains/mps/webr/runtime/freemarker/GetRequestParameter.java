/*
 * Template function getRequestParameter returns the current request's value for the parameter
 * named by its first argument; when there is no argument, no request or no such parameter, it
 * returns an empty string.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

public class GetRequestParameter implements FreemarkerMethod  {
  public String getMethodName() {
    return "getRequestParameter";
  }

  public Object exec(List list) throws TemplateModelException {
    if (list.size() <= 0) {
      return "";
    }
    HttpServletRequest r = BaseApplication.getRequest();
    if (r == null) {
      return "";
    }
    // For a repeated parameter, getParameter returns only the first value.
    String res = r.getParameter((String) list.get(0));
    return res == null ? "" : res;
  }
}
