/*
 * Renders the mobile page for viewing and adding tags on one issue, and runs the tag command for
 * that issue. The issue entity travels as the "issue" template parameter. initTemplateParameters
 * decodes it from the action's request parameter, and the layout and access methods read it from
 * the builder's current component. renderTemplate and doBuildComponentTree both pass it to three
 * child components: the header "ht", the add-tag form "tl" and the issue footer. renderTemplate
 * writes the markup and builds each child in place, while doBuildComponentTree assembles the same
 * children without writing output.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileTags_RootHtmlTemplateComponent extends TemplateComponent {

  public MobileTags_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTags_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileTags_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileTags_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Instances with no controller and no parent get the fixed template name "MobileTags". Without a
   * controller, initTemplateParameters falls through to the superclass.
   */
  public MobileTags_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileTags", templateParameters);
  }

  public MobileTags_RootHtmlTemplateComponent() {
    super(null, null, "MobileTags");
  }

  /**
   * Registers a before-render handler with an empty body, so the hook is set but does no work
   * before rendering.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
      }
    };
  }

  /**
   * Fills the layout's parameters with the body CSS class "m-body", a page title and the issue
   * itself. The issue is read from the component on top of the builder's stack, not from this
   * object, so this method depends on the builder's current component holding the issue. The
   * summary and the id are HTML-escaped before they go into the localized title pattern, and the
   * builder context is passed as the pattern's first argument.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-body");
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MobileTags.{issue_summary}_{issue_id}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)), HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))}));
    MapSequence.fromMap(templateParameters).put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  /**
   * Checks READ access on the issue taken from the builder's current component, using the issue's
   * persistent class instance.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.READ, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
  }

  /**
   * Writes an outer page div whose theme comes from MobileUtil.getTheme and is HTML-escaped.
   * Inside it go the header, then a content div holding the add-tag form, then the footer, and
   * finally the outer div is closed. The indent is raised after each opening tag and lowered
   * before its closing tag, so the nesting of the output follows the markup.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-page-tags\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(" data-role=\"page\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each child gets a fresh parameter map that holds only the issue, so the children don't share
    // a map with this component or with each other.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // When a current component exists, a child left from an earlier build under the same name is
    // reused and only its parameters are replaced; otherwise a new child is made under that
    // parent. With no current component, the child is created with null controller, parent and
    // name.
    if (currentTemplateComponent0 != null) {

      String childTemplateName = "ht";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {

        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new MobileHeader_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set on both reused and new children. The child is then registered on the
    // current component under its template name, which for a newly made child is "ht".
    childTemplateComponent.setRefName("ht");
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building the child writes its markup at the current indent, inside the page div and before
    // the content div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" data-role=\"content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An indent is written before the add-tag child's output and a newline after it, so that
    // output sits on its own indented line inside the content div.
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {

      String childTemplateName1 = "tl";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 == null) {

        childTemplateComponent1 = new MobileAddTag_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new MobileAddTag_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("tl");
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The footer is built after the content div closes, so it is a sibling of the content div
    // inside the page div.
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent3 != null) {

      String childTemplateName2 = "MobileIssueFooter";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 == null) {

        childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName2, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("MobileIssueFooter");
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent4 != null) {
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // This decrease matches the increase after the opening page div; the increase after the
    // content div was undone before that div closed.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children as renderTemplate but writes no markup. The reuse test is
   * written the other way round but has the same effect. Unlike renderTemplate, this method sets
   * no ref names, and a child is registered on the parent only inside the branch where a current
   * component exists. Without a current component, each child is created from its parameter map
   * alone.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent0 != null) {

      String childTemplateName = "ht";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {

        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent0.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new MobileHeader_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {

      String childTemplateName1 = "tl";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {

        childTemplateComponent1 = new MobileAddTag_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new MobileAddTag_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {

      String childTemplateName2 = "MobileIssueFooter";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {

        childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName2, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new MobileIssueFooter_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Tags the issue held in this component's own parameters, not the builder's current one. A
   * Context is built that selects only that issue. The localized command prefix is then joined
   * directly to tagName, with no separator added here, and the result is parsed against that
   * context and executed at once.
   */
  public void addTag(String tagName) {
    Context context = new Context();
    context.setSelectedIssues(QueryOperations.singleton((Entity) getTemplateParameters().get("issue")));
    CommandUtil.parse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("commands.tag", new Object[0]) + tagName, context).execute();
  }

  /**
   * When this component was created by an action, the "issue" request parameter string is
   * converted to an Entity by the type-convert service, and that entity becomes the only
   * parameter. Otherwise the superclass supplies the parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("issue", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issue"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
