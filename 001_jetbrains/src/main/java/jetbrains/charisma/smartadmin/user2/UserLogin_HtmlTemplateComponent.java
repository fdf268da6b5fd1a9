/*
 * Renders one user's login as HTML. It first builds a UserOnline child component for the same
 * user. It then writes either an edit link, when the user entity allows the UPDATE operation, or a
 * plain span, and adds a "banned" marker after either form. The user comes from the "user"
 * template parameter, which is read again at each use. doBuildComponentTree sets up the same child
 * without writing markup. Both it and renderTemplate reuse the child already known under the name
 * "UserOnline", giving it new parameters instead of creating a new one.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserOnline_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserLogin_HtmlTemplateComponent extends TemplateComponent {

  public UserLogin_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserLogin_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserLogin_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserLogin_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name the component uses the template name "UserLogin"; with no controller and no
   * parent it stands as a root component.
   */
  public UserLogin_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserLogin", templateParameters);
  }

  public UserLogin_HtmlTemplateComponent() {
    super(null, null, "UserLogin");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // A fresh map holding only the user is built on every render, so the child sees no other
      // parameters of this component.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserOnline";
        // A child from the previous build is reused with updated parameters; a new one is created
        // only when none exists under "UserOnline".
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the child is created standalone and receives its parameters
        // after construction.
        childTemplateComponent = new UserOnline_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("UserOnline");
      {
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        if (currentComponent != null) {
          // Registering the child under its template name is what lets
          // getOldChildTemplateComponent find it on the next build.
          currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      // The child is built and rendered before any login markup, so its output comes first.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The UPDATE check is made against the user entity itself and chooses between the editable
    // link and the read-only span.
    if (((UserImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // cn carries the ref path of "editUser", and p0 carries the user converted to a string by
      // the typeConvertManager bean, HTML-escaped.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUser"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id comes from checkId with the labeled input name of "editUser" and the user entity.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUser"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // An unset login reads as "<no user>"; every login output is HTML-escaped, both here and in
      // the link text.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>")));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The link targets the EditUser template, with the user's login passed as the "login" query
      // parameter.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>")));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // A banned user's span gets the red-color class; otherwise the class attribute is written
      // empty.
      if (((UserImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isBanned((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
        builderContext.append("red-color");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>")));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    // This check runs after both branches, so a banned user shown as a link also gets the "banned"
    // marker.
    if (((UserImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).isBanned((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"smallRed\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("banned");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      // Mirrors the child setup of renderTemplate without writing output; it sets no ref name, and
      // a standalone child gets its parameters through the constructor.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserOnline";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserOnline_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UserOnline_HtmlTemplateComponent(childTemplateParameters);
      }
      // Only the component tree of the child is built here; no markup is appended.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

}
