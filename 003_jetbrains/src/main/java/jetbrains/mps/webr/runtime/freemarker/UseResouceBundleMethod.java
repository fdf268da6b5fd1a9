/*
 * Template function useResourceBundle ignores its arguments and returns whatever
 * LinkUtil.useResourceBundle returns.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateModelException;

import java.util.List;

import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;

public class UseResouceBundleMethod implements FreemarkerMethod {
    public String getMethodName() {
        return "useResourceBundle";
    }

    public Object exec(List arguments) throws TemplateModelException {
        return LinkUtil.useResourceBundle();
    }
}
