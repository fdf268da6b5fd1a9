/*
 * Renders the full-screen view of one issue as an HTML div and keeps a matching tree of child
 * template components in step with that markup. A template variable "edit", set to false on entry,
 * picks one of two layouts. In edit mode the body is a single edit-issue child. Otherwise the body
 * is a sequence of child panels: issue id, title, icon properties, visibility, tags, an optional
 * link panel, attachments and description. Both renderTemplate and doBuildComponentTree create or
 * reuse the same named children in the same order. The children share the parent's "issue"
 * parameter, and later rendering steps look up children that earlier steps registered.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.IconProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each child is kept under a short ref name ("ei", "ii", "it", "ip", "iv", "tp", "lp", "ap", "d").
 * The same name is used for getOldChildTemplateComponent, setRefName and
 * addChildTemplateComponent, so a re-render finds and reuses the component built last time instead
 * of making a fresh one.
 */
public class IssueContainer_HtmlTemplateComponent extends TemplateComponent {
/**
 * Creates the component as a child of an existing template component, with no action controller of
 * its own, under the given name and parameters.
 */
public IssueContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
super(null, parentTemplateComponent, templateName, templateParameters);
}

/**
 * Same as the constructor above but without parameters, which are expected to be supplied
 * afterwards through setTemplateParameters, as getTemplateComponent does.
 */
public IssueContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
super(null, parentTemplateComponent, templateName);
}

/**
 * Creates a top-level component driven by an action controller, with no parent template component.
 */
public IssueContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
super(templateActionController, null, templateName, templateParameters);
}

public IssueContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
super(templateActionController, parentTemplateComponent, templateName, templateParameters);
}

/**
 * Standalone form that uses the fixed template name "IssueContainer"; rendering code falls back to
 * it when the builder context has no current component.
 */
public IssueContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
super(null, null, "IssueContainer", templateParameters);
}

public IssueContainer_HtmlTemplateComponent() {
super(null, null, "IssueContainer");
}

/**
 * Uses an InheritTransactionExecutor, so this component's work runs under the executor type that
 * inherits a transaction instead of one it creates itself.
 */
protected void createExecutor() {
this.executor = new InheritTransactionExecutor();
}

/**
 * No preparation is needed before rendering; every value is read from the template parameters and
 * variables while renderTemplate runs.
 */
protected void doBeforeRender(TBuilderContext builderContext) {
}

/**
 * Sets "edit" to false each time the component is entered. renderTemplate and doBuildComponentTree
 * cast this variable to Boolean and unbox it in an if condition, so if it were missing they would
 * throw a NullPointerException. This call therefore has to happen before either of them.
 */
protected void onEnter() {
this.getTemplateVariables().put("edit", false);
}

/**
 * Writes the container div and then one of two bodies, chosen by the "edit" variable. Each child
 * is first created or reused and registered, and only then built into the same builder context, so
 * its markup appears inline at that point in the div.
 */
protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
// The element id comes from the "id" parameter through ParameterUtil, which is also given the
// labeled input name of "issueContent". The same value is used as the refresh target and as the id
// that tryRenderHidden checks.
String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent")});
// The refresh id is stored before the hidden check, so it is recorded even when tryRenderHidden
// ends rendering early.
this.setRefreshElementId(id);
// When the hidden form is rendered, nothing else is written: no div, no children and no script
// block.
if (this.tryRenderHidden(rootMap, builderContext, id)) {
return;
}
builderContext.appendIndent();
builderContext.append("<div");
builderContext.append(" cn=\"");
// The cn attribute carries the ref path of "issueContent", which ties the markup to this
// component's place in the component tree.
builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContent"));
builderContext.append("\"");
HtmlComponentUtil.addTemplateParamAttributes(builderContext);
builderContext.append(" id=\"");
// checkId is given the "id" key together with the labeled input name, and its result is
// HTML-escaped before it goes into the attribute.
builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent"))));
builderContext.append("\"");
// The class list is built from fixed text plus two optional words. A resolved issue shown without
// editing gives class="fsi issueContainer resolved ", and an unresolved issue in edit mode gives
// class="fsi issueContainer  edit" with a double space. Only the words matter to CSS.
builderContext.append(" class=\"fsi issueContainer ");
// The "issue" parameter is cast to Entity and passed to the IssueImpl instance for the "Issue"
// type, which decides whether the issue counts as resolved. The same entity is both the lookup key
// and the argument.
if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
builderContext.append("resolved");
}
builderContext.append(" ");
// This is the same unboxed "edit" variable that is tested below, so the CSS class and the body
// that is rendered always agree.
if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("edit"))) {
builderContext.append("edit");
}
builderContext.append("\"");
builderContext.append(">");
builderContext.appendNewLine();
builderContext.increaseIndent();
// Edit mode replaces the whole read-only layout with one child. None of the panels below, and none
// of the script block, are rendered in this branch.
if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("edit"))) {
builderContext.appendIndent();
final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
// The onEditFinish callback is passed through unchanged from this component's own parameters, so
// whoever created the container decides what happens when editing ends.
childTemplateParameters.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
// hideProperties is set to true so the edit child leaves out its property section inside this
// container.
childTemplateParameters.put("hideProperties", true);
TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
// Only with a current component can an earlier child be reused. getOldChildTemplateComponent
// returns the component built under "ei" on the previous pass, if there was one, and it receives
// the freshly built parameter map.
if (templateComponent != null) {
final String childTemplateName = "ei";
templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
if (templateComponent == null) {
templateComponent = new EditIssue_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName, childTemplateParameters);
} else {
templateComponent.setTemplateParameters(childTemplateParameters);
}
} else {
// Without a current component, a standalone edit component is built with its default name and then
// given the parameters. It gets no parent and is not registered below.
templateComponent = new EditIssue_HtmlTemplateComponent();
templateComponent.setTemplateParameters(childTemplateParameters);
}
// The ref name has to match the lookup name used on the next pass, or getOldChildTemplateComponent
// would miss it and a new child would be created each time.
templateComponent.setRefName("ei");
TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent != null) {
// The child is registered under its template name. That name is the child name used above when the
// child was created with a parent, so later lookups by that name find it.
currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
}
// Building here writes the child's markup at the current indent, inside the open div.
TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
builderContext.appendNewLine();
} else {
// Read-only layout: id, title, a script that points the full-screen client config at their
// widgets, the title table, optional links, attachments and description, in that order.
final Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
// asLink is set to true so the id child renders the issue id in its link form.
childTemplateParameters1.put("asLink", true);
TemplateComponent templateComponent1 = builderContext.getCurrentTemplateComponent();
if (templateComponent1 != null) {
final String childTemplateName1 = "ii";
templateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
if (templateComponent1 == null) {
templateComponent1 = new IssueId_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName1, childTemplateParameters1);
} else {
templateComponent1.setTemplateParameters(childTemplateParameters1);
}
} else {
templateComponent1 = new IssueId_HtmlTemplateComponent();
templateComponent1.setTemplateParameters(childTemplateParameters1);
}
templateComponent1.setRefName("ii");
TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent2 != null) {
// "ii" has to be registered here, because the script block further down reads it back with
// getChildrenTemplateComponents.
currentTemplateComponent2.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
}
TemplateComponent.buildTemplateComponent(templateComponent1, builderContext);
final Map<String, Object> childTemplateParameters2 = new StringHashMap<String, Object>();
childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent2 = builderContext.getCurrentTemplateComponent();
if (templateComponent2 != null) {
final String childTemplateName2 = "it";
templateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
if (templateComponent2 == null) {
templateComponent2 = new IssueTitle_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName2, childTemplateParameters2);
} else {
templateComponent2.setTemplateParameters(childTemplateParameters2);
}
} else {
templateComponent2 = new IssueTitle_HtmlTemplateComponent();
templateComponent2.setTemplateParameters(childTemplateParameters2);
}
templateComponent2.setRefName("it");
TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent4 != null) {
// Registering "it" is likewise needed for the issueSummaryContainer lookup in the script below.
currentTemplateComponent4.addChildTemplateComponent(templateComponent2.getTemplateName(), templateComponent2);
}
TemplateComponent.buildTemplateComponent(templateComponent2, builderContext);
builderContext.appendIndent();
builderContext.appendNewLine();
// Text between startContentBlock and endContentBlock is collected into the
// "__JAVASCRIPT_CONTENT__" block instead of the HTML stream, so it is emitted with the page's
// script content and not inside the div.
builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
builderContext.appendIndent();
// The two assignments are wrapped in window.setTimeout with a 10 ms delay, so they run after the
// current script finishes instead of while it is still running.
builderContext.append("window.setTimeout(function () {");
builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("charisma.smartui.FullScreenIssue.instance.config.issueIdContainer = cr.findGlobal(\"");
// Reads the "ii" child registered above, takes its "iica" widget and gets that widget's id. The id
// is passed through stringLiteral before being placed inside the double quotes of the findGlobal
// call. If "ii" were not registered, or had no such widget, this line would fail at render time.
builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("ii")).getWidget("iica").getWidgetId()));
builderContext.append("\", []);");
builderContext.appendNewLine();
builderContext.appendIndent();
builderContext.append("charisma.smartui.FullScreenIssue.instance.config.issueSummaryContainer = cr.findGlobal(\"");
// Same lookup for the title child: the "issueSummary" widget of "it" becomes
// issueSummaryContainer. The widget name has to match the one the title component defines.
builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) TemplateComponent.getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("it")).getWidget("issueSummary").getWidgetId()));
builderContext.append("\", []);");
builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("}, 10);");
builderContext.appendNewLine();
builderContext.endContentBlock();
builderContext.appendIndent();
// A one-row table holds the icon cell on the left and, on the right, the visibility and tags
// panels stacked in one cell.
builderContext.append("<table class=\"fsiTitle\">");
builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<tr>");
builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<td class=\"ico-wrapper\">");
// The icon properties child is built directly inside the ico-wrapper cell, without an indent or
// newline, so the cell's markup stays on one line.
final Map<String, Object> childTemplateParameters3 = new StringHashMap<String, Object>();
childTemplateParameters3.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent3 = builderContext.getCurrentTemplateComponent();
if (templateComponent3 != null) {
final String childTemplateName3 = "ip";
templateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
if (templateComponent3 == null) {
templateComponent3 = new IconProperties_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName3, childTemplateParameters3);
} else {
templateComponent3.setTemplateParameters(childTemplateParameters3);
}
} else {
templateComponent3 = new IconProperties_HtmlTemplateComponent();
templateComponent3.setTemplateParameters(childTemplateParameters3);
}
templateComponent3.setRefName("ip");
TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent5 != null) {
currentTemplateComponent5.addChildTemplateComponent(templateComponent3.getTemplateName(), templateComponent3);
}
TemplateComponent.buildTemplateComponent(templateComponent3, builderContext);
builderContext.append("</td>");
builderContext.appendNewLine();
builderContext.appendIndent();
builderContext.append("<td>");
builderContext.appendNewLine();
builderContext.increaseIndent();
// The second cell holds the visibility panel followed by the tags panel. Indent is raised for the
// cell body and lowered again before </td>.
final Map<String, Object> childTemplateParameters4 = new StringHashMap<String, Object>();
childTemplateParameters4.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent4 = builderContext.getCurrentTemplateComponent();
if (templateComponent4 != null) {
final String childTemplateName4 = "iv";
templateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName4);
if (templateComponent4 == null) {
templateComponent4 = new Visibility_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName4, childTemplateParameters4);
} else {
templateComponent4.setTemplateParameters(childTemplateParameters4);
}
} else {
templateComponent4 = new Visibility_HtmlTemplateComponent();
templateComponent4.setTemplateParameters(childTemplateParameters4);
}
templateComponent4.setRefName("iv");
TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent7 != null) {
currentTemplateComponent7.addChildTemplateComponent(templateComponent4.getTemplateName(), templateComponent4);
}
TemplateComponent.buildTemplateComponent(templateComponent4, builderContext);
builderContext.appendIndent();
// The emitted HTML comment states a rule: the tags panel is refreshed on its own without this
// template, so it must stay unconditional here and in doBuildComponentTree.
builderContext.append("<!--DO NOT WRAP WITH &#39;IF&#39; - TAGS ARE REFRESHED WITHOUT PARENT TEMPLATE-->");
builderContext.appendNewLine();
final Map<String, Object> childTemplateParameters5 = new StringHashMap<String, Object>();
childTemplateParameters5.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent5 = builderContext.getCurrentTemplateComponent();
if (templateComponent5 != null) {
final String childTemplateName5 = "tp";
templateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName5);
if (templateComponent5 == null) {
templateComponent5 = new TagsPanel_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName5, childTemplateParameters5);
} else {
templateComponent5.setTemplateParameters(childTemplateParameters5);
}
} else {
templateComponent5 = new TagsPanel_HtmlTemplateComponent();
templateComponent5.setTemplateParameters(childTemplateParameters5);
}
templateComponent5.setRefName("tp");
TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent10 != null) {
currentTemplateComponent10.addChildTemplateComponent(templateComponent5.getTemplateName(), templateComponent5);
}
TemplateComponent.buildTemplateComponent(templateComponent5, builderContext);
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</td>");
builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</tr>");
builderContext.appendNewLine();
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</table>");
builderContext.appendNewLine();
// The link panel appears only when the "permittedLinkedIssues" parameter is a non-empty iterable.
// doBuildComponentTree applies the same test, so the "lp" child exists in the tree exactly when it
// is rendered.
if (!QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"))) {
builderContext.appendIndent();
final Map<String, Object> childTemplateParameters6 = new StringHashMap<String, Object>();
childTemplateParameters6.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
// FSI is set to true on the link panel, as opposed to the other callers of that panel that leave
// it out.
childTemplateParameters6.put("FSI", true);
TemplateComponent templateComponent6 = builderContext.getCurrentTemplateComponent();
if (templateComponent6 != null) {
final String childTemplateName6 = "lp";
templateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
if (templateComponent6 == null) {
templateComponent6 = new LinkPanel_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName6, childTemplateParameters6);
} else {
templateComponent6.setTemplateParameters(childTemplateParameters6);
}
} else {
templateComponent6 = new LinkPanel_HtmlTemplateComponent();
templateComponent6.setTemplateParameters(childTemplateParameters6);
}
templateComponent6.setRefName("lp");
TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent13 != null) {
currentTemplateComponent13.addChildTemplateComponent(templateComponent6.getTemplateName(), templateComponent6);
}
TemplateComponent.buildTemplateComponent(templateComponent6, builderContext);
builderContext.appendNewLine();
}
// fullList is set to true on the attachment panel. The attachments and the description are
// rendered whether or not the link panel is shown.
final Map<String, Object> childTemplateParameters7 = new StringHashMap<String, Object>();
childTemplateParameters7.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
childTemplateParameters7.put("fullList", true);
TemplateComponent templateComponent7 = builderContext.getCurrentTemplateComponent();
if (templateComponent7 != null) {
final String childTemplateName7 = "ap";
templateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName7);
if (templateComponent7 == null) {
templateComponent7 = new AttachmentPanel_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName7, childTemplateParameters7);
} else {
templateComponent7.setTemplateParameters(childTemplateParameters7);
}
} else {
templateComponent7 = new AttachmentPanel_HtmlTemplateComponent();
templateComponent7.setTemplateParameters(childTemplateParameters7);
}
templateComponent7.setRefName("ap");
TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent16 != null) {
currentTemplateComponent16.addChildTemplateComponent(templateComponent7.getTemplateName(), templateComponent7);
}
TemplateComponent.buildTemplateComponent(templateComponent7, builderContext);
// The description child "d" is the last item in the read-only body and takes only the issue.
final Map<String, Object> childTemplateParameters8 = new StringHashMap<String, Object>();
childTemplateParameters8.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent8 = builderContext.getCurrentTemplateComponent();
if (templateComponent8 != null) {
final String childTemplateName8 = "d";
templateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName8);
if (templateComponent8 == null) {
templateComponent8 = new IssueDescription_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName8, childTemplateParameters8);
} else {
templateComponent8.setTemplateParameters(childTemplateParameters8);
}
} else {
templateComponent8 = new IssueDescription_HtmlTemplateComponent();
templateComponent8.setTemplateParameters(childTemplateParameters8);
}
templateComponent8.setRefName("d");
TemplateComponent currentTemplateComponent19 = builderContext.getCurrentTemplateComponent();
if (currentTemplateComponent19 != null) {
currentTemplateComponent19.addChildTemplateComponent(templateComponent8.getTemplateName(), templateComponent8);
}
TemplateComponent.buildTemplateComponent(templateComponent8, builderContext);
}
// Both branches end here. The indent raised after the opening tag is lowered so the closing </div>
// lines up with it.
builderContext.decreaseIndent();
builderContext.appendIndent();
builderContext.append("</div>");
builderContext.appendNewLine();
}

