/*
 * Renders the body of a full-screen issue as one div that wraps two child components: an
 * IssueContainer under the ref name "icr", then an IssueTabs under "it". Each child gets its own
 * subset of this component's template parameters, and both also get the permitted linked issues
 * view that initTemplateVariables copies into the template variables. renderTemplate and
 * doBuildComponentTree find or create the same two children with the same parameter maps. The
 * first builds each child and writes the surrounding markup; the second calls buildComponentTree
 * and appends nothing. A click handler on a delete-file widget deep inside the "icr" subtree
 * refreshes the history component held by the tabs child.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors that take a parent leave the action controller null and register under the given
   * name. The no-parent forms at the end fall back to the fixed template name "IssueContent".
   */
  public IssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public IssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public IssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> templateParameters) {
    super(templateActionController, null, name, templateParameters);
  }

  public IssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  public IssueContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueContent", templateParameters);
  }

  public IssueContent_HtmlTemplateComponent() {
    super(null, null, "IssueContent");
  }

  protected void initEventHandlers() {
    // The event name is found by walking child names: "icr", then "ap", then a name built from
    // "ua" and the "issue" parameter, then the widget "deleteFile" and its "click" event. This
    // path must match the names those children register, and the issue parameter must already be
    // set when handlers are initialised.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "icr"), "ap"), ParameterUtil.getParameterString("ua", new Object[]{(Entity) getTemplateParameters().get("issue")})).getWidget("deleteFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Looks up the "it" child of this component and then its "h" child. If "it" has no "h"
        // child, history is null and nothing is refreshed.
        final IssueHistory_HtmlTemplateComponent history = ((IssueHistory_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("it")))).get("h"));
        if (history != null) {
          // Adds a refresh of the history component to the command response, so its markup is
          // rebuilt in the same response as the delete.
          Widget.addCommandResponseSafe(history, HtmlTemplate.refresh(history));
        }

      }

    }));
  }

  protected void createExecutor() {
    // Rendering runs through an InheritTransactionExecutor, the same executor kind
    // IssueDescription uses.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The view of the issue's links the current user may see comes from the page. Both children
    // read it from the template variables under this key, so it has to be set before they are
    // built.
    getTemplateVariables().put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh id comes from "id" and the full labeled input name of "fsi". setRefreshElementId
    // records it for later partial refreshes. When tryRenderHidden returns true, no markup from
    // this method is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fsi")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "fsi".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fsi"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Built from the same "id" and "fsi" input name as the refresh id, and HTML-escaped for the
    // attribute, so a refresh can find this div by id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fsi"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The container child gets issue, onEditFinish, refreshProperties and permittedLinkedIssues.
      // That last one is read from the template variables, not the parameters, so it relies on
      // initTemplateVariables having run first.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
      childTemplateParameters.put("refreshProperties", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties"));
      childTemplateParameters.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("permittedLinkedIssues"));

      TemplateComponent tcIcr;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "icr";
        // A child of the same name from the previous render is reused, with only its parameters
        // replaced. A new one is created when none exists. With no current component, a detached
        // child is built with the default name and given the parameters afterwards.
        tcIcr = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (tcIcr == null) {
          tcIcr = new IssueContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          tcIcr.setTemplateParameters(childTemplateParameters);
        }
      } else {
        tcIcr = new IssueContainer_HtmlTemplateComponent();
        tcIcr.setTemplateParameters(childTemplateParameters);
      }
      // "icr" is the first name in the event lookup path in initEventHandlers.
      tcIcr.setRefName("icr");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering under the template name is what lets getChildrenTemplateComponents find the
        // child later. For example, the click handler finds the tabs child through the key "it".
        currentTemplateComponent1.addChildTemplateComponent(tcIcr.getTemplateName(), tcIcr);
      }
      // Builds the child and appends its markup inside the open div. The container is built before
      // the tabs, which fixes their order in the output.
      TemplateComponent.buildTemplateComponent(tcIcr, builderContext);
    }
    {
      // The tabs child gets issue, getMergedHistory, permittedLinkedIssues, replyTo,
      // searchRequest, filterData, attachmentActions and allowRegularUiUpdate. It gets neither
      // onEditFinish nor refreshProperties.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("getMergedHistory", (_FunctionTypes._return_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("getMergedHistory"));
      childTemplateParameters.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("permittedLinkedIssues"));
      childTemplateParameters.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("attachmentActions", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      childTemplateParameters.put("allowRegularUiUpdate", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

      TemplateComponent tcIt;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "it";
        tcIt = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (tcIt == null) {
          tcIt = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          tcIt.setTemplateParameters(childTemplateParameters);
        }
      } else {
        tcIt = new IssueTabs_HtmlTemplateComponent();
        tcIt.setTemplateParameters(childTemplateParameters);
      }
      // "it" is the key the click handler uses to reach the history component inside the tabs.
      tcIt.setRefName("it");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(tcIt.getTemplateName(), tcIt);
      }
      TemplateComponent.buildTemplateComponent(tcIt, builderContext);
    }
    // The div is closed only after both children have written their markup.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child setup of renderTemplate without writing markup or setting ref names. Its
   * parameter maps need to stay the same as those in renderTemplate, or the tree and the rendered
   * output will disagree. With no current component, children are created through the
   * parameter-taking constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
      childTemplateParameters.put("refreshProperties", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties"));
      childTemplateParameters.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("permittedLinkedIssues"));

      TemplateComponent tcIcr;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "icr";
        tcIcr = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (tcIcr != null) {
          tcIcr.setTemplateParameters(childTemplateParameters);
        } else {
          tcIcr = new IssueContainer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration here happens only when a current component exists, which is the same branch
        // that looked up the old child.
        currentTemplateComponent.addChildTemplateComponent(tcIcr.getTemplateName(), tcIcr);
      } else {
        tcIcr = new IssueContainer_HtmlTemplateComponent(childTemplateParameters);
      }
      // Walks into the container's own tree the same way before the tabs child is handled.
      TemplateComponent.buildComponentTree(tcIcr, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("getMergedHistory", (_FunctionTypes._return_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("getMergedHistory"));
      childTemplateParameters.put("permittedLinkedIssues", (IssuesView) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("permittedLinkedIssues"));
      childTemplateParameters.put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("attachmentActions", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      childTemplateParameters.put("allowRegularUiUpdate", builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

      TemplateComponent tcIt;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "it";
        tcIt = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (tcIt != null) {
          tcIt.setTemplateParameters(childTemplateParameters);
        } else {
          tcIt = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(tcIt.getTemplateName(), tcIt);
      } else {
        tcIt = new IssueTabs_HtmlTemplateComponent(childTemplateParameters);
      }
      // The tabs subtree is built last, matching the render order.
      TemplateComponent.buildComponentTree(tcIt, builderContext);
    }
  }

  /**
   * No bindings are read back from submitted parameters.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the previous child named templateName when there is one, or else creates a component.
   * In either case the parameters are replaced by templateParameters, and that is the only way a
   * newly created one receives them, because the constructors used here take none.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueContent_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueContent_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
