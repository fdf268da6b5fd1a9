/*
 * Renders the mobile page that lists one issue's links, wrapped in a layout, from the issue entity
 * held in the template parameters under "issue". fillLayoutParameters passes the layout a body
 * class, a localized title and the issue, and doHasAccess allows the page only when the issue is
 * readable. renderTemplate writes the page markup around three children in a fixed order: the
 * header "hm", the links list inside a content div, and the footer. doBuildComponentTree creates
 * or reuses the same three children without writing markup. When the component is created for a
 * request action, initTemplateParameters converts the "issue" request string to an entity.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("all")
public class MobileLinks_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Child-style constructor, with no action controller, used by the factory and by parent
   * templates that embed this page.
   */
  public MobileLinks_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileLinks_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Root-style constructor, with an action controller and no parent component.
   */
  public MobileLinks_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  /**
   * Used by the root controller, with the layout component as parent, so both the action and the
   * parent are set.
   */
  public MobileLinks_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The last two constructors fix the template name to "MobileLinks" and have neither an action
   * nor a parent.
   */
  public MobileLinks_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileLinks", templateParameters);
  }
  public MobileLinks_RootHtmlTemplateComponent() {
    super(null, null, "MobileLinks");
  }
  /**
   * Fills the layout's parameter map rather than this component's own map, reading the issue
   * through the builder's current component, so that component must be this one when the method
   * runs.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-body");
    // The title message gets the builder context first, then the HTML-escaped summary and the
    // HTML-escaped issue id as its two placeholders; the summary is read as a String with a null
    // default.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MobileLinks.{issue_summary}_{issue_id}", new Object[]{
      builderContext, 
      HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)), 
      HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))
    }));
    // Hands the layout the same issue entity so the layout can use it too.
    MapSequence.fromMap(templateParameters).put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
  }
  /**
   * Grants access only when the issue's persistent class reports READ as accessible for this issue
   * entity.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue")))
           .isAccessible(Operation.READ, ((Entity)((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
  }
  /**
   * Writes the outer page div, then the header, the content div with the links list, and the
   * footer, using the builder's indent level for layout.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" id=\"linksPage\"");
    builderContext.append(" data-theme=\"");
    // The theme value is HTML-escaped because it goes inside an attribute value.
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(" data-role=\"page\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Matched by decreaseIndent before the closing div, so the children are written one level
    // deeper.
    builderContext.increaseIndent();
    {
      // Each child gets a fresh map holding only the issue, so changes a child makes to its
      // parameters never reach this component's map.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // hm 
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "hm";
        // A child kept from an earlier build under the same name is reused and given the new
        // parameters; a new header component is made only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the child is built detached, with no action, parent or name.
        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name is set on both the reused and the new child.
      childTemplateComponent.setRefName("hm");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child under its template name so a later build can find it again through
        // getOldChildTemplateComponent.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Builds the header into the same builder context, so its markup appears right after the
      // page div's opening tag.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" data-role=\"content\"");
    builderContext.append(">");
    {
    {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        // The list child alone gets the extra parameter "all" set to true, on top of the issue.
        childTemplateParameters.put("all", true);
        // MobileLinksList 
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "MobileLinksList";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            // The create-or-reuse choice follows the same pattern as the header, keyed by the name
            // "MobileLinksList".
            childTemplateComponent = new MobileLinksList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new MobileLinksList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("MobileLinksList");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    // Closes the content div, so the footer rendered next sits outside it but still inside the
    // page div.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // MobileIssueFooter 
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "MobileIssueFooter";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // Footer child, created or reused under the name "MobileIssueFooter" in the same way.
          childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("MobileIssueFooter");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Restores the indent level raised after the opening page div before writing its closing tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the component tree alone: the same three children, names and parameters as
   * renderTemplate, in the same order, but through buildComponentTree, so no markup is written.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // hm 
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "hm";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // In this pass the child is registered on the current component right inside the branch,
        // since that component is known to be non-null here.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the header is made through its parameters-only constructor.
        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      childTemplateParameters.put("all", true);
      // MobileLinksList 
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "MobileLinksList";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MobileLinksList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new MobileLinksList_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the list child's own tree with the same builder context.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      // MobileIssueFooter 
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "MobileIssueFooter";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Footer fallback without a current component, through its parameters-only constructor as
        // for the other two children.
        childTemplateComponent = new MobileIssueFooter_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Parameters come from the request only when an action controller is set; components made
   * without one fall back to the superclass's parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // The "issue" action parameter arrives as a string and is turned into an Entity by the
      // type-convert service, under the key the rest of this class reads.
      MapSequence.fromMap(rootMap).put("issue", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("issue")), Entity.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
