/*
 * Renders a time-tracking work item's author as two HTML table cells, taken from the "author"
 * entity in this component's template parameters. The first cell holds a 22-pixel avatar image
 * whose alt text is the author's visible name. The second cell wraps a nested UserInfo template
 * component, which is handed the same author as "user" and told to hide the online mark.
 * renderTemplate writes the markup and renders the child as it goes. doBuildComponentTree creates
 * or reuses the same child and registers it under this component without writing markup, so both
 * passes end up with a matching child tree.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkItemUserInfo_HtmlTemplateComponent extends TemplateComponent {
  @Nullable
  private Entity author;

  /**
   * Create WorkItemUserInfo_HtmlTemplateComponent element with custom values
   */
  public WorkItemUserInfo_HtmlTemplateComponent(@Nullable TemplateComponent parentTemplateComponent, @NotNull String templateName, @NotNull Map<String, Object> templateParameters) {
    // Template components built with a parent pass no action controller of their own.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Create WorkItemUserInfo_HtmlTemplateComponent element with default values
   */
  public WorkItemUserInfo_HtmlTemplateComponent(@Nullable TemplateComponent parentTemplateComponent, @NotNull String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Create WorkItemUserInfo_HtmlTemplateComponent element with custom values
   */
  public WorkItemUserInfo_HtmlTemplateComponent(@Nullable TemplateActionController templateActionController, @NotNull String templateName, @NotNull Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Create WorkItemUserInfo_HtmlTemplateComponent element with custom values
   */
  public WorkItemUserInfo_HtmlTemplateComponent(@Nullable TemplateActionController templateActionController, @Nullable TemplateComponent parentTemplateComponent, @NotNull String templateName, @NotNull Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Create WorkItemUserInfo_HtmlTemplateComponent element with custom values
   */
  public WorkItemUserInfo_HtmlTemplateComponent(@NotNull Map<String, Object> templateParameters) {
    // Without a parent or controller, the template name falls back to "WorkItemUserInfo".
    super(null, null, "WorkItemUserInfo", templateParameters);
  }

  /**
   * Create WorkItemUserInfo_HtmlTemplateComponent element with default values
   */
  public WorkItemUserInfo_HtmlTemplateComponent() {
    super(null, null, "WorkItemUserInfo");
  }


  /**
   * Every line of output follows the same pattern: indent, text, newline. Nested blocks sit
   * between increaseIndent and decreaseIndent calls, so the child's markup is indented one level
   * deeper inside the div.
   */
  @Override
  protected void renderTemplate(@NotNull Map<String, Object> rootMap, @NotNull TBuilderContext builderContext) {

    builderContext.appendIndent();
    builderContext.append("<td class=\"ttrack-avatar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The author entity is wrapped as a UserImpl to get a 22-pixel avatar URL, matching the
      // width and height written just after it. The URL is HTML-escaped because it goes inside a
      // double-quoted attribute.
      builderContext.append(HtmlStringUtil.html(DnqUtils.<UserImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author")), "User").getAvatarUrl(22, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author")))));
      builderContext.append("\" width=\"22\" height=\"22\" class=\"avatar\" alt=\"");
      // The visible name becomes the alt text and is escaped for the same attribute context.
      builderContext.append(HtmlStringUtil.html(DnqUtils.<UserImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author")), "User").getVisibleName(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author")))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"ttrack-author\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();

        // The child's parameters are rebuilt on every render, so the current author always
        // replaces whatever a reused child held before.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"));
        childTemplateParameters.put("hideOnlineMark", true);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "UserInfo";
          // An existing "UserInfo" child from an earlier build is reused and only gets fresh
          // parameters. A new one is created under this component only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to attach to, so a standalone child is
          // created and its parameters are set afterwards.
          childTemplateComponent = new UserInfo_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("UserInfo");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is registered under its template name, which is "UserInfo" when it was
          // created here with a parent.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child renders straight into the same builder context, so its output lands inside the
        // open div at the current indent.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();

      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

  }

  /**
   * Repeats the child setup from renderTemplate, reusing an old "UserInfo" child or creating one,
   * but only builds the component tree and produces no markup.
   */
  @Override
  protected void doBuildComponentTree(@NotNull Map<String, Object> rootMap, @NotNull TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("author"));
    childTemplateParameters.put("hideOnlineMark", true);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserInfo";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new UserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is built from the parameters alone and is not
      // attached to any parent.
      childTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
