/*
 * Renders a page heading telling the user that something was removed, with a localized "try again"
 * link back to a return address. When an action drives the page, initTemplateParameters copies the
 * action's returnAddress parameter into the template parameters. renderTemplate then reads it back
 * from the current template component when it writes the link's href, after linkAddress has
 * screened the address's scheme. All output goes through the shared builder context, and the link
 * markup is passed as a block argument to the localized heading message.
 */
package jetbrains.mps.webr.runtime.error;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RemovedOnRender_RootHtmlTemplateComponent extends TemplateComponent {

  public RemovedOnRender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RemovedOnRender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RemovedOnRender_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RemovedOnRender_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component uses "RemovedOnRender", the same name its controller
   * passes.
   */
  public RemovedOnRender_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RemovedOnRender", templateParameters);
  }

  public RemovedOnRender_RootHtmlTemplateComponent() {
    super(null, null, "RemovedOnRender");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1>");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemovedOnRender.Something_we_were_going_to_show_you_on_this_page_was_removed_Please_{try_again}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext blockBuilderContext) {
        blockBuilderContext.append("<a");
        blockBuilderContext.append(" cn=\"");
        // The cn attribute and the id both come from the "return" reference of the template
        // component that is current while the block runs.
        blockBuilderContext.append(blockBuilderContext.getCurrentTemplateComponent().getRefPath("return"));
        blockBuilderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(blockBuilderContext);
        blockBuilderContext.append(" id=\"");
        blockBuilderContext.append(HtmlStringUtil.html(blockBuilderContext.checkId("id", blockBuilderContext.getCurrentTemplateComponent().getFullLabeledInputName("return"))));
        blockBuilderContext.append("\"");
        blockBuilderContext.append(" href=\"");
        // The href is HTML-escaped only after linkAddress has screened it.
        blockBuilderContext.append(HtmlStringUtil.html(linkAddress((String)blockBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnAddress"))));
        blockBuilderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemovedOnRender.try_again", blockBuilderContext, new Object[0]);
        blockBuilderContext.append("</a>");
      }
    }});
    builderContext.append("</h1>");
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Parameters are rebuilt from the request only when an action renders the page: returnAddress
    // is read from the action parameters and run through the type converter as a String. Otherwise
    // the inherited parameters are used.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("returnAddress", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("returnAddress")), String.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Returns the address unchanged when it has no scheme or an http/https one, and an empty string
   * for any other scheme; null stays null.
   */
  private static String linkAddress(String address) {
    if (address == null) {
      return null;
    }
    // Control characters and spaces are removed only for the scheme check, so " java script:x" is
    // judged as "javascript" and yields "".
    String compact = address.replaceAll("[\\x00-\\x20]", "");
    int colon = compact.indexOf(':');
    if (colon < 0) {
      return address;
    }
    String beforeColon = compact.substring(0, colon);
    // A slash, ? or # before the first colon means the colon is not a scheme delimiter. For
    // example, "/a?b=c:d" has "/a?b=c" before its colon and is returned as it is.
    if (beforeColon.indexOf('/') >= 0 || beforeColon.indexOf('?') >= 0 || beforeColon.indexOf('#') >= 0) {
      return address;
    }
    if ("http".equalsIgnoreCase(beforeColon) || "https".equalsIgnoreCase(beforeColon)) {
      return address;
    }
    return "";
  }
}
