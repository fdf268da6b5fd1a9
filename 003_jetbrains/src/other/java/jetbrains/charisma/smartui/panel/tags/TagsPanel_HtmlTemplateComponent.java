/*
 * Renders the tags of one issue as an HTML panel and lets the user remove a tag from that issue.
 * Before each render, doBeforeRender stores the issue's explicit tags in the template variable
 * "explicitTags", and renderTemplate reads that variable to emit one list item per tag. onEnter
 * gives the "plain" parameter a default, because renderTemplate unboxes it. In non-plain mode each
 * tag links to an issue search; a delete anchor is added when the access check passes, and its
 * "untag" click handler unlinks the tag, commits and refreshes the panel.
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class TagsPanel_HtmlTemplateComponent extends TemplateComponent {

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form of the component: no parent and no action controller, with the template name fixed
   * to "TagsPanel" to match the no-argument constructor.
   */
  public TagsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TagsPanel", templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent() {
    super(null, null, "TagsPanel");
  }

  protected void initEventHandlers() {
    // The handler gets the clicked tag as event parameter 0, which matches the p0 attribute
    // written on the delete anchor in renderTemplate. If the UPDATE access check fails, the click
    // does nothing and no refresh response is added.
    addEventHandler(new TemplateEventHandler(getWidget("untag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "WatchFolder")).isAccessible(OperationImpl.UPDATE, HtmlComponentUtil.getParameter(0, Entity.class))) {
          // Removes the link between the issue's "tags" and the tag's "issues" association ends in
          // one call.
          UndirectedAssociationSemantics.removeManyToMany((Entity) (TagsPanel_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), "tags", "issues",
              HtmlComponentUtil.getParameter(0, Entity.class));
          // Commits the removal before the refresh response is built, so the re-rendered panel
          // reads the changed association.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // Queues a re-render of this component. The element replaced is the one whose id
          // renderTemplate registered with setRefreshElementId.
          Widget.addCommandResponseSafe(TagsPanel_HtmlTemplateComponent.this, (HtmlTemplate.refresh(TagsPanel_HtmlTemplateComponent.this)));
        }
      }
    }));
  }

  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
    // Recomputed from the "issue" parameter on each render. renderTemplate traverses the result
    // twice, first in the isEmpty test and then in the loop, so it must be re-iterable.
    getTemplateVariables().put("explicitTags", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getExplicitTags((Entity) (getTemplateParameters().get("issue"))));
  }

  protected void onEnter() {
    // renderTemplate casts "plain" to Boolean and unboxes it, so a missing value would throw a
    // NullPointerException. It defaults to false, which means full mode with links; a caller may
    // pass true to get text-only tags.
    if ((getTemplateParameters().get("plain") == null)) {
      getTemplateParameters().put("plain", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id combines the labeled input name with the issue, so panels for different issues on one
    // page get different ids. The same two values feed checkId for the div's id attribute below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"),
        ((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))});
    setRefreshElementId(id);
    // When this returns true, hidden rendering or action processing has already handled the
    // request, so no markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;// template is hidden or action is processed
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagsPanel"));
    builderContext.append("\"");
    // p0 carries the issue converted to a string by the typeConvertManager bean and HTML-escaped.
    // This is the same cn/p0 pattern the untag anchor uses for its event parameter.
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"), ((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(" class=\"tagPanel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no explicit tags the whole ul, caption included, is left out. The outer div is still
    // written, so the refresh target exists even when the panel is empty.
    if (!(QueryOperations.isEmpty(((Iterable) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("explicitTags")))))) {
      builderContext.appendIndent();
      builderContext.append("<ul id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("tagsLine", ((Entity) (builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))));
      builderContext.append("\" class=\"attributeList tags\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<li class=\"listCaption\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span>Tags </span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      // Each tag becomes li > div.tagColor with the tag's CSS class > div.tagText > div.tagW.
      // Every increaseIndent here is paired with a decreaseIndent in the closing sequence after
      // the plain/non-plain branch, so the nesting and indentation stay balanced.
      for (Entity explicitTag : ((Iterable<Entity>) (Iterable) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("explicitTags")))) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tagColor ");
        builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(explicitTag, "IssueTag")).getCssClass(explicitTag));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tagText\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"tagW\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Plain mode writes only the escaped tag name, with no delete anchor and no search link.
        if (!(((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain"))))) {
          // The delete anchor is shown only when this check passes for the tag. The click handler
          // repeats the same check before removing anything, so the two conditions should be
          // changed together.
          if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(explicitTag, "WatchFolder")).isAccessible(OperationImpl.UPDATE, explicitTag)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("untag"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // This p0 value is what the untag handler later receives as parameter 0 and reads back
            // as an Entity.
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(explicitTag)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // Passing the tag to checkId makes each delete anchor's id differ per tag within the
            // same panel.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("untag"), explicitTag)));
            builderContext.append("\"");
            builderContext.append(" class=\"delete\"");
            // The href does nothing when followed, so the click acts only through the "untag"
            // widget event named by cn.
            builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(explicitTag)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), explicitTag)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The link points to the "Issues" template with a "projectKey" argument and a query
          // parameter q set to the tag's query, converted through the same typeConvertManager
          // bean. The whole URI is HTML-escaped because it is written inside an attribute.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("q", ((IssueTagImpl) DnqUtils.getPersistentClassInstance(explicitTag, "IssueTag")).getQuery(explicitTag), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          // The name is read with a null default, then escaped before it goes into the anchor
          // text.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(explicitTag, "name", String.class, null)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          // The same escaped name as in the link text, written bare at the tagW level.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(explicitTag, "name", String.class, null)));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Closes the list opened only in the non-empty case, so this must stay inside the same if
      // block.
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Empty: the panel binds no values back from the request.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Inside a render, an existing child component with this templateName is reused when the builder
   * context has one, so it is not rebuilt on each pass; otherwise a new child of the current
   * component is created. With no current component, a root named "TagsPanel" is created and
   * templateName is ignored. In every case the given parameters replace the component's previous
   * ones.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new TagsPanel_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