/**
 * Builds the component tree without writing any markup, using the same "edit" test, the same child
 * names, the same parameters and the same permittedLinkedIssues condition as renderTemplate. If
 * one method changes, the other must change the same way; otherwise rendering would reuse the
 * wrong children or find none.
 */
protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
// Unboxes the variable that onEnter sets, so it has the same precondition as renderTemplate.
if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("edit"))) {
final Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
childTemplateParameters.put("onEditFinish", (_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish"));
childTemplateParameters.put("hideProperties", true);
TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
if (templateComponent != null) {
final String childTemplateName = "ei";
templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
// Here an existing child is tested for first, unlike in renderTemplate. Either way the result is
// the reused child with new parameters, or a new child that has this component as its parent.
if (templateComponent != null) {
templateComponent.setTemplateParameters(childTemplateParameters);
} else {
templateComponent = new EditIssue_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName, childTemplateParameters);
}
// Registration happens only in the branch that has a current component. This is the same
// registration that renderTemplate's script block relies on for "ii" and "it".
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
} else {
// Without a current component, the constructor that takes a parameter map is used. The child gets
// the default name and is not attached to any parent.
templateComponent = new EditIssue_HtmlTemplateComponent(childTemplateParameters);
}
// Recurses into the child so that its own children are created or reused before rendering.
TemplateComponent.buildComponentTree(templateComponent, builderContext);
} else {
final Map<String, Object> childTemplateParameters1 = new StringHashMap<String, Object>();
childTemplateParameters1.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
childTemplateParameters1.put("asLink", true);
TemplateComponent templateComponent1 = builderContext.getCurrentTemplateComponent();
if (templateComponent1 != null) {
final String childTemplateName1 = "ii";
templateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
if (templateComponent1 != null) {
templateComponent1.setTemplateParameters(childTemplateParameters1);
} else {
templateComponent1 = new IssueId_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName1, childTemplateParameters1);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
} else {
templateComponent1 = new IssueId_HtmlTemplateComponent(childTemplateParameters1);
}
// The id child is built with asLink set to true, matching the parameters used when rendering.
TemplateComponent.buildComponentTree(templateComponent1, builderContext);
final Map<String, Object> childTemplateParameters2 = new StringHashMap<String, Object>();
childTemplateParameters2.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent2 = builderContext.getCurrentTemplateComponent();
if (templateComponent2 != null) {
final String childTemplateName2 = "it";
templateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName2);
if (templateComponent2 != null) {
templateComponent2.setTemplateParameters(childTemplateParameters2);
} else {
templateComponent2 = new IssueTitle_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName2, childTemplateParameters2);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent2.getTemplateName(), templateComponent2);
} else {
templateComponent2 = new IssueTitle_HtmlTemplateComponent(childTemplateParameters2);
}
TemplateComponent.buildComponentTree(templateComponent2, builderContext);
final Map<String, Object> childTemplateParameters3 = new StringHashMap<String, Object>();
childTemplateParameters3.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent3 = builderContext.getCurrentTemplateComponent();
if (templateComponent3 != null) {
final String childTemplateName3 = "ip";
templateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName3);
if (templateComponent3 != null) {
templateComponent3.setTemplateParameters(childTemplateParameters3);
} else {
templateComponent3 = new IconProperties_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName3, childTemplateParameters3);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent3.getTemplateName(), templateComponent3);
} else {
templateComponent3 = new IconProperties_HtmlTemplateComponent(childTemplateParameters3);
}
TemplateComponent.buildComponentTree(templateComponent3, builderContext);
final Map<String, Object> childTemplateParameters4 = new StringHashMap<String, Object>();
childTemplateParameters4.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent4 = builderContext.getCurrentTemplateComponent();
if (templateComponent4 != null) {
final String childTemplateName4 = "iv";
templateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName4);
if (templateComponent4 != null) {
templateComponent4.setTemplateParameters(childTemplateParameters4);
} else {
templateComponent4 = new Visibility_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName4, childTemplateParameters4);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent4.getTemplateName(), templateComponent4);
} else {
templateComponent4 = new Visibility_HtmlTemplateComponent(childTemplateParameters4);
}
TemplateComponent.buildComponentTree(templateComponent4, builderContext);
final Map<String, Object> childTemplateParameters5 = new StringHashMap<String, Object>();
childTemplateParameters5.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent5 = builderContext.getCurrentTemplateComponent();
if (templateComponent5 != null) {
final String childTemplateName5 = "tp";
templateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName5);
if (templateComponent5 != null) {
templateComponent5.setTemplateParameters(childTemplateParameters5);
} else {
templateComponent5 = new TagsPanel_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName5, childTemplateParameters5);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent5.getTemplateName(), templateComponent5);
} else {
templateComponent5 = new TagsPanel_HtmlTemplateComponent(childTemplateParameters5);
}
TemplateComponent.buildComponentTree(templateComponent5, builderContext);
// Same emptiness test as in renderTemplate, so the link panel child is present only when the
// linked issue list is non-empty.
if (!QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"))) {
final Map<String, Object> childTemplateParameters6 = new StringHashMap<String, Object>();
childTemplateParameters6.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
childTemplateParameters6.put("FSI", true);
TemplateComponent templateComponent6 = builderContext.getCurrentTemplateComponent();
if (templateComponent6 != null) {
final String childTemplateName6 = "lp";
templateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName6);
if (templateComponent6 != null) {
templateComponent6.setTemplateParameters(childTemplateParameters6);
} else {
templateComponent6 = new LinkPanel_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName6, childTemplateParameters6);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent6.getTemplateName(), templateComponent6);
} else {
templateComponent6 = new LinkPanel_HtmlTemplateComponent(childTemplateParameters6);
}
TemplateComponent.buildComponentTree(templateComponent6, builderContext);
}
final Map<String, Object> childTemplateParameters7 = new StringHashMap<String, Object>();
childTemplateParameters7.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
childTemplateParameters7.put("fullList", true);
TemplateComponent templateComponent7 = builderContext.getCurrentTemplateComponent();
if (templateComponent7 != null) {
final String childTemplateName7 = "ap";
templateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName7);
if (templateComponent7 != null) {
templateComponent7.setTemplateParameters(childTemplateParameters7);
} else {
templateComponent7 = new AttachmentPanel_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName7, childTemplateParameters7);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent7.getTemplateName(), templateComponent7);
} else {
templateComponent7 = new AttachmentPanel_HtmlTemplateComponent(childTemplateParameters7);
}
// The attachment panel child gets fullList set to true here as well, so its tree matches the
// rendered full list.
TemplateComponent.buildComponentTree(templateComponent7, builderContext);
final Map<String, Object> childTemplateParameters8 = new StringHashMap<String, Object>();
childTemplateParameters8.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
TemplateComponent templateComponent8 = builderContext.getCurrentTemplateComponent();
if (templateComponent8 != null) {
final String childTemplateName8 = "d";
templateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName8);
if (templateComponent8 != null) {
templateComponent8.setTemplateParameters(childTemplateParameters8);
} else {
templateComponent8 = new IssueDescription_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), childTemplateName8, childTemplateParameters8);
}
builderContext.getCurrentTemplateComponent().addChildTemplateComponent(templateComponent8.getTemplateName(), templateComponent8);
} else {
templateComponent8 = new IssueDescription_HtmlTemplateComponent(childTemplateParameters8);
}
// The description child is the last one built, the same as in renderTemplate.
TemplateComponent.buildComponentTree(templateComponent8, builderContext);
}
}

/**
 * No bindings are populated; this component reads parameters and sets no values back from
 * submitted input.
 */
protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
}

/**
 * Factory that returns a configured container. Under a current component it reuses the old child
 * with the same templateName or creates a new one with that parent. Without a current component it
 * returns a standalone instance named "IssueContainer". In every case the given parameters are set
 * on the result before it is returned.
 */
public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
TemplateComponent templateComponent = null;
if (builderContext.getCurrentTemplateComponent() != null) {
// The lookup uses the caller's templateName, so reuse works only if the caller passes the same
// name on every pass.
templateComponent = builderContext.getOldChildTemplateComponent(templateName);
if (templateComponent == null) {
templateComponent = new IssueContainer_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), templateName);
}
} else {
templateComponent = new IssueContainer_HtmlTemplateComponent();
}
// Parameters are set on reused instances too, so values from the previous pass are replaced rather
// than merged.
templateComponent.setTemplateParameters(templateParameters);
return templateComponent;
}
}
