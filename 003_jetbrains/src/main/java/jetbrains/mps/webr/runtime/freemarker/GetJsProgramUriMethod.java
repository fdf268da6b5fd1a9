/*
 * Template function getJsProgramUri passes its first argument to UrlUtil.getResourceUri, the same
 * call getStylesheetUri makes, and returns the result; with no arguments, get(0) throws.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import webr.framework.url.UrlUtil;

final class GetJsProgramUriMethod implements FreemarkerMethod {
    public String getMethodName() {
        return "getJsProgramUri";
    }

    public Object exec(List arguments) throws TemplateModelException {
        String path = (String) arguments.get(0);
        return UrlUtil.getResourceUri(path);
    }
}
