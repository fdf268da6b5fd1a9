/*
 * Template function importCss makes the same UrlUtil.getClasspathResourceUri call as
 * getClasspathUri and returns the resulting URI; with no arguments, get(0) throws.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import webr.framework.url.UrlUtil;

public class ImportCssMethod implements FreemarkerMethod {
    public String getMethodName() {
        return "importCss";
    }

    public Object exec(List arguments) throws TemplateModelException {
        String path = (String) arguments.get(0);
        return UrlUtil.getClasspathResourceUri(path);
    }
}
