/*
 * Renders the author block of one comment as two HTML table cells, reading the comment from the
 * template parameter "comment". initTemplateVariables resolves the comment's "author" association
 * into the template variable "author", which renderTemplate and doBuildComponentTree both read
 * back, so it has to run before either of them. Both of those methods embed the same two child
 * components in the same order. UserGroup gets the author and the comment's "threadIssue", and
 * UserInfo gets the comment's "issue" and the author. renderTemplate also writes the author's
 * avatar and the comment's creation time around those children, while doBuildComponentTree only
 * builds the child tree and writes no markup.
 */
package jetbrains.charisma.smartui.comments;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.UserGroup_HtmlTemplateComponent;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class CommentUserInfo_HtmlTemplateComponent extends TemplateComponent {
  public CommentUserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CommentUserInfo_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CommentUserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CommentUserInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instances carry the fixed template name "CommentUserInfo". The constructors that
   * take a parent let the caller choose the name under which the parent keeps this child.
   */
  public CommentUserInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentUserInfo", templateParameters);
  }

  public CommentUserInfo_HtmlTemplateComponent() {
    super(null, null, "CommentUserInfo");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The author is looked up once here and cached as a template variable. The render and
    // tree-building steps read it from getTemplateVariables() instead of the comment, so whatever
    // this lookup returns is exactly what both children and the avatar lookups receive.
    this.getTemplateVariables().put("author", (Entity) AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("comment"), "author"));
  }

  /**
   * Writes a first cell holding the group child and the avatar, then a "commentAuthor" cell
   * holding the user child and two renderings of the creation time. Each increaseIndent is matched
   * by a decreaseIndent before the cell's closing tag, so the indentation ends where it started.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<td class=\"first\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    TemplateComponent templateComponent;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // A fresh parameter map is built on every render, so a reused child always gets the current
    // comment's author and thread issue rather than values from an earlier pass.
    Map<String, Object> templateParameters = new StringHashMap<>();
    templateParameters.put("user", (Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"));
    templateParameters.put("issue", (Entity) AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("comment"), "threadIssue"));
    if (parentTemplateComponent != null) {
      String templateName = "UserGroup";
      // A child of the same name kept from the previous build is reused and only its parameters
      // are replaced. Otherwise a new child is created under the current component.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new UserGroup_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
      } else {
        templateComponent.setTemplateParameters(templateParameters);
      }
    } else {
      templateComponent = new UserGroup_HtmlTemplateComponent();
      templateComponent.setTemplateParameters(templateParameters);
    }
    // The ref name and the registration below apply whether the child was reused or new, so the
    // parent's child list holds the instance that is rendered here.
    templateComponent.setRefName("UserGroup");
    TemplateComponent parent = builderContext.getCurrentTemplateComponent();
    if (parent != null) {
      parent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // Both the avatar URL and the visible name come from the User persistent class for the cached
    // author. Both are HTML-escaped because they are written into attribute values.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"), "User")).getAvatarUrl((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"))));
    builderContext.append("\" class=\"avatar\" alt=\"");
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"), "User")).getVisibleName((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"commentAuthor\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    TemplateComponent templateComponent1;
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    Map<String, Object> templateParameters1 = new StringHashMap<>();
    // Unlike the UserGroup child, UserInfo gets the comment's "issue" association rather than
    // "threadIssue". doBuildComponentTree passes the same pair, so both passes give this child
    // identical parameters.
    templateParameters1.put("issue", (Entity) AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("comment"), "issue"));
    templateParameters1.put("user", (Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"));
    if (parentTemplateComponent1 != null) {
      String templateName1 = "UserInfo";
      templateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
      if (templateComponent1 == null) {
        templateComponent1 = new UserInfo_HtmlTemplateComponent(parentTemplateComponent1, templateName1, templateParameters1);
      } else {
        templateComponent1.setTemplateParameters(templateParameters1);
      }
    } else {
      templateComponent1 = new UserInfo_HtmlTemplateComponent();
      templateComponent1.setTemplateParameters(templateParameters1);
    }
    templateComponent1.setRefName("UserInfo");
    TemplateComponent parent1 = builderContext.getCurrentTemplateComponent();
    if (parent1 != null) {
      parent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    }
    TemplateComponent.buildTemplateComponent(templateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div>");
    // The "created" property is read as a Long, converted into the JVM default time zone and
    // printed with the "humanDateTime" format. The next div reads the same property again and
    // prints it with the "optimal" format inside parentheses.
    builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("comment"), "created", null), (DateTimeZone.getDefault())), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"light\">(");
    builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("comment"), "created", null), (DateTimeZone.getDefault())), _FormatTables.DATE_FORMATS.getFormatter("optimal"), null));
    builderContext.append(")</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children as renderTemplate but writes no markup. It registers each child
   * through the parent captured at the start, and a standalone child receives its parameters
   * through the map constructor instead of a later setTemplateParameters call.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent templateComponent;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    Map<String, Object> templateParameters = new StringHashMap<>();
    templateParameters.put("user", (Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"));
    templateParameters.put("issue", (Entity) AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("comment"), "threadIssue"));
    if (parentTemplateComponent != null) {
      String templateName = "UserGroup";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(templateParameters);
      } else {
        templateComponent = new UserGroup_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
      }
      parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      templateComponent = new UserGroup_HtmlTemplateComponent(templateParameters);
    }
    // The UserGroup subtree is built before the UserInfo child is created, which matches the order
    // in which renderTemplate emits them.
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
    TemplateComponent templateComponent1;
    TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    Map<String, Object> templateParameters1 = new StringHashMap<>();
    templateParameters1.put("issue", (Entity) AssociationSemantics.getToOne((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("comment"), "issue"));
    templateParameters1.put("user", (Entity) (builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("author"));
    if (parentTemplateComponent1 != null) {
      String templateName1 = "UserInfo";
      templateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
      if (templateComponent1 != null) {
        templateComponent1.setTemplateParameters(templateParameters1);
      } else {
        templateComponent1 = new UserInfo_HtmlTemplateComponent(parentTemplateComponent1, templateName1, templateParameters1);
      }
      parentTemplateComponent1.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
    } else {
      templateComponent1 = new UserInfo_HtmlTemplateComponent(templateParameters1);
    }
    TemplateComponent.buildComponentTree(templateComponent1, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Factory for a parent template. It reuses this component's previous instance under templateName
   * if the builder still has one, and otherwise creates one; in both cases it sets the given
   * parameters. Unlike the children built above, the returned component is not registered on the
   * parent here.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CommentUserInfo_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new CommentUserInfo_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
