/*
 * Renders an HTML preview of one issue inside a div whose id comes from the "key" template
 * parameter. The div holds either a heading link to the issue plus a one-row table of priority,
 * type, state and assignee cells, or a no-permission message. onEnter prepares state that
 * renderTemplate reads: it defaults "hasAccess" to false and, for an accessible issue in the
 * DUPLICATE state, stores the getDuplicates result in the "duplicate" template variable.
 * renderTemplate writes markup through the TBuilderContext, pairing every increaseIndent with a
 * decreaseIndent so nesting stays balanced. getTemplateComponent reuses an earlier child component
 * under the same full name, or builds a new one, and then installs the parameters.
 */
package jetbrains.charisma.smartui.panel.links;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.fields.IssueStateImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public class LinkPreview_HtmlTemplateComponent extends TemplateComponent {
  // Child-component constructor: no action controller is passed, so the superclass receives null
  // for it and the caller supplies the template name and parameters.
  public LinkPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  // Same as the previous constructor, but without a parameter map; getTemplateComponent uses this
  // form and sets the parameters afterwards.
  public LinkPreview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  // Top-level form with an action controller but no parent component, which is passed as null.
  public LinkPreview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  // Full form that passes the controller, parent, name and parameters straight to the superclass.
  public LinkPreview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Standalone form with no controller or parent, using the fixed template name "LinkPreview".
  public LinkPreview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkPreview", templateParameters);
  }

  // Parameterless standalone form, also named "LinkPreview"; getTemplateComponent uses it when no
  // component is current and then sets the parameters.
  @SuppressWarnings("unchecked")
  public LinkPreview_HtmlTemplateComponent() {
    super(null, null, "LinkPreview");
  }

  // Uses an InheritTransactionExecutor as the executor, so this component runs with that executor
  // rather than the superclass default.
  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  // Nothing is prepared here; the access default and the duplicate lookup are done in onEnter.
  @Override
  protected void doBeforeRender(TBuilderContext __context__) {
  }

  // Fills in the template state that renderTemplate later reads; "hasAccess" and "issue" come from
  // the caller's template parameters.
  @Override
  protected void onEnter() {
    // renderTemplate unboxes "hasAccess" with a Boolean cast, so a missing entry would cause a
    // NullPointerException there; a missing flag is treated as no access.
    if (this.getTemplateParameters().get("hasAccess") == null) {
      {
        this.getTemplateParameters().put("hasAccess", false);
      }
    }
    // The && short-circuits, so the issue's "state" link is read only when access is granted; with
    // access, "issue" must be a non-null Entity. Example: hasAccess true and the state equals
    // IssueStateImpl.DUPLICATE, so the variable is filled; any other state leaves it unset.
    if (((Boolean) this.getTemplateParameters().get("hasAccess")) && EntityOperations.equals(AssociationSemantics.getToOne(((Entity) this.getTemplateParameters().get("issue")), "state"), IssueStateImpl.DUPLICATE)) {
      // The stored value is later cast to Entity and read for its state, summary and id, so
      // getDuplicates must return an Entity or null here.
      this.getTemplateVariables().put("duplicate", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("issue")), "Issue")).getDuplicates(((Entity) this.getTemplateParameters().get("issue"))));
    }
  }

  // Emits the preview markup for the current template component; every value is read from that
  // component's parameters and variables through __context__.
  @Override
  protected void renderTemplate(Map<String, Object> ctx, TBuilderContext __context__) {
    // Builds the element id from the "linkPreview" prefix and the "key" parameter; the same pair
    // is passed to checkId for the div's id attribute.
    String id = ParameterUtil.getParameterString("linkPreview", new Object[]{((String) __context__.getCurrentTemplateComponent().getTemplateParameters().get("key"))});
    // Registers the id as the refresh element, so a later refresh can target this div.
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it rendered the component in hidden form, no markup below
    // is written.
    if (this.tryRenderHidden(ctx, __context__, id)) {
      return;
    }
    __context__.appendIndent();
    __context__.append("<div id=\"");
    __context__.append(HtmlStringUtil.html(__context__.checkId("linkPreview", ((String) __context__.getCurrentTemplateComponent().getTemplateParameters().get("key")))));
    __context__.append("\">");
    __context__.appendNewLine();
    // Opens the outer div's indentation level, which is closed again just before the final </div>
    // in both branches.
    __context__.increaseIndent();
    // Unboxed Boolean; onEnter has already replaced a missing value with false.
    if ((Boolean) __context__.getCurrentTemplateComponent().getTemplateParameters().get("hasAccess")) {
      __context__.appendIndent();
      __context__.append("<h2>");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("<a");
      __context__.append(" cn=\"");
      // The cn attribute carries the ref path registered under "issue", and
      // addTemplateParamAttributes adds further attributes from the context.
      __context__.append(__context__.getCurrentTemplateComponent().getRefPath("issue"));
      __context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context__);
      __context__.append(" id=\"");
      __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("issue"))));
      __context__.append("\"");
      __context__.append(" href=\"");
      // The link points to the "Issue" template, with the issue's id as the "issueId" query
      // parameter, converted by the typeConvertManager bean and then HTML-escaped.
      __context__.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      __context__.append("\">");
      // The link text is the issue summary, with null as the fallback when it has no value; html
      // escapes it before output.
      __context__.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)));
      __context__.append("</a>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</h2>");
      __context__.appendNewLine();
      __context__.appendIndent();
      // One table row follows, with four "attributes" cells in the order priority, type, state and
      // assignee.
      __context__.append("<table class=\"properties\" cellpadding=\"0\" cellspacing=\"0\">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("<tr>");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("<td class=\"attributes\">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("<div");
      __context__.append(" cn=\"");
      __context__.append(__context__.getCurrentTemplateComponent().getRefPath("issuePriorityLink"));
      __context__.append("\"");
      __context__.append(" p0=\"");
      // p0 holds the issue converted to a string by the typeConvertManager bean; each cell's div
      // and the duplicate link pass this same issue value.
      __context__.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context__);
      __context__.append(" id=\"");
      // This checkId call also takes the issue entity, unlike the heading link's id, which is
      // built from the labeled input name only.
      __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("issuePriorityLink"), ((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      __context__.append(" title=\"");
      // If the issue has no priority, or the name is unset, the fallback "<no priority>" is used;
      // html escapes its angle brackets for the attribute.
      __context__.append(HtmlStringUtil.html("Priority: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), "name", String.class, "<no priority>")));
      __context__.append("\"");
      __context__.append(" class=\"attribute priority ");
      // The priority name also becomes a CSS class. Example: a priority named Normal gives
      // class="attribute priority Normal", and a name containing spaces splits into several class
      // tokens.
      __context__.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), "name", String.class, "<no priority>")));
      __context__.append("\"");
      __context__.append(">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      // The visible cell text is the same priority name with the same "<no priority>" fallback, so
      // the title, class and text agree.
      __context__.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), "name", String.class, "<no priority>")));
      __context__.append("<span></span>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</td>");
      __context__.appendNewLine();
      __context__.appendIndent();
      __context__.append("<td class=\"attributes\">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("<div");
      __context__.append(" cn=\"");
      __context__.append(__context__.getCurrentTemplateComponent().getRefPath("issueTypeLink"));
      __context__.append("\"");
      __context__.append(" p0=\"");
      __context__.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context__);
      __context__.append(" id=\"");
      __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("issueTypeLink"), ((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      __context__.append(" title=\"");
      // The type name is read with a null fallback, unlike priority, and is prefixed with "Type: "
      // for the tooltip.
      __context__.append(HtmlStringUtil.html("Type: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type"), "name", String.class, null)));
      __context__.append("\"");
      __context__.append(" class=\"attribute dark\"");
      __context__.append(">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type"), "name", String.class, null)));
      __context__.append("<span></span>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</td>");
      __context__.appendNewLine();
      __context__.appendIndent();
      __context__.append("<td class=\"attributes\">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("<div");
      __context__.append(" cn=\"");
      __context__.append(__context__.getCurrentTemplateComponent().getRefPath("issueStateLink"));
      __context__.append("\"");
      __context__.append(" p0=\"");
      __context__.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context__);
      __context__.append(" id=\"");
      __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("issueStateLink"), ((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      __context__.append(" title=\"");
      // The state tooltip follows the same pattern as the type tooltip, using the issue's "state"
      // link.
      __context__.append(HtmlStringUtil.html("State: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), "name", String.class, null)));
      __context__.append("\"");
      __context__.append(" class=\"attribute dark\"");
      __context__.append(">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), "name", String.class, null)));
      __context__.appendNewLine();
      // The duplicate link is emitted only when onEnter stored a non-null "duplicate", which
      // requires both access and the DUPLICATE state.
      if (!(EntityOperations.equals(((Entity) __context__.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), null))) {
        {
          __context__.appendIndent();
          __context__.append("<a");
          __context__.append(" cn=\"");
          __context__.append(__context__.getCurrentTemplateComponent().getRefPath("duplicate"));
          __context__.append("\"");
          __context__.append(" p0=\"");
          // p0 still carries the previewed issue, not the duplicate, and the id below is checked
          // against the issue as well.
          __context__.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
          __context__.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__context__);
          __context__.append(" id=\"");
          __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("duplicate"), ((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
          __context__.append("\"");
          __context__.append(" title=\"");
          // The tooltip joins the duplicate's state name and its summary with ": ". Example: state
          // "Open" and summary "Crash on save" give "Open: Crash on save".
          __context__.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), "state"), "name", String.class, null) + ": " + (String) PrimitiveAssociationSemantics.get(((Entity) __context__.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), "summary", String.class, null)));
          __context__.append("\"");
          __context__.append(" class=\"inline\"");
          __context__.append(" href=\"");
          // The href targets the duplicate's own issue page, built like the heading link but from
          // the duplicate's id.
          __context__.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), "Issue")).getId(((Entity) __context__.getCurrentTemplateComponent().getTemplateVariables().get("duplicate"))), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          __context__.append("\">");
          // The link text is the duplicate's id, so the state cell shows the state name followed
          // by that id.
          __context__.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) __context__.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")), "Issue")).getId(((Entity) __context__.getCurrentTemplateComponent().getTemplateVariables().get("duplicate")))));
          __context__.append("</a>");
          __context__.appendNewLine();
        }
      }
      // The empty span closes every cell's content; in the state cell it comes after the optional
      // duplicate link.
      __context__.appendIndent();
      __context__.append("<span></span>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</td>");
      __context__.appendNewLine();
      __context__.appendIndent();
      __context__.append("<td class=\"attributes\">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append("<div");
      __context__.append(" cn=\"");
      __context__.append(__context__.getCurrentTemplateComponent().getRefPath("issueAssigneeLink"));
      __context__.append("\"");
      __context__.append(" p0=\"");
      __context__.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__context__);
      __context__.append(" id=\"");
      __context__.append(HtmlStringUtil.html(__context__.checkId("id", __context__.getCurrentTemplateComponent().getFullLabeledInputName("issueAssigneeLink"), ((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      __context__.append("\"");
      __context__.append(" title=\"");
      // The assignee's visible name comes from UserImpl.getVisibleName on the issue's "assignee"
      // link, and the cell text below repeats this same lookup.
      __context__.append(HtmlStringUtil.html("Assigned to: " + ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"))));
      __context__.append("\"");
      __context__.append(" class=\"attribute dark\"");
      __context__.append(">");
      __context__.appendNewLine();
      __context__.increaseIndent();
      __context__.appendIndent();
      __context__.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"), "User")).getVisibleName(AssociationSemantics.getToOne(((Entity) __context__.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "assignee"))));
      __context__.append("<span></span>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</div>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</td>");
      __context__.appendNewLine();
      // These two decreaseIndent calls close the tr and table levels opened before the first cell,
      // leaving only the outer div's level.
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</tr>");
      __context__.appendNewLine();
      __context__.decreaseIndent();
      __context__.appendIndent();
      __context__.append("</table>");
      __context__.appendNewLine();
    } else {
      __context__.appendIndent();
      __context__.append("You have no permissions to view this issue.");
      __context__.appendNewLine();
    }
    // Closes the outer div's level opened at the top, so indentation ends where it began in both
    // branches.
    __context__.decreaseIndent();
    __context__.appendIndent();
    __context__.append("</div>");
    __context__.appendNewLine();
  }

  // No bindings are read back from the request, because the preview only displays data.
  @Override
  protected void doPopulateBindings(Map<String, Object> context, PopulateParameters parameters) {
  }

  // Factory used during rendering. When a component is current, a previous child under
  // fullTemplateName is reused, so state kept on that object carries across renders, and a new
  // child is parented to the current component only when none exists. With no current component, a
  // standalone "LinkPreview" instance is returned. Both paths replace the parameters with the
  // given map before returning.
  public static TemplateComponent getTemplateComponent(TBuilderContext ctx, String fullTemplateName, Map<String, Object> parameters) {
    TemplateComponent tc = ctx.getCurrentTemplateComponent();
    if (tc != null) {
      TemplateComponent res = ctx.getOldChildTemplateComponent(fullTemplateName);
      if (res == null) {
        res = new LinkPreview_HtmlTemplateComponent(tc, fullTemplateName);
      }
      res.setTemplateParameters(parameters);
      return res;
    } else {
      TemplateComponent res = new LinkPreview_HtmlTemplateComponent();
      res.setTemplateParameters(parameters);
      return res;
    }
  }
}
