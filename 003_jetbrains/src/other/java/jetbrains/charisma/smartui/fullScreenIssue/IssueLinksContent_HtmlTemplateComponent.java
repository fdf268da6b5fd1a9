/*
 * Renders the links panel of one issue as HTML and builds its child component tree. renderTemplate
 * writes one of three outputs: a no-links message, the list of permitted linked issues, or an
 * access message. For the list it places a toolbar child named "tb" and one LinkedIssue child per
 * permitted issue, reusing children from the previous render by name. doBuildComponentTree builds
 * the same children under the same condition without writing markup. Event handlers route client
 * events to refreshAndFocus, focus, issueRefreshed and getLinkTypeName, each of which joins the
 * thread's current transaction or opens its own through the per-request executor.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template parameters read here are "issue", "permittedIssues" (an Iterable of issue entities) and
 * "searchRequest", which onEnter fills when it is absent; the template variable
 * "expanedOrEditIssue" carries state between issueRefreshed calls.
 */
public class IssueLinksContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: attached to a parent component under the given name, with no action controller.
   */
  public IssueLinksContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController)null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController)null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form: driven by an action controller and with no parent component.
   */
  public IssueLinksContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, (TemplateComponent)null, templateName, templateParameters);
  }

  public IssueLinksContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "IssueLinksContent" with no parent or controller; the no-argument
   * constructor below does the same without parameters.
   */
  public IssueLinksContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController)null, (TemplateComponent)null, "IssueLinksContent", templateParameters);
  }

  public IssueLinksContent_HtmlTemplateComponent() {
    super((TemplateActionController)null, (TemplateComponent)null, "IssueLinksContent");
  }

  protected void initEventHandlers() {
    // Click on the "detailLevelLink" widget of the "tb" toolbar child: event parameter 0 becomes
    // the search request's "detailLevel", the session is committed so the change is stored before
    // refreshAndFocus re-renders the panel.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("detailLevelLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.setToOne((Entity)IssueLinksContent_HtmlTemplateComponent.this.getTemplateParameters().get("searchRequest"), "detailLevel", (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        IssueLinksContent_HtmlTemplateComponent.this.refreshAndFocus();
      }
    }));
    // Each method-call event is matched by its path name and calls the method of the same name;
    // arguments come from event parameters prefixed with "__param__".
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshAndFocus")) {
      public void handle() {
        IssueLinksContent_HtmlTemplateComponent.this.refreshAndFocus();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_focus")) {
      public void handle() {
        IssueLinksContent_HtmlTemplateComponent.this.focus();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_issueRefreshed")) {
      public void handle() {
        IssueLinksContent_HtmlTemplateComponent.this.issueRefreshed((Entity)ControllerOperations.getEventParameter("__param__issue", Entity.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getLinkTypeName")) {
      public void handle() {
        // The "outward" parameter arrives as a Boolean and is unboxed before getLinkTypeName is
        // called with the link type.
        IssueLinksContent_HtmlTemplateComponent.this.getLinkTypeName((Entity)ControllerOperations.getEventParameter("__param__linkType", Entity.class), ((Boolean)ControllerOperations.getEventParameter("__param__outward", Boolean.class)).booleanValue());
      }
    });
  }

  /**
   * The executor created here is the one refreshAndFocus, focus, issueRefreshed and
   * getLinkTypeName use to join or open a transaction.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * A null or missing "searchRequest" (Map.get gives null for both) is replaced with the current
   * resident's search request, so rendering and the child components receive that request.
   */
  protected void onEnter() {
    if(EntityOperations.equals((Entity)this.getTemplateParameters().get("searchRequest"), (Object)null)) {
      this.getTemplateParameters().put("searchRequest", SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()));
    }

  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the full labeled name of "issueLinks" and recorded as the
    // refresh element, so a later refresh of this component targets this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinks")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true it has handled the output, and none of the markup below is
    // written.
    if(!this.tryRenderHidden(rootMap, builderContext, id)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The "cn" attribute carries the reference path of "issueLinks" for this component.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueLinks"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinks"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel linksPanel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // First branch: a link count of zero or less renders only the text, and "permittedIssues" is
      // not read at all.
      if(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).linkCount((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) <= 0L) {
        builderContext.appendIndent();
        builderContext.append("Issue has no links");
        builderContext.appendNewLine();
      } else if(QueryOperations.getSize((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedIssues")) > 0) {
        builderContext.appendIndent();
        builderContext.append("<div id=\"");
        // The id "issuesContent" is the same name passed as content to updateIssueList further
        // down, which ties that script to this wrapper.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("issuesContent")));
        builderContext.append("\" class=\"issues-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The toolbar child receives the same searchRequest and issue as this component.
        Map<String, Object> childTemplate = new StringHashMap();
        childTemplate.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplate.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        Object childName = null;
        if(parentTemplateComponent != null) {
          String childTemplateComponent1 = "tb";
          // The "tb" component from the previous render is reused when there is one, so only its
          // parameters are replaced and its other state is kept.
          childName = builderContext.getOldChildTemplateComponent(childTemplateComponent1);
          if(childName == null) {
            childName = new IssueLinksTopToolbar_HtmlTemplateComponent(parentTemplateComponent, childTemplateComponent1, childTemplate);
          } else {
            ((TemplateComponent)childName).setTemplateParameters(childTemplate);
          }
        } else {
          // Without a current component the toolbar is created with no parent and gets the
          // parameters afterwards.
          childName = new IssueLinksTopToolbar_HtmlTemplateComponent();
          ((TemplateComponent)childName).setTemplateParameters(childTemplate);
        }

        ((TemplateComponent)childName).setRefName("tb");
        TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if(parentTemplateComponent1 != null) {
          // Registering the child under its template name makes it one of this component's
          // children, where later lookups by name find it.
          parentTemplateComponent1.addChildTemplateComponent(((TemplateComponent)childName).getTemplateName(), (TemplateComponent)childName);
        }

        TemplateComponent.buildTemplateComponent((TemplateComponent)childName, builderContext);
        // "permittedIssues" is iterated here after getSize read its size; each element becomes one
        // block of two label divs followed by a LinkedIssue child.
        Iterator permittedIssuesIterator = ((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedIssues")).iterator();

        while(permittedIssuesIterator.hasNext()) {
          Entity targetIssue = (Entity)permittedIssuesIterator.next();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"label\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The first label div holds the HTML-escaped id obtained through IssueImpl.getId for the
          // entity in the "issue" parameter.
          builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"label\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Distinct link types among the "issueLinks2" links of "issue" whose "source" is
          // targetIssue, each printed with its inward name. Example: two such links of the same
          // type give a single span.
          Iterator linkTypes = QueryOperations.selectDistinct(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "issueLinks2")), "IssueLink", new QueryTree.LinkEqual("source", targetIssue)), "linkType").iterator();

          Entity linkType;
          while(linkTypes.hasNext()) {
            linkType = (Entity)linkTypes.next();
            builderContext.appendIndent();
            builderContext.append("<span>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Every name, the first included, is written after ", " inside its own span.
            builderContext.append(", ");
            builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getInwardName(linkType)));
            builderContext.append(" ");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }

          // Second pass over the same links, now those whose "target" is targetIssue, printing
          // outward names; the iterator variable is reused.
          linkTypes = QueryOperations.selectDistinct(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "issueLinks2")), "IssueLink", new QueryTree.LinkEqual("target", targetIssue)), "linkType").iterator();

          while(linkTypes.hasNext()) {
            linkType = (Entity)linkTypes.next();
            builderContext.appendIndent();
            builderContext.append("<span>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(", ");
            builderContext.append(HtmlStringUtil.html(((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getOutwardName(linkType)));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          // Each LinkedIssue child gets its own target issue plus this component's searchRequest.
          Map<String, Object> childTemplate1 = new StringHashMap();
          childTemplate1.put("issue", targetIssue);
          childTemplate1.put("searchRequest", (Entity)((IssueLinksContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("searchRequest"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent linkedIssue;
          if(currentTemplateComponent != null) {
            // The child name is built from "i" and the target issue, so each issue has its own
            // name and its component from the previous render is reused; issueRefreshed looks
            // children up by the same name.
            String linkedIssueTemplateComponent = ParameterUtil.getParameterString("i", new Object[]{targetIssue});
            linkedIssue = builderContext.getOldChildTemplateComponent(linkedIssueTemplateComponent);
            if(linkedIssue == null) {
              linkedIssue = new LinkedIssue_HtmlTemplateComponent(currentTemplateComponent, linkedIssueTemplateComponent, childTemplate1);
            } else {
              linkedIssue.setTemplateParameters(childTemplate1);
            }
          } else {
            linkedIssue = new LinkedIssue_HtmlTemplateComponent();
            linkedIssue.setTemplateParameters(childTemplate1);
          }

          linkedIssue.setRefName("i");
          // The target issue is also set as the call parameter of the child.
          linkedIssue.setCallParam(targetIssue);
          TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if(parentTemplateComponent2 != null) {
            parentTemplateComponent2.addChildTemplateComponent(linkedIssue.getTemplateName(), linkedIssue);
          }

          TemplateComponent.buildTemplateComponent(linkedIssue, builderContext);
        }

        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script goes into the "__JAVASCRIPT_CONTENT__" block instead of the markup; it sets
        // up the issue list over "issuesContent" with the given CSS class names and focusOnLoad
        // true.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("charisma.smartui.App.APP.updateIssueList({content: \"issuesContent\", selectedItemClass: \"selected\", outlineItemClass: \"create\", checkedItemClass: \"checked\", focusedItemClass: \"focused\", focusOnLoad: true});");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Access is restricted.");
        builderContext.appendNewLine();
      }

      // Closes the "jt-panel-content" div and then the outer div, undoing the two increaseIndent
      // calls made when they were opened.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Uses the same condition as the list branch of renderTemplate (link count above zero and a
   * non-empty "permittedIssues"), so the toolbar and LinkedIssue children exist exactly when that
   * branch would render them; both conditions must change together.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).linkCount((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) > 0L && QueryOperations.getSize((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedIssues")) > 0) {
      Map childTemplate = new StringHashMap();
      childTemplate.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplate.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent topToolbarTemplateComponent = null;
      if(parentTemplateComponent != null) {
        String childTemplateComponent1 = "tb";
        // As in renderTemplate, an old "tb" child is reused and only its parameters are replaced.
        topToolbarTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateComponent1);
        if(topToolbarTemplateComponent != null) {
          topToolbarTemplateComponent.setTemplateParameters(childTemplate);
        } else {
          topToolbarTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(parentTemplateComponent, childTemplateComponent1, childTemplate);
        }

        parentTemplateComponent.addChildTemplateComponent(topToolbarTemplateComponent.getTemplateName(), topToolbarTemplateComponent);
      } else {
        // Without a current component the toolbar is created through its parameter constructor and
        // has no parent.
        topToolbarTemplateComponent = new IssueLinksTopToolbar_HtmlTemplateComponent(childTemplate);
      }

      // Builds the toolbar's own subtree before any linked issue child is handled.
      TemplateComponent.buildComponentTree(topToolbarTemplateComponent, builderContext);
      Iterator permittedIssuesIterator = ((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedIssues")).iterator();

      while(permittedIssuesIterator.hasNext()) {
        Entity targetIssue = (Entity)permittedIssuesIterator.next();
        Map<String, Object> childTemplate1 = new StringHashMap();
        childTemplate1.put("issue", targetIssue);
        childTemplate1.put("searchRequest", (Entity)((IssueLinksContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("searchRequest"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        Object linkedIssueTemplateComponent = null;
        if(currentTemplateComponent != null) {
          // Same "i"-plus-issue naming as renderTemplate, so the component tree and the rendered
          // markup address the same child for each issue.
          String linkedIssueTemplateComponent1 = ParameterUtil.getParameterString("i", new Object[]{targetIssue});
          linkedIssueTemplateComponent = builderContext.getOldChildTemplateComponent(linkedIssueTemplateComponent1);
          if(linkedIssueTemplateComponent != null) {
            ((TemplateComponent)linkedIssueTemplateComponent).setTemplateParameters(childTemplate1);
          } else {
            linkedIssueTemplateComponent = new LinkedIssue_HtmlTemplateComponent(currentTemplateComponent, linkedIssueTemplateComponent1, childTemplate1);
          }

          currentTemplateComponent.addChildTemplateComponent(((TemplateComponent)linkedIssueTemplateComponent).getTemplateName(), (TemplateComponent)linkedIssueTemplateComponent);
        } else {
          linkedIssueTemplateComponent = new LinkedIssue_HtmlTemplateComponent(childTemplate1);
        }

        // Each LinkedIssue child builds its own subtree in turn.
        TemplateComponent.buildComponentTree((TemplateComponent)linkedIssueTemplateComponent, builderContext);
      }
    }

  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When the thread's session is the executor's own session it is reused; otherwise prolog opens
   * one, start begins work and epilog in finally closes it. In an own transaction any error goes
   * to handleException and ends as DoNothingException; in a shared one runtime exceptions
   * propagate unchanged and others are wrapped in RuntimeException.
   */
  public void refreshAndFocus() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if(useExec) {
        exec.start();
      }

      // Queues a response that re-renders this component, then focus queues its script after it.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      this.focus();
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }

      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }

      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }

    }

  }

  /**
   * Reached from refreshAndFocus and from the "methodCall_focus" event, with the same transaction
   * handling as refreshAndFocus.
   */
  private void focus() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if(useExec) {
        exec.start();
      }

      // Sends a script for the browser to evaluate: after a 22 millisecond timeout it focuses the
      // app's issuesList, and the "il &&" test skips the call when no list is present.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("var il = charisma.smartui.App.APP.issuesList;");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("il && il.focus();");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 22);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }

      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }

      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }

    }

  }

  /**
   * Example: with issue A recorded, a call for B closes A's child when its "descriptionExpanded"
   * is true and then records B; a second call for B closes nothing, since the recorded issue
   * equals the argument.
   */
  public void issueRefreshed(Entity issue) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    try {
      if(useExec) {
        exec.start();
      }

      // Acts only when a different issue was recorded before, and the recorded issue's "i" child
      // exists with "descriptionExpanded" true. That child's description is then closed. The value
      // must be set on the child, because a null fails the Boolean unboxing.
      if(!EntityOperations.equals((Entity)this.getTemplateVariables().get("expanedOrEditIssue"), (Object)null) && !EntityOperations.equals((Entity)this.getTemplateVariables().get("expanedOrEditIssue"), issue) && (LinkedIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{(Entity)this.getTemplateVariables().get("expanedOrEditIssue")})) != null && ((Boolean)((LinkedIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{(Entity)this.getTemplateVariables().get("expanedOrEditIssue")}))).getTemplateParameters().get("descriptionExpanded")).booleanValue()) {
        ((LinkedIssue_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("i", new Object[]{(Entity)this.getTemplateVariables().get("expanedOrEditIssue")}))).closeIssue();
      }

      // The argument is recorded on every successful call, including when nothing was closed, so
      // the next call compares against it.
      this.getTemplateVariables().put("expanedOrEditIssue", issue);
    } catch (Throwable ex) {
      if(useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }

      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }

      throw new RuntimeException(ex);
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }

    }

  }

  /**
   * Returns the link type name with its first character upper-cased and a colon appended. The
   * outward name is used when outward is true or the type is not directed; the inward name only
   * for a directed type with outward false. Example: a directed type, outward false, inward name
   * "is duplicated by" gives "Is duplicated by:"; an empty name gives ":".
   */
  public String getLinkTypeName(Entity linkType, boolean outward) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }

    String result;
    try {
      if(useExec) {
        exec.start();
      }

      StringBuilder builder = new StringBuilder();
      // "directed" is read as a Boolean with a null default and then unboxed to choose between the
      // two names.
      String name = outward || !((Boolean)PrimitiveAssociationSemantics.get(linkType, "directed", Boolean.class, (Boolean)null)).booleanValue()?((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getOutwardName(linkType):((IssueLinkTypeImpl)DnqUtils.getPersistentClassInstance(linkType, "IssueLinkType")).getInwardName(linkType);
      builder.append(StringUtils.substring(name, 0, 1).toUpperCase()).append(StringUtils.substring(name, 1)).append(':');
      result = builder.toString();
    } catch (Throwable ex) {
      // Same error policy as the other methods, written with the test reversed: in a shared
      // transaction the error propagates, in an own one it goes to handleException and ends as
      // DoNothingException.
      if(!useExec) {
        if(ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }

        throw new RuntimeException(ex);
      }

      exec.handleException(ex);
      throw new DoNothingException();
    } finally {
      if(useExec) {
        exec.epilog(tran);
      }

    }

    // Reached only when the try block completed, since every catch path throws.
    return result;
  }

  /**
   * Factory for placing this component inside another template: under a current component it
   * reuses the old child of that name or creates one attached to it; without one it makes a
   * detached instance named "IssueLinksContent". In every case the given parameters replace the
   * previous ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new IssueLinksContent_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueLinksContent_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
