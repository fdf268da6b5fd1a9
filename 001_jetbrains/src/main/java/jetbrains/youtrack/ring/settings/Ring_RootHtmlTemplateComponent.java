/*
 * Renders an admin settings page for a single sign-on integration as indented HTML and wires one
 * nested settings child component into it. The controller creates this component and calls
 * fillLayoutParameters to set the page title. It then calls doHasAccess, which admits only users
 * with the ADMIN_APP permission. renderTemplate writes fixed explanatory markup, reuses or creates
 * the child named "RingSettings", and builds it in place. If the session holds a login error, it
 * also queues a JavaScript popup that shows the error and clears it. doBuildComponentTree repeats
 * the child wiring without writing any markup.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors differ only in which action controller and parent component they pass; the
 * no-argument and map-only forms use the fixed template name "Ring" and pass neither.
 */
public class Ring_RootHtmlTemplateComponent extends TemplateComponent {
  public Ring_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, templateName, parameters);
  }

  public Ring_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Ring_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> parameters) {
    super(templateActionController, null, templateName, parameters);
  }

  public Ring_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(templateActionController, parentTemplateComponent, templateName, parameters);
  }

  public Ring_RootHtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "Ring", parameters);
  }

  public Ring_RootHtmlTemplateComponent() {
    super(null, null, "Ring");
  }

  /**
   * Sets the layout's "title" entry to the fixed caption, then " | ", then the name from the
   * "centralManager" bean. For an application named X the title is "Ring Integration Settings |
   * X".
   */
  public void fillLayoutParameters(Map<String, Object> parameters, TBuilderContext builderContext) {
    MapSequence.fromMap(parameters).put("title", "Ring Integration Settings" + " | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Loads the persistent User for the current session resident and checks it for ADMIN_APP,
    // passing the resident again as the second argument. When this returns false, the controller
    // returns no page.
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(Map<String, Object> parameters, TBuilderContext builderContext) {
    // Every element follows one pattern: appendIndent, then the markup, then appendNewLine.
    // increaseIndent comes after an opening tag and decreaseIndent before its closing tag, so the
    // indent depth must end where it started.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel ring-settings\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Ring Integration</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"infoNote\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Ring allows you to have single sign-on in JetBrains web-based products.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("If the integration is enabled, users can use their Ring account credentials to access YouTrack.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p>Essentially, Ring integration comprises exporting and linking current user accounts and groups from YouTrack to Ring:</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<li>— each YouTrack users group is linked to a group of the same name in Ring. If no such group found, a new group will be created in Ring;</li>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<li>— for each YouTrack user account, a new Ring account with the same login name and password is registered.</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<strong>To enable the integration,</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("please proceed as follows:");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<ol>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<li>1. Specify your Ring URL;</li>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<li>2. Register YouTrack instance as Ring service;</li>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<li>3. Verify the registered service in Ring. You will be auto-redirected to Ring and you must have administrator permissions to verify the service.</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</ol>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The link target is the configured help base URL plus a fixed page suffix, HTML-escaped
    // because it sits inside an attribute value.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Integration+with+Ring"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("Read more ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Closes the indent level opened for the infoNote block, before its closing tag.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // The child always gets an empty parameter map. When a current component exists, a child kept
    // from an earlier build under this name is reused with the fresh map; otherwise a new child is
    // created with the current component as parent. With no current component, the child is built
    // with no controller, parent or name.
    Map<String, Object> childTemplateParameters11 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent11;
    if (currentTemplateComponent12 != null) {
      String childTemplateName11 = "RingSettings";
      childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName11);
      if (childTemplateComponent11 == null) {
        childTemplateComponent11 = new RingSettings_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName11, childTemplateParameters11);
      } else {
        childTemplateComponent11.setTemplateParameters(childTemplateParameters11);
      }

    } else {
      childTemplateComponent11 = new RingSettings_HtmlTemplateComponent(null, null, null, childTemplateParameters11);
    }
    // The ref name is set on every path, including the detached one, so the child can always be
    // found as "RingSettings".
    childTemplateComponent11.setRefName("RingSettings");

    // Adding 'RingSettings' component to the parent 'Ring' one
    TemplateComponent parentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
    // The child is registered under its template name only when a parent component exists; the
    // detached child stays unregistered.
    if (parentTemplateComponent14 != null) {
      parentTemplateComponent14.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
    }

    // Writes the child's markup inline at the current indent, between the infoNote block and the
    // closing tags of the content and panel divs.
    TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
    // Casts the current component to this class to reach the session's "lastLoginError". The check
    // only reads the field, while getAndClearLoginError below also empties it, so a given error
    // produces one popup.
    if (((Ring_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasLoginErrors()) {
      builderContext.appendIndent();
      builderContext.appendNewLine();

      // The popup call goes into the "__JAVASCRIPT_CONTENT__" block instead of the HTML stream.
      // The message is made into a JavaScript string literal so that quotes or line breaks in it
      // cannot break the script.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      builderContext.append(JsStringUtil.stringLiteral(((Ring_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAndClearLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();

      builderContext.endContentBlock();
    }
    // These two decreases undo the indents opened for jt-panel-content and the outer panel, in
    // reverse order of opening.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the component tree without writing markup. It uses the same reuse-or-create logic for
   * "RingSettings" as renderTemplate, but registers the child inside the non-null branch. The
   * detached fallback uses the child's single-argument constructor and sets no ref name.
   */
  protected void doBuildComponentTree(Map<String, Object> parameters, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters13 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent13;
    if (currentTemplateComponent14 != null) {
      String childTemplateName13 = "RingSettings";
      childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName13);
      if (childTemplateComponent13 != null) {
        childTemplateComponent13.setTemplateParameters(childTemplateParameters13);
      } else {
        childTemplateComponent13 = new RingSettings_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName13, childTemplateParameters13);
      }
      currentTemplateComponent14.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);

    } else {
      childTemplateComponent13 = new RingSettings_HtmlTemplateComponent(childTemplateParameters13);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent13, builderContext);
  }

  /**
   * True only when "lastLoginError" in the session is a non-null, non-empty string; the field is
   * left unchanged.
   */
  public boolean hasLoginErrors() {
    return isNotEmpty((String)BaseApplication.getSessionField("lastLoginError", true));
  }

  /**
   * Returns the stored error, which may be null, after setting the session field to null. A later
   * hasLoginErrors call then returns false until a new error is stored.
   */
  public String getAndClearLoginError() {
    String error = (String)BaseApplication.getSessionField("lastLoginError", true);
    BaseApplication.setSessionField("lastLoginError", null, true);
    return error;
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, the component starts from an empty StringHashMap instead
    // of the inherited parameters; without one, the superclass supplies them.
    TemplateActionController action = (TemplateActionController)this.templateActionController;
    if (action != null) {
      Map<String, Object> parameters = new StringHashMap<Object>();

      return parameters;
    }

    return super.initTemplateParameters();
  }

  /**
   * Null and "" both give false. A string of spaces gives true, because only the length is
   * checked.
   */
  public static boolean isNotEmpty(final String str) {
    return str != null && str.length() > 0;
  }
}
