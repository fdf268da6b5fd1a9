/*
 * Template function getClasspathUri passes its first argument, as a string, to
 * UrlUtil.getClasspathResourceUri and returns the result; with no arguments, get(0) throws.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import webr.framework.url.UrlUtil;

final class GetClasspathUriMethod implements FreemarkerMethod {
    public String getMethodName() {
        return "getClasspathUri";
    }

    public Object exec(List arguments) throws TemplateModelException {
        String path = (String) arguments.get(0);
        return UrlUtil.getClasspathResourceUri(path);
    }
}
