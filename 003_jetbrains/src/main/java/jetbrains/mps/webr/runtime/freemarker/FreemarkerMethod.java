/*
 * A FreeMarker template function that also gives the key it is registered under in a root map.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.template.TemplateMethodModel;

interface FreemarkerMethod extends TemplateMethodModel {
    String getMethodName();
}
