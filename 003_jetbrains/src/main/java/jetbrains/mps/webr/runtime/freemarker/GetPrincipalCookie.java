/*
 * Template function getPrincipalCookie returns the value of the request cookie named
 * jetbrains.charisma.main.security.PRINCIPAL. It returns an empty string when the request has no
 * cookies or none with that name, so a template never receives null.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import javax.servlet.http.Cookie;

import webr.framework.controller.BaseApplication;

public class GetPrincipalCookie implements FreemarkerMethod  {
  public String getMethodName() {
    return "getPrincipalCookie";
  }

  public Object exec(List list) throws TemplateModelException {
    Cookie[] cookies = BaseApplication.getRequest().getCookies();
    // the servlet API returns null when the request carries no cookies
    if (cookies == null) {
      return "";
    }
    for (Cookie cookie : cookies) {
      if ("jetbrains.charisma.main.security.PRINCIPAL".equals(cookie.getName())) {
        // If the cookie name appears more than once, the first match in the array is returned.
        return cookie.getValue();
      } 
    }
    return "";
  }
}
