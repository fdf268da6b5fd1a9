/*
 * Renders a user's display name, preceded by a nested UserOnline component that receives the same
 * user entity. renderTemplate and doBuildComponentTree both create or reuse the UserOnline child
 * under the name "UserOnline" and register it with the current parent component. renderTemplate
 * then builds the child first. It writes the name as a link to the user's page when the user's
 * profile is readable, and as a plain span otherwise. getTemplateComponent creates this component
 * or reuses an existing one under a parent.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action controller, parent and parameters they pass
   * on. Those without a template name use "UserInfo".
   */
  public UserInfo_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UserInfo_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public UserInfo_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "UserInfo", templateParameters);
  }

  public UserInfo_HtmlTemplateComponent() {
    super(null, null, "UserInfo");
  }

  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // A fresh map carries just the "user" entity to the child, taken from the current component's
    // parameters.
    Map<String, Object> nestedTemplateParameters = new StringHashMap<String, Object>();
    nestedTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent nestedTemplateComponent = null;
    {
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String nestedTemplateName = "UserOnline";
        // A child kept from an earlier build under the same name is reused and given the new map,
        // while a new child gets the map through its constructor. With no parent on the context, a
        // standalone child is made and given the map afterwards.
        nestedTemplateComponent = builderContext.getOldChildTemplateComponent(nestedTemplateName);
        if (nestedTemplateComponent == null) {
          nestedTemplateComponent = new UserOnline_HtmlTemplateComponent(parentTemplateComponent, nestedTemplateName, nestedTemplateParameters);
        } else {
          nestedTemplateComponent.setTemplateParameters(nestedTemplateParameters);
        }
      } else {
        nestedTemplateComponent = new UserOnline_HtmlTemplateComponent();
        nestedTemplateComponent.setTemplateParameters(nestedTemplateParameters);
      }
    }
    // The ref name is "UserOnline" whichever branch produced the child.
    nestedTemplateComponent.setRefName("UserOnline");
    {
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String nestedTemplateName2 = nestedTemplateComponent.getTemplateName();
        // Reused and new children alike are registered with the parent under the child's template
        // name. A standalone child is left unregistered.
        parentTemplateComponent.addChildTemplateComponent(nestedTemplateName2, nestedTemplateComponent);
      }
    }
    // The child is built before any of this component's own markup is appended, so its output
    // comes first.
    TemplateComponent.buildTemplateComponent(nestedTemplateComponent, builderContext);

    // Readability is checked with OperationImpl.READ against the entity reached through the user's
    // to-one "profile" association. That same entity both yields the UserProfileImpl and is passed
    // as the target of the check.
    boolean profileAccessible = (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"), "UserProfile"))).isAccessible(OperationImpl.READ, AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "profile"));
    if (profileAccessible) {
      builderContext.appendIndent();
      builderContext.append("<a");
      {
        TypeConvertManager typeConvertManager = (TypeConvertManager)ServiceLocator.getBean("typeConvertManager");
        // The link points to the "User" template with a userLogin query parameter holding the
        // user's login, converted through the typeConvertManager bean.
        String hrefValue = UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", PrimitiveAssociationSemantics.<String>get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "login", String.class, "<no user>"), typeConvertManager));

        builderContext.append(" href=" + "\"");
        {
          // The built URL passes through HtmlStringUtil.html before it is written into the href
          // attribute.
          String encodedHref = HtmlStringUtil.html(hrefValue);
          builderContext.append(encodedHref);
        }
        builderContext.append("\"");
      }
      builderContext.append(" class=" + "\"" + "author" + "\"" + ">");
      {
        // The visible name comes from the user's UserImpl and is HTML-escaped before output. The
        // span branch repeats the same steps.
        String visibleName = ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        String encodedName = HtmlStringUtil.html(visibleName);
        builderContext.append(encodedName);
      }
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // When the profile is not readable, the name is still shown with the author class but
      // without a link.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=" + "\"" + "author" + "\"" + ">");
      {
        String visibleName = ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), "User")).getVisibleName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
        String encodedName = HtmlStringUtil.html(visibleName);
        builderContext.append(encodedName);
      }
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Sets up the child as renderTemplate does but renders nothing. The UserOnline child gets the
    // same one-entry map and is registered with the parent, and then its own component tree is
    // built.
    Map<String, Object> nestedTemplateParameters = new StringHashMap<String, Object>();
    nestedTemplateParameters.put("user", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    {
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String nestedTemplateName = "UserOnline";
        TemplateComponent nestedTemplateComponent = builderContext.getOldChildTemplateComponent(nestedTemplateName);
        if (nestedTemplateComponent != null) {
          nestedTemplateComponent.setTemplateParameters(nestedTemplateParameters);
        } else {
          nestedTemplateComponent = new UserOnline_HtmlTemplateComponent(parentTemplateComponent, nestedTemplateName, nestedTemplateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(nestedTemplateComponent.getTemplateName(), nestedTemplateComponent);
        TemplateComponent.buildComponentTree(nestedTemplateComponent, builderContext);
      } else {
        // With no parent, the standalone child gets its parameters through the constructor and is
        // not registered with any parent.
        TemplateComponent nestedTemplateComponent = new UserOnline_HtmlTemplateComponent(nestedTemplateParameters);
        TemplateComponent.buildComponentTree(nestedTemplateComponent, builderContext);
      }
    }
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Under a parent, an old child of the given name is reused if the builder context has one;
   * otherwise a new child is made. With no parent, a standalone UserInfo component is created. In
   * every case the given parameters are set on the returned component.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new UserInfo_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new UserInfo_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);

    return templateComponent;
  }
}
