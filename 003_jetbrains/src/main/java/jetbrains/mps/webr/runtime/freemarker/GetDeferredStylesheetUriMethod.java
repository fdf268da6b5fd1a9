/*
 * Template function getDeferredStylesheetUri passes its first argument, a stylesheet name, to
 * UrlUtil.getDeferredResourceUri and returns the result; with no arguments, get(0) throws.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import webr.framework.url.UrlUtil;

final class GetDeferredStylesheetUriMethod implements FreemarkerMethod {
    public String getMethodName() {
        return "getDeferredStylesheetUri";
    }

    public Object exec(List arguments) throws TemplateModelException {
        String stylesheetName = (String) arguments.get(0);
        return UrlUtil.getDeferredResourceUri(stylesheetName);
    }
}
