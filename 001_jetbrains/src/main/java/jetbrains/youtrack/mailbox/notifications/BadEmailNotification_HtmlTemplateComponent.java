/*
 * Builds the HTML body of a notice that no user account could be matched or made for an email's
 * sender: a FailureHeader child for userFullName, a paragraph naming the sender address, and a
 * FailureFooter child. Values come from the chained append$ setters. renderTemplate and
 * doBuildComponentTree share buildChildren, so both passes visit the same two children in the same
 * order, and only rendering writes the paragraph.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Tells that no user could be found or created for the sender of an email.
 */
public class BadEmailNotification_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The sender address is shown HTML-escaped inside the paragraph.
   */
  private String fromEmail;
  private String userFullName;

  /**
   * Used when a parent creates this as a child; the other two constructors make a root named
   * BadEmailNotification.
   */
  public BadEmailNotification_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadEmailNotification_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "BadEmailNotification", templateParameters);
  }

  public BadEmailNotification_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "BadEmailNotification");
  }

  /**
   * Setters store the value and return this for chaining.
   */
  public BadEmailNotification_HtmlTemplateComponent append$FromEmail(String value) {
    this.fromEmail = value;
    return this;
  }

  public BadEmailNotification_HtmlTemplateComponent append$UserFullName(String value) {
    this.userFullName = value;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    buildChildren(builderContext, true);
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    buildChildren(builderContext, false);
  }

  /**
   * Renders (or, when render is false, only builds) the parts in output order.
   */
  private void buildChildren(TBuilderContext builderContext, boolean render) {
    // Fields are taken from the context's current component rather than from this.
    BadEmailNotification_HtmlTemplateComponent self = (BadEmailNotification_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent();
    // userFullName reaches the header only as a template parameter.
    child(builderContext, "FailureHeader", params("userFullName", self.userFullName), render);
    // Markup is written only while rendering; the tree pass skips it.
    if (render) {
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      builderContext.append("No YouTrack user could be found or created for the sender ");
      builderContext.append(HtmlStringUtil.html(self.fromEmail));
      builderContext.append(".");
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // The footer needs no input and gets an empty map.
    child(builderContext, "FailureFooter", params(), render);
  }

  /**
   * A child left from the previous pass is reused with the new parameters; otherwise one is made.
   */
  private static void child(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters, boolean render) {
    // A null current component means this is a root build: no old child is looked up, the child is
    // made without a parent and it is not attached.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent child = (currentTemplateComponent != null ?
      builderContext.getOldChildTemplateComponent(templateName) :
      null
    );
    // On a later pass the existing child object is kept and only its parameters are swapped.
    if (child != null) {
      child.setTemplateParameters(templateParameters);
    } else if ("Hello".equals(templateName)) {
      child = (currentTemplateComponent != null ? new Hello_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new Hello_HtmlTemplateComponent(templateParameters));
    } else if ("FailureHeader".equals(templateName)) {
      child = (currentTemplateComponent != null ? new FailureHeader_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new FailureHeader_HtmlTemplateComponent(templateParameters));
    } else if ("FailureFooter".equals(templateName)) {
      child = (currentTemplateComponent != null ? new FailureFooter_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new FailureFooter_HtmlTemplateComponent(templateParameters));
    } else if ("Footer".equals(templateName)) {
      child = (currentTemplateComponent != null ? new Footer_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new Footer_HtmlTemplateComponent(templateParameters));
    } else if ("NewAccountInformation".equals(templateName)) {
      child = (currentTemplateComponent != null ? new NewAccountInformation_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new NewAccountInformation_HtmlTemplateComponent(templateParameters));
    } else if ("NotificationInformation".equals(templateName)) {
      child = (currentTemplateComponent != null ? new NotificationInformation_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new NotificationInformation_HtmlTemplateComponent(templateParameters));
    } else {
      child = (currentTemplateComponent != null ? new QuotedMessageText_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters) : new QuotedMessageText_HtmlTemplateComponent(templateParameters));
    }
    child.setRefName(templateName);
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(child.getTemplateName(), child);
    }
    // The flag picks full output or a bare subtree build for the child, matching the pass that
    // called buildChildren.
    if (render) {
      buildTemplateComponent(child, builderContext);
    } else {
      buildComponentTree(child, builderContext);
    }
  }

  /**
   * Keys and values alternate and must come in pairs of String key and value. An odd count throws
   * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
   */
  private static Map<String, Object> params(Object... keysAndValues) {
    Map<String, Object> templateParameters = new StringHashMap<Object>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      templateParameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return templateParameters;
  }
}
