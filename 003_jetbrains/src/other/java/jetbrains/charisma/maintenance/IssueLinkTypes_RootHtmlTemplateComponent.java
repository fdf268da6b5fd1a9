/*
 * Renders an admin panel that lists every IssueLinkType entity in an HTML table with create, edit
 * and remove actions, and embeds an EditIssueLinkTypeDialog child component. renderTemplate writes
 * the markup through TBuilderContext, and each action link carries a cn reference path, plus a p0
 * entity parameter on per-row links, that the click handlers registered in initEventHandlers read
 * back. Remove deletes the entity, commits, and refreshes the panel. Edit and create open the
 * child dialog, whose callback queues a message and a refresh. Rows alternate styling through the
 * shared "odd" template variable: initTemplateVariables resets it and isOdd toggles it once per
 * row. The dialog must be registered as a child, by doBuildComponentTree or renderTemplate, before
 * any handler looks it up by name.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "IssueLinkTypes" template; it runs its own methods through a
 * per-request transaction executor.
 */
public class IssueLinkTypes_RootHtmlTemplateComponent extends TemplateComponent {

  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-level construction with an action controller and no parent; initTemplateParameters then
   * starts from an empty map.
   */
  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinkTypes_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "IssueLinkTypes" with no controller and no parent, as do the
   * standalone creations in getTemplateComponent.
   */
  public IssueLinkTypes_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinkTypes", templateParameters);
  }

  public IssueLinkTypes_RootHtmlTemplateComponent() {
    super(null, null, "IssueLinkTypes");
  }

  /**
   * Each handler is keyed by a widget's event name, or by a method-call event path, so a client
   * event reaches the matching closure below.
   */
  @Override
  protected void initEventHandlers() {
    // Parameter 0 is the entity serialized into the link's p0 attribute during rendering. The
    // intermediate commit makes the removal persistent before the refresh is queued. The Remove
    // link is rendered only for types whose link count is zero.
    addEventHandler(new TemplateEventHandler(this.getWidget("removeLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EntityOperations.remove((Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));
      }
    }));
    // Looks up the dialog child by the name under which renderTemplate and doBuildComponentTree
    // register it, then opens it on the clicked entity. The callback runs with the dialog's
    // resulting entity, which is unused here. It queues an info message with the value 2000, then
    // a refresh of this panel.
    addEventHandler(new TemplateEventHandler(this.getWidget("editLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditIssueLinkTypeDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueLinkTypes_RootHtmlTemplateComponent.this).get("EditIssueLinkTypeDialog")).showDlg((Entity) HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ilt) {
            Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(IssueLinkTypes_RootHtmlTemplateComponent.this, "Issue link type updated.", 2000));
            Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));
          }
        });
      }
    }));
    // Two widgets start the same creation flow. "createNewIssueLinkType" is rendered above a
    // non-empty table, and "createNewIssueLinkType2" under the empty-list text.
    addEventHandler(new TemplateEventHandler(this.getWidget("createNewIssueLinkType").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinkTypes_RootHtmlTemplateComponent.this.createNewIssueLinkType();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("createNewIssueLinkType2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueLinkTypes_RootHtmlTemplateComponent.this.createNewIssueLinkType();
      }
    }));
    // Method-call event paths let the client call the public methods directly. Both run inside
    // their own transaction wrapper.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createNewIssueLinkType")) {
      @Override
      public void handle() {
        IssueLinkTypes_RootHtmlTemplateComponent.this.createNewIssueLinkType();
      }
    });
    // The returned value is discarded, so this event only flips the shared "odd" variable.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        IssueLinkTypes_RootHtmlTemplateComponent.this.isOdd();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // createNewIssueLinkType and isOdd read this executor, so it must be set before either is
    // called.
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Resetting to true before every render makes striping start the same way each time: the first
    // isOdd call flips it to false.
    this.getTemplateVariables().put("odd", true);
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel div's id doubles as the refresh element id, so HtmlTemplate.refresh calls from the
    // handlers re-render this div. tryRenderHidden may end rendering here, once the id is known.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinksPanel")});
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueLinksPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueLinksPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Issue Link Types</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A fresh query of all IssueLinkType entities chooses between the table and the "No issue link
    // types." branch. The count at the header and the row loop each run their own query.
    if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewIssueLinkType"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewIssueLinkType"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Create New Issue Link Type</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The two col elements group the first three columns and give the last three 10% width each,
      // matching the six header cells below.
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col span=\"3\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col span=\"3\" width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("(");
      // The total is the size of another full query, escaped as text. For example, three stored
      // types render "(3 total)".
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())))));
      builderContext.append(" total)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Outward Name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Inward Name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Directed</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Usages</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // One table row per IssueLinkType entity, in the order the query yields them.
      for (Entity issueLinkType : new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd flips the shared flag before returning it. Starting from true, row 1 gets false
        // and an empty class, row 2 gets "odd", row 3 none, and so on.
        if (((IssueLinkTypes_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The entity is turned into a string by the typeConvertManager bean. The editLink handler
        // reads it back as an Entity from parameter 0.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLinkType)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editLink"), issueLinkType)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // The name cell is the edit link itself, so clicking a type's name opens the dialog on
        // that entity.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issueLinkType, "outwardName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Inward name is written only when the type is directed; otherwise the cell stays empty,
        // while the Directed column still shows the flag.
        if (((Boolean) PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null))) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issueLinkType, "inwardName", String.class, null)));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.append(HtmlStringUtil.html((Boolean) PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        // Usages come from the persistent class instance's getLinksCount for this entity. It is
        // computed again below for the Remove decision.
        builderContext.append(HtmlStringUtil.html(Long.valueOf(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(issueLinkType, "IssueLinkType")).getLinksCount(issueLinkType))));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Only types with zero links get a Remove link, so a type still in use cannot be removed
        // from this panel.
        if (((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(issueLinkType, "IssueLinkType")).getLinksCount(issueLinkType) == 0) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // Same p0 serialization as the edit link, so the removeLink handler gets this row's
          // entity as parameter 0.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLinkType)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeLink"), issueLinkType)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Remove</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("No issue link types.");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewIssueLinkType2"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewIssueLinkType2"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Create new issue link type</a>");
      builderContext.appendNewLine();
    }
    // The dialog child gets an empty parameter map. A component kept from the previous build is
    // reused under the same name, so dialog state survives re-renders; otherwise a new one is
    // created under this component.
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent = null;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      final String childTemplateName = "EditIssueLinkTypeDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the dialog is built standalone, and its parameters are set
      // separately.
      childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name matches the key the click handlers use with getChildrenTemplateComponents.
    childTemplateComponent.setRefName("EditIssueLinkTypeDialog");
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child here is what lets the edit and create actions find the dialog after
      // a render.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's markup is written inside the panel content div, before the closing tags.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // These two decreases undo the increases made after opening the panel div and the content div,
    // so indentation returns to its starting level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final String childTemplateName = "EditIssueLinkTypeDialog";
    final Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the dialog so its own children are built as well.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog with no entity and a callback that confirms creation and refreshes this
   * panel. It runs in its own executor transaction when the thread has no session, or a session
   * other than the executor's, and otherwise joins the current one.
   */
  public void createNewIssueLinkType() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    // True when there is no thread session, or it is not the executor's session. Then prolog,
    // start and epilog wrap the call; otherwise the caller's transaction is used as is.
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((EditIssueLinkTypeDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("EditIssueLinkTypeDialog")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity ilt) {
          Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(IssueLinkTypes_RootHtmlTemplateComponent.this, "New issue link type created.", 2000));
          Widget.addCommandResponseSafe(IssueLinkTypes_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(IssueLinkTypes_RootHtmlTemplateComponent.this));
        }
      });
    } catch (Throwable ex) {
      // In its own transaction a failure goes to the executor's handleException and ends as
      // DoNothingException. In a joined transaction runtime exceptions pass through unchanged and
      // checked ones are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // epilog runs in finally, so a transaction opened by prolog is closed on success and on
        // failure.
        exec.epilog(tran);
      }
    }
  }

  /**
   * Toggles the "odd" template variable and returns its new value, so each call alternates the
   * answer. It uses the same transaction wrapper and error rules as createNewIssueLinkType.
   */
  public boolean isOdd() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Unboxing needs "odd" to hold a Boolean, which initTemplateVariables puts before rendering.
      this.getTemplateVariables().put("odd", !((Boolean) this.getTemplateVariables().get("odd")));
      return (Boolean) this.getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = this.templateActionController;
    if (action != null) {
      final Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Factory for placing this panel inside another template. It reuses the old child with the given
   * name when a current component exists, and otherwise creates a new one. The parameters are set
   * in every case, replacing any the reused component had. It does not register the result with
   * the parent.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueLinkTypes_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueLinkTypes_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
