/*
 * Template function getStylesheetUri passes its first argument, a stylesheet name, to
 * UrlUtil.getResourceUri and returns the result; with no arguments, get(0) throws.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import webr.framework.url.UrlUtil;

final class GetStylesheetUriMethod implements FreemarkerMethod {
    public String getMethodName() {
        return "getStylesheetUri";
    }

    public Object exec(List arguments) throws TemplateModelException {
        String stylesheetName = (String) arguments.get(0);
        return UrlUtil.getResourceUri(stylesheetName);
    }
}
