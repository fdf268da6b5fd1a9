/*
 * Renders the links panel of one issue as HTML: the issue's meta issue, its subtasks, and, for
 * each issue link type, the outward and inward links the current user may read, with each entry
 * drawn by a child Link_HtmlTemplateComponent. onEnter seeds the page size showDelta (20) and an
 * empty per-section count map. initTemplateVariables then stores metaIssue, subtasks and links;
 * getPermittedLinks also stores hasLinks, which renderTemplate and doBuildComponentTree read.
 * getAllLinks narrows links by link type and direction, getLinksToShow and hasMore page that
 * result by the count from getShow, and the two show-more click handlers raise the count and
 * refresh the panel.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.impl.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * All state lives in template parameters (issue, FSI, lightVersion) and template variables
 * (showDelta, show, metaIssue, subtasks, links, hasLinks); no fields are declared here, and every
 * data method takes its session from the inherited executor assigned in createExecutor.
 */
public class LinkPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which controller, parent, template name and parameters they
   * hand to TemplateComponent; a null controller or parent is passed where the caller supplies
   * none.
   */
  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone panel with no controller or parent, named "LinkPanel"; the no-argument form below
   * is what getTemplateComponent uses when the builder has no current component.
   */
  public LinkPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkPanel", templateParameters);
  }
  public LinkPanel_HtmlTemplateComponent() {
    super(null, null, "LinkPanel");
  }
  /**
   * Registers two click handlers for the show-more anchors, plus one handler per helper method so
   * the client can call it by event path.
   */
  protected void initEventHandlers() {
    // Click on the inward show-more anchor. Parameters 0, 1 and 2 match the p0, p1 and p2
    // attributes rendered on that anchor: the link type name, the link type entity and the
    // direction, which is false here. Name plus direction forms the show-map key, so "Relates"
    // with false becomes "Relatesfalse".
    addEventHandler(new TemplateEventHandler(((Widget)getWidget("showMore2")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Current page size for this section: the stored count, or showDelta (20) when nothing has
        // been stored yet.
        int show = getShow(HtmlComponentUtil.<String>getParameter(0, String.class) + HtmlComponentUtil.<Boolean>getParameter(2, boolean.class));
        // Grows the count only while links remain beyond it. With 45 links and showDelta 20:
        // skipping 20 leaves 25, so the count becomes 40; skipping 40 leaves 5, so it becomes 60;
        // skipping 60 leaves none, so later clicks store nothing and send no refresh.
        if (!(QueryOperations.isEmpty(QueryOperations.skip(getAllLinks(HtmlComponentUtil.<Entity>getParameter(1, Entity.class), HtmlComponentUtil.<Boolean>getParameter(2, boolean.class)), show)))) {
          // Writes under the same name-plus-direction key that getShow is given by getLinksToShow
          // and hasMore; building the key any other way would leave the new count unread.
          MapSequence.fromMap(((Map)getTemplateVariables().get("show"))).put(HtmlComponentUtil.<String>getParameter(0, String.class) + HtmlComponentUtil.<Boolean>getParameter(2, boolean.class), show + ((Integer)getTemplateVariables().get("showDelta")));
          // Queues a refresh of this component, so the panel is rendered again through
          // renderTemplate, which then reads the larger count.
          Widget.addCommandResponseSafe(LinkPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(LinkPanel_HtmlTemplateComponent.this));
        }
      }
    }));
    // Click on the outward show-more anchor; it is identical to the inward handler except that the
    // direction parameter arrives as true. A change to one handler must be matched in the other.
    addEventHandler(new TemplateEventHandler(((Widget)getWidget("showMore")).getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        int show = getShow(HtmlComponentUtil.<String>getParameter(0, String.class) + HtmlComponentUtil.<Boolean>getParameter(2, boolean.class));
        if (!(QueryOperations.isEmpty(QueryOperations.skip(getAllLinks(HtmlComponentUtil.<Entity>getParameter(1, Entity.class), HtmlComponentUtil.<Boolean>getParameter(2, boolean.class)), show)))) {
          MapSequence.fromMap(((Map)getTemplateVariables().get("show"))).put(HtmlComponentUtil.<String>getParameter(0, String.class) + HtmlComponentUtil.<Boolean>getParameter(2, boolean.class), show + ((Integer)getTemplateVariables().get("showDelta")));
          Widget.addCommandResponseSafe(LinkPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(LinkPanel_HtmlTemplateComponent.this));
        }
      }
    }));
    // Each method-call handler reads its arguments from event parameters named "__param__" plus
    // the argument name, calls the helper, and discards the return value.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getPermittedLinks")) {
      public void handle() {
        getPermittedLinks();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getLinksToShow")) {
      public void handle() {
        getLinksToShow(ControllerOperations.<String>getEventParameter("__param__linkName", String.class), ControllerOperations.<Entity>getEventParameter("__param__linkType", Entity.class), ControllerOperations.<Boolean>getEventParameter("__param__outward", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hasMore")) {
      public void handle() {
        hasMore(ControllerOperations.<String>getEventParameter("__param__linkName", String.class), ControllerOperations.<Entity>getEventParameter("__param__linkType", Entity.class), ControllerOperations.<Boolean>getEventParameter("__param__outward", Boolean.class));
      }
    });
    // getShow receives the link name as sent, with no direction appended here, so a client calling
    // it directly must send the already-combined key, such as "Relatestrue".
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getShow")) {
      public void handle() {
        getShow(ControllerOperations.<String>getEventParameter("__param__linkName", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getAllLinks")) {
      public void handle() {
        getAllLinks(ControllerOperations.<Entity>getEventParameter("__param__linkType", Entity.class), ControllerOperations.<Boolean>getEventParameter("__param__outward", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toName")) {
      public void handle() {
        toName(ControllerOperations.<Entity>getEventParameter("__param__linkType", Entity.class), ControllerOperations.<Boolean>getEventParameter("__param__outward", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toId")) {
      public void handle() {
        toId(ControllerOperations.<Entity>getEventParameter("__param__issueLink", Entity.class), ControllerOperations.<Entity>getEventParameter("__param__issue", Entity.class));
      }
    });
  }
  /**
   * Every helper below reads this executor to find or open a session, so it must be assigned
   * before any of them runs.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  /**
   * Order matters: links is computed by getPermittedLinks, which also stores hasLinks. getAllLinks
   * later filters the stored links value, so getLinksToShow, hasMore and the click handlers depend
   * on this method having run.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Keeps the meta issue only when one exists and the current user may read it; otherwise it
    // stores null, which hides the Meta Issue caption and its child in both renderTemplate and
    // doBuildComponentTree.
    getTemplateVariables().put("metaIssue", !(EntityOperations.equals(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "metaIssue"), null)) && (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "metaIssue"), "Issue"))).isAccessible(OperationImpl.READ, AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "metaIssue")) ? AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "metaIssue") : null);
    // Subtasks are passed through the current user's applyPermissions, so the panel lists only the
    // subtasks that call lets through.
    getTemplateVariables().put("subtasks", ((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).<Entity>applyPermissions(new StaticTypedIterableDecorator("Issue", (Iterable)AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "subtasks")), CurrentUserResidence.getResident()));
    // The cast is needed because the builder context returns the component as TemplateComponent,
    // while getPermittedLinks is declared on this class.
    getTemplateVariables().put("links", ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPermittedLinks());
  }
  /**
   * Fills in defaults so the later Boolean casts in renderTemplate and in the child parameters
   * find a value instead of null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("FSI") == null) {
      getTemplateParameters().put("FSI", false);
    }
    if (getTemplateParameters().get("lightVersion") == null) {
      getTemplateParameters().put("lightVersion", false);
    }
    // showDelta is both the starting page size of every section and the increment a show-more
    // click adds: sections start at 20 links, then 40, then 60.
    getTemplateVariables().put("showDelta", 20);
    // Maps a "name plus direction" key to the number of links shown in that section; it starts
    // empty, so every section begins at showDelta.
    getTemplateVariables().put("show", MapSequence.fromMap(new HashMap<String, Integer>()));
    if (((Boolean)getTemplateParameters().get("lightVersion")) == null) {
      getTemplateParameters().put("lightVersion", false);
    }
  }
  /**
   * Writes the panel HTML. The list is written only when there are permitted links, a readable
   * meta issue, or visible subtasks; otherwise only an empty div is output. Children are created
   * or reused under the same names that doBuildComponentTree uses.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id combines the "linksPanel" input name with the issue, so panels for different
    // issues on one page get different ids; the same id becomes the refresh target.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPanel"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled this component, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("linksPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue in its typeConvertManager string form, HTML-escaped, as the panel's
    // parameter.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPanel"), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // hasLinks is unboxed here, so getPermittedLinks must already have stored it during
    // initTemplateVariables; the same three-way test guards doBuildComponentTree.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("hasLinks")) || !(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("metaIssue")), null)) || !(QueryOperations.isEmpty(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("subtasks"))))) {
      // The FSI header with its "(show as list)" anchor is written only when FSI is true; onEnter
      // defaults it to false.
      if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("FSI"))) {
        builderContext.appendIndent();
        builderContext.append("<h3>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Links");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showLinksTab"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showLinksTab"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(show as list)");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h3>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // The list id is built from "linkList" and the issue, separate from the div's id.
      builderContext.append("<ul id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("linkList", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\" class=\"attributeList links\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Meta issue section: a caption and a single child, because metaIssue is non-null only when
      // the issue has one and it is readable.
      if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("metaIssue")), null))) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"listCaption\">Meta Issue:</li>");
        builderContext.appendNewLine();
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("targetIssue", AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "metaIssue"));
        // linkKey marks meta and subtask entries; the link-type entries below pass an issueLink
        // instead.
        childTemplateParameters.put("linkKey", "meta");
        childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // A fixed child name is enough because there is at most one meta issue entry.
          String childTemplateName = "mi";
          // Reuses the child built under this name on the previous pass and only replaces its
          // parameters; a new Link component is created only when none exists under that name.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component the child is created unattached, and its parameters are
          // set afterwards.
          childTemplateComponent = new Link_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("mi");
        // Registers the child with the current component under its template name.
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Renders the child into the same builder, at this position inside the list.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      if (!(QueryOperations.isEmpty(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("subtasks"))))) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"listCaption\">Subtasks:</li>");
        builderContext.appendNewLine();
        // One child per readable subtask, in the order the permission-filtered iterable yields
        // them.
        for (Entity subtask : ((Iterable<Entity>)((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("subtasks")))) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("targetIssue", subtask);
          childTemplateParameters.put("linkKey", "sub");
          childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The child name is derived from the "s" prefix and the subtask, so each subtask keeps
            // its own child between passes.
            String childTemplateName = ParameterUtil.getParameterString("s", new Object[]{subtask});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Link_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("s");
          // The subtask is recorded as the child's call parameter alongside the shared "s" ref
          // name.
          childTemplateComponent.setCallParam(subtask);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.appendNewLine();
        }
      }
      // Every IssueLinkType is visited; each one yields at most an outward section and an inward
      // section, and a section is written only when its page of links is non-empty.
      for (Entity linkType : new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())) {
        builderContext.appendIndent();
        builderContext.append("<!--outward-->");
        builderContext.appendNewLine();
        // getLinksToShow is evaluated here for the emptiness test and again for the loop; each
        // call recomputes getAllLinks and getShow, so both see the same count.
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, true)))) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"listCaption\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Caption text comes from toName, e.g. "Relates to:", HTML-escaped.
          builderContext.append(HtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toName(linkType, true)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
          for (Entity issueLink : ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, true)) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            // targetIssue is the issue returned by getLinkedIssue for this link relative to the
            // panel issue, which is what the child renders as the linked entry.
            childTemplateParameters.put("targetIssue", (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).<Entity>getLinkedIssue(issueLink, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
            childTemplateParameters.put("issueLink", issueLink);
            childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              // The child name is derived from "ol" and toId(link, linked issue), i.e.
              // "link__issue", so each outward link keeps a distinct child between passes.
              String childTemplateName = ParameterUtil.getParameterString("ol", new Object[]{((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toId(issueLink, (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).<Entity>getLinkedIssue(issueLink, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("ol");
            // The same toId string is recorded as the call parameter, matching the name used for
            // lookup.
            childTemplateComponent.setCallParam(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toId(issueLink, (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).<Entity>getLinkedIssue(issueLink, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          // The moreLinks item is always written for a non-empty section; only the anchor inside
          // it depends on hasMore.
          builderContext.append("<li class=\"moreLinks\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // hasMore is true only when links remain past the current count, so a section holding
          // exactly 20 links shows no anchor at the default size.
          if (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasMore(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, true)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // The anchor's cn and its p0 to p2 attributes (name, link type, true) are what the
            // showMore click handler reads back as parameters 0 to 2.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMore"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            builderContext.append(" p2=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(true)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // The id combines the showMore input name with the name, type and direction, so each
            // section's anchor gets its own id.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showMore"), PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, true)));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" cn=\"");
            // The loading span carries the same three parameters under its own "loading" ref.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loading"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            builderContext.append(" p2=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(true)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loading"), PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, true)));
            builderContext.append("\"");
            builderContext.append(" class=\"loading\"");
            builderContext.append(">&nbsp;</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // The label shows the increment, not the remaining count: "20 more »" even when only 5
            // links remain.
            builderContext.append(HtmlStringUtil.html(((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("showDelta"))));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" more ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("&raquo;");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        // Inward section. For undirected link types getAllLinks returns an empty iterable here, so
        // those links appear only once, in the outward section.
        builderContext.append("<!--inward-->");
        builderContext.appendNewLine();
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, false)))) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"listCaption\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Passing false selects the inward name, but only when the type is directed, which is
          // the only case that reaches this point.
          builderContext.append(HtmlStringUtil.html(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toName(linkType, false)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
          for (Entity issueLink : ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, false)) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("targetIssue", (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).<Entity>getLinkedIssue(issueLink, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
            childTemplateParameters.put("issueLink", issueLink);
            childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              // The inward child name is derived from "il" and toId(link, source); for inward
              // links getAllLinks keeps only directed links whose target is the panel issue, so
              // source is the other end of the link.
              String childTemplateName = ParameterUtil.getParameterString("il", new Object[]{((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toId(issueLink, AssociationSemantics.getToOne(issueLink, "source"))});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("il");
            // Call parameter mirrors the "il" name, using the link's source as above.
            childTemplateComponent.setCallParam(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toId(issueLink, AssociationSemantics.getToOne(issueLink, "source")));
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<li class=\"moreLinks\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Same paging test as the outward section, with direction false, so inward and outward
          // counts are kept separately.
          if (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasMore(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, false)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // showMore2 anchor; p2 is false, which the inward click handler uses to build the
            // "namefalse" key.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMore2"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            builderContext.append(" p2=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(false)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showMore2"), PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, false)));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loading2"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(linkType)));
            builderContext.append("\"");
            builderContext.append(" p2=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(false)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loading2"), PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, false)));
            builderContext.append("\"");
            builderContext.append(" class=\"loading\"");
            builderContext.append(">&nbsp;</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" Show ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Inward label reads "Show 20 more »", again showing the increment rather than the
            // number remaining.
            builderContext.append(HtmlStringUtil.html(((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("showDelta"))));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" more ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("&raquo;");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the child component tree without producing HTML. It repeats renderTemplate's guard,
   * loops and child names ("mi", "s", "ol", "il"), so a change to one must be mirrored in the
   * other, or getOldChildTemplateComponent will look up names the other pass never created.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same three-way guard as renderTemplate; hasLinks must already be stored by
    // getPermittedLinks.
    if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("hasLinks")) || !(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("metaIssue")), null)) || !(QueryOperations.isEmpty(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("subtasks"))))) {
      if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("metaIssue")), null))) {
        Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
        childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters.put("targetIssue", AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "metaIssue"));
        childTemplateParameters.put("linkKey", "meta");
        childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "mi";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is registered on the current component directly
          // inside the branch that found it non-null.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component the parameters go through the constructor and the child
          // stays unattached.
          childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses so the child can build its own subtree.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      if (!(QueryOperations.isEmpty(((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("subtasks"))))) {
        // One child per subtask, named from "s" and the subtask exactly as in renderTemplate.
        for (Entity subtask : (Iterable<Entity>)((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("subtasks"))) {
          Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
          childTemplateParameters.put("targetIssue", subtask);
          childTemplateParameters.put("linkKey", "sub");
          childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("s", new Object[]{subtask});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
      // Outward then inward per link type, with the same emptiness tests and toId-based names as
      // the rendering pass.
      for (Entity linkType : new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())) {
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, true)))) {
          for (Entity issueLink : ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, true)) {
            Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("targetIssue", (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).<Entity>getLinkedIssue(issueLink, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
            childTemplateParameters.put("issueLink", issueLink);
            childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = ParameterUtil.getParameterString("ol", new Object[]{((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toId(issueLink, (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).<Entity>getLinkedIssue(issueLink, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
        if (!(QueryOperations.isEmpty(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, false)))) {
          for (Entity issueLink : ((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getLinksToShow(PrimitiveAssociationSemantics.<String>get(linkType, "name", String.class, null), linkType, false)) {
            Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
            childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
            childTemplateParameters.put("targetIssue", (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue"))).<Entity>getLinkedIssue(issueLink, ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
            childTemplateParameters.put("issueLink", issueLink);
            childTemplateParameters.put("lightVersion", ((Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion")));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              // The inward name uses the link's source, matching renderTemplate.
              String childTemplateName = ParameterUtil.getParameterString("il", new Object[]{((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).toId(issueLink, AssociationSemantics.getToOne(issueLink, "source"))});
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childTemplateComponent = new Link_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              }
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              childTemplateComponent = new Link_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          }
        }
      }
    }
  }
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  /**
   * Computes the links the panel may show and, as a side effect, stores hasLinks. A draft issue
   * uses its own issueLinks2 filtered by the readability of the other end; any other issue starts
   * from its linked issues that the current user's permissions let through.
   */
  public Iterable<Entity> getPermittedLinks() {
    // Session handling shared by every helper: when the thread's session is this executor's
    // session, it is joined and left open; otherwise prolog opens one, start begins it, and the
    // finally block always calls epilog on it.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Entity i = ((Entity)getTemplateParameters().get("issue"));
      // Drafts take a separate path that filters the issue's own issueLinks2 entry by entry.
      if (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(i, "Issue")).isDraft(i)) {
        final Iterable<Entity> permittedLinks = Sequence.fromIterable(((Iterable<Entity>)new StaticTypedIterableDecorator("IssueLink", (Iterable)AssociationSemantics.<Entity>getToMany(i, "issueLinks2")))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            Entity opposite = (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(i, "Issue"))).<Entity>getLinkedIssue(it, i);
            // A link is kept only when the other end exists and the user may read it; a link whose
            // other end resolves to null is dropped.
            return !(EntityOperations.equals(opposite, null)) && (((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(opposite, "Issue"))).isAccessible(OperationImpl.READ, opposite);
          }
        });
        // hasLinks is true exactly when at least one link passed the filter.
        getTemplateVariables().put("hasLinks", !(QueryOperations.isEmpty(permittedLinks)));
        return permittedLinks;
      }
      // Non-draft path: the linked issues are narrowed by the current user's applyPermissions
      // before any link is looked at.
      final Iterable<Entity> permittedLinkedIssues = ((UserImpl)DnqUtils.<Entity>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).<Entity>applyPermissions((((IssueImpl)DnqUtils.<Entity>getPersistentClassInstance(i, "Issue"))).<Entity>getLinkedIssues(i), CurrentUserResidence.getResident());
      // No permitted linked issue: hasLinks is false and a typed empty IssueLink iterable is
      // returned, so later filters in getAllLinks still have an IssueLink source.
      if (QueryOperations.isEmpty(permittedLinkedIssues)) {
        getTemplateVariables().put("hasLinks", false);
        return new StaticTypedIterableDecorator("IssueLink", EntityIterableBase.EMPTY);
      }
      getTemplateVariables().put("hasLinks", true);
      // Collects the distinct issueLinks2 entries of the permitted issues and keeps those whose
      // source or target is this issue. Example: with this issue linked to readable A and
      // unreadable B, and A also linked to C, only the A link to this issue survives.
      return new TreeKeepingEntityIterable(QueryOperations.selectManyDistinct(permittedLinkedIssues, "issueLinks2"), "IssueLink", new QueryTree.Or(new QueryTree.LinkEqual("source", i), new QueryTree.LinkEqual("target", i)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns at most the current count of this section's links. linkName and outward are joined
   * into the show-map key, so "Relates" with true reads the count stored under "Relatestrue",
   * which defaults to 20.
   */
  public Iterable<Entity> getLinksToShow(String linkName, Entity linkType, boolean outward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Iterable<Entity> links = getAllLinks(linkType, outward);
      // take is applied to the filtered links, so the page always starts at the first link and
      // grows from there.
      return QueryOperations.take(links, getShow(linkName + outward));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * True when links remain past the current count: 21 links with a count of 20 gives true, while
   * exactly 20 gives false.
   */
  public boolean hasMore(String linkName, Entity linkType, boolean outward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return !(QueryOperations.isEmpty(QueryOperations.skip(getAllLinks(linkType, outward), getShow(linkName + outward))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns the stored count for the key, or showDelta when no count is stored. The caller must
   * pass the combined name-plus-direction key; this method appends nothing itself.
   */
  private int getShow(String linkName) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Both showDelta and show are set in onEnter, so this method relies on onEnter having run
      // first.
      int show = ((Integer)getTemplateVariables().get("showDelta"));
      Map<String, Integer> shw = ((Map)getTemplateVariables().get("show"));
      if (MapSequence.fromMap(shw).containsKey(linkName)) {
        show = MapSequence.fromMap(shw).get(linkName);
      }
      return show;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Filters the stored links variable by link type and direction. Directed types split by which
   * end is the panel issue: source for outward and target for inward. Undirected types put every
   * matching link under outward and return nothing for inward.
   */
  private Iterable<Entity> getAllLinks(Entity linkType, boolean outward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Iterable<Entity> links;
      if (outward) {
        // directed is unboxed into a primitive boolean, so the link type's directed value must be
        // set.
        if ((boolean)PrimitiveAssociationSemantics.<Boolean>get(linkType, "directed", Boolean.class, null)) {
          // Outward directed: links of this type that start at the panel issue.
          links = new TreeKeepingEntityIterable(((Iterable<Entity>)getTemplateVariables().get("links")), "IssueLink", new QueryTree.And(new QueryTree.LinkEqual("linkType", linkType), new QueryTree.LinkEqual("source", ((Entity)getTemplateParameters().get("issue")))));
        } else {
          // Outward undirected: every link of this type, whichever end the panel issue is on.
          links = new TreeKeepingEntityIterable(((Iterable<Entity>)getTemplateVariables().get("links")), "IssueLink", new QueryTree.LinkEqual("linkType", linkType));
        }
      } else {
        if ((boolean)PrimitiveAssociationSemantics.<Boolean>get(linkType, "directed", Boolean.class, null)) {
          // Inward directed: links of this type that end at the panel issue.
          links = new TreeKeepingEntityIterable(((Iterable<Entity>)getTemplateVariables().get("links")), "IssueLink", new QueryTree.And(new QueryTree.LinkEqual("linkType", linkType), new QueryTree.LinkEqual("target", ((Entity)getTemplateParameters().get("issue")))));
        } else {
          // Inward undirected: a typed empty iterable, so the inward section is skipped for these
          // types.
          links = new StaticTypedIterableDecorator("IssueLink", EntityIterableBase.EMPTY);
        }
      }
      return links;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Builds a section caption: the inward name for an inward directed type, otherwise the outward
   * name, with its first character upper-cased and a colon appended.
   */
  private String toName(Entity linkType, boolean outward) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      StringBuilder builder = new StringBuilder();
      // Undirected types always use the outward name, even when false is passed for the direction.
      String name = !(outward) && (boolean)PrimitiveAssociationSemantics.<Boolean>get(linkType, "directed", Boolean.class, null) ? (((IssueLinkTypeImpl)DnqUtils.<Entity>getPersistentClassInstance(linkType, "IssueLinkType"))).<Entity>getInwardName(linkType) : (((IssueLinkTypeImpl)DnqUtils.<Entity>getPersistentClassInstance(linkType, "IssueLinkType"))).<Entity>getOutwardName(linkType);
      // Example: an outward name "relates to" becomes "Relates to:".
      builder.append((StringUtils.substring(name, 0, 1)).toUpperCase()).append(StringUtils.substring(name, 1)).append(":");
      return builder.toString();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Joins the typeConvertManager strings of the link and the issue with "__"; the result names and
   * tags the "ol" and "il" children, so it must be the same for the same pair on every pass.
   */
  private String toId(Entity issueLink, Entity issue) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(issueLink) + "__" + ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(issue);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Returns a panel for the given name: the child built under that name on the previous pass when
   * there is a current component and one exists, a new child of the current component otherwise,
   * or an unattached "LinkPanel" when there is no current component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new LinkPanel_HtmlTemplateComponent();
    }
    // Parameters are set in every case, so a reused panel always receives the caller's new
    // parameters.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
