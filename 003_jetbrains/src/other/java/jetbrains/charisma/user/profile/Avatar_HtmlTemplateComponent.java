/*
 * Renders a user's avatar block as one HTML div. Inside it, two child components, UserGroup and
 * UserOnline, are each given the same "user" entity, and then an avatar image is written whose alt
 * text is the user's full name and whose src comes from the User persistent class. When the
 * "editable" parameter is true, the image is wrapped in an upload link and a second "Change
 * avatar" link follows it. onEnter fills in a false "editable" when none is given, because
 * rendering unboxes that value. doBuildComponentTree sets up the same two children without writing
 * markup, and getTemplateComponent reuses an earlier instance by name when a parent component
 * exists.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.user.UserGroup_HtmlTemplateComponent;
import jetbrains.charisma.user.UserOnline_HtmlTemplateComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the avatar. It needs a "user" entity parameter and takes an optional
 * Boolean "editable" parameter.
 */
public class Avatar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: it has a parent component but no action controller, so it relies on the parent's
   * context.
   */
  public Avatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Avatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form driven by an action controller, with no parent component.
   */
  public Avatar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Avatar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the fixed template name "Avatar" and neither a parent nor a controller;
   * getTemplateComponent's fallback uses the no-argument variant below.
   */
  public Avatar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Avatar", templateParameters);
  }

  public Avatar_HtmlTemplateComponent() {
    super(null, null, "Avatar");
  }

  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Only a missing or null "editable" is replaced; an explicit true or false is kept. Without this
   * default, the Boolean unboxing in renderTemplate would throw a NullPointerException.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
  }

  /**
   * Writes the avatar markup. Children are built inline at the point they appear, so the UserGroup
   * and UserOnline output comes before the image.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from this component's labeled input name for "userAvatar". That same id
    // is used for the div below, so a refresh can target exactly this block.
    String id__ = ParameterUtil.getParameterString("id", new Object[]{((TemplateComponent) (TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("userAvatar")});
    // The refresh id is set before the hidden check, so it is recorded even when tryRenderHidden
    // handles the output and the method returns early.
    this.setRefreshElementId(id__);
    if (tryRenderHidden(rootMap, builderContext, id__)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // cn holds the reference path of "userAvatar". This ties the div back to this component in the
    // tree.
    builderContext.append(" cn=\"");
    builderContext.append(((TemplateComponent) (TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("userAvatar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId receives the labeled name, and its result is HTML-escaped before it goes into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) (TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("userAvatar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"userAvatar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Child markup is indented one level deeper; the matching decreaseIndent comes just before the
    // closing div.
    builderContext.increaseIndent();
    // A fresh map is built on every render and passes only "user". "editable" is not forwarded, so
    // the children never see it.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("user", ((Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserGroup";
      // An earlier child with this name is reused and only its parameters are replaced. A new
      // UserGroup is created only when none exists, so child state survives a re-render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component there is no parent to attach to. The child is created detached,
      // and its parameters are set afterwards.
      childTemplateComponent = new UserGroup_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name is set on both paths, new and reused, so the child's reference path stays
    // stable.
    childTemplateComponent.setRefName("UserGroup");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration under the template name is skipped when there is no current component,
      // matching the detached case above.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the UserGroup output into the same builder context at this position.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
    // Same pattern as for UserGroup, now for the UserOnline child, with its own copy of the "user"
    // parameter.
    childTemplateParameters1.put("user", ((Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "UserOnline";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new UserOnline_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new UserOnline_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("UserOnline");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // The cast unboxes the parameter. A null would throw, which onEnter guards against, and a
    // non-Boolean value would cause a ClassCastException.
    if (((Boolean) (Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("editable"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The link is identified by "uploadFile". Because its href is javascript:void(0), a click
      // does not navigate, and any action has to come from script bound to this element.
      builderContext.append(((TemplateComponent) (TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("uploadFile"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) (TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("uploadFile"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip is a fixed English string, escaped like every other attribute value.
      builderContext.append(HtmlStringUtil.html("Change user avatar"));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" alt=\"");
      // The alt text is the user's "fullName" property, read as a String with a null default and
      // then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((String) ((String) PrimitiveAssociationSemantics.get(((Entity) (Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")), "fullName", String.class, null)))));
      builderContext.append("\"");
      builderContext.append(" class=\"avatar\"");
      builderContext.append(" src=\"");
      // Wraps the user entity in its "User" persistent class and asks that class for the avatar
      // URL of the same entity. The URL is escaped before it is placed in src.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) (Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")), "User")).getAvatarUrl(((Entity) (Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html(((String) ((String) PrimitiveAssociationSemantics.get(((Entity) (Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")), "fullName", String.class, null)))));
      builderContext.append("\"");
      builderContext.append(" class=\"avatar\"");
      builderContext.append(" src=\"");
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) (Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")), "User")).getAvatarUrl(((Entity) (Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
    }
    // The editable flag is checked a second time so that a separate text link follows the image.
    // It has its own "uploadFile2" id, so scripts can tell the two links apart.
    if (((Boolean) (Boolean) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("editable"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(((TemplateComponent) (TemplateComponent) builderContext.getCurrentTemplateComponent()).getRefPath("uploadFile2"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", ((TemplateComponent) (TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("uploadFile2"))));
      builderContext.append("\"");
      builderContext.append(" class=\"block\"");
      builderContext.append(" href=\"javascript:void(0)\">Change avatar</a>");
      builderContext.appendNewLine();
    }
    // Undoes the increaseIndent that followed the opening div, so the closing tag lines up with
    // it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate without writing markup. Unlike rendering, no
   * ref names are set here. When there is a parent, the child is always registered with it,
   * whether reused or new.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("user", ((Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserGroup";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserGroup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The detached case uses the constructor that takes parameters, so the map is supplied at
      // construction rather than set later.
      childTemplateComponent = new UserGroup_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child's own tree build, so any children it has are created too.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
    childTemplateParameters1.put("user", ((Entity) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("user")));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "UserOnline";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new UserOnline_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      // Same detached handling for UserOnline as for UserGroup above.
      childTemplateComponent1 = new UserOnline_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Left empty: this component reads nothing of its own from PopulateParameters.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Factory for callers that nest an Avatar. Under a current component, it reuses an earlier child
   * with the given template name or creates a new one attached to that component. Without a
   * current component, it creates a standalone one named "Avatar". The returned component is not
   * registered as a child here.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = (TemplateComponent) ((TemplateComponent) builderContext.getCurrentTemplateComponent());
    if (((TemplateComponent) currentTemplateComponent) != null) {
      templateComponent = ((TemplateComponent) builderContext.getOldChildTemplateComponent(templateName));
      if (templateComponent == null) {
        templateComponent = new Avatar_HtmlTemplateComponent(((TemplateComponent) currentTemplateComponent), templateName);
      }
    } else {
      templateComponent = new Avatar_HtmlTemplateComponent();
    }
    // Parameters are replaced on every path, reuse included, so a reused instance never keeps a
    // stale "user" or "editable".
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
