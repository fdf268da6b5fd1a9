/*
 * Renders an entity browser as an HTML fragment with embedded JavaScript, and answers the Ajax
 * events that the generated page sends back. renderTemplate emits a border layout: an entity-types
 * grid on the west, and in the center a nested layout with an entities grid above an entity tree.
 * The grids and the tree fetch their data by posting events that doHandleEvent matches.
 * doHandleEvent hands the request parameters to row or node text builders and returns their output
 * as JavaScript. Selection events call selectType and selectEntity, which store the choice in the
 * template parameters map under "selectedType" and "selectedEntity", and later renders and data
 * methods read those keys. Each data method runs inside the executor's session, joining the
 * current one when the thread already has it and otherwise opening and closing its own.
 */
package jetbrains.mps.webr.runtime.entityBrowser;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.component.TableComponent;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.MimeType;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The component has no fields of its own; all state between requests lives in the inherited
 * template parameters map, where "selectedType" holds a String and "selectedEntity" holds an
 * Entity.
 */
public class EntityBrowser_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Builds a child component under a parent template component, with no action controller, a
   * caller-chosen full name and an initial parameter map.
   */
  public EntityBrowser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fullName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, fullName, templateParameters);
  }

  /**
   * Same as the child constructor above, but without an initial parameter map;
   * getTemplateComponent uses this form when no earlier child can be reused.
   */
  public EntityBrowser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fullName) {
    super(null, parentTemplateComponent, fullName);
  }

  /**
   * Builds a top-level component driven by a template action controller, with no parent component.
   */
  public EntityBrowser_HtmlTemplateComponent(TemplateActionController templateActionController, String fullName, Map<String, Object> templateParameters) {
    super(templateActionController, null, fullName, templateParameters);
  }

  /**
   * Passes both an action controller and a parent through unchanged, for callers that have both.
   */
  public EntityBrowser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String fullName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, fullName, templateParameters);
  }

  /**
   * Uses the fixed full name "EntityBrowser", with neither an action controller nor a parent.
   */
  public EntityBrowser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EntityBrowser", templateParameters);
  }

  /**
   * Parameterless top-level form with the fixed name "EntityBrowser"; getTemplateComponent uses it
   * when the builder context has no current component and then sets the parameters separately.
   */
  public EntityBrowser_HtmlTemplateComponent() {
    super(null, null, "EntityBrowser");
  }

  /**
   * Registers one handler per public method, keyed by the template path, a colon and "methodCall_"
   * plus the method name, so a client can invoke a method by event name. Arguments are read from
   * event parameters named "__param__" plus the argument name and converted to the declared type,
   * and any return value is discarded.
   */
  protected void initEventHandlers() {
    // add the event handlers
    addEventHandler(new TemplateEventHandler(getTemplatePath() + ':' + "methodCall_getTypes") {
      public void handle() {
        getTypes();
      }
    });

    addEventHandler(new TemplateEventHandler(getTemplatePath() + ':' + "methodCall_countEntities") {
      public void handle() {
        // The type name arrives as "__param__type"; if it is absent, countEntities receives
        // whatever getEventParameter yields for a missing parameter.
        countEntities(ControllerOperations.getEventParameter("__param__type", String.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getTemplatePath() + ':' + "methodCall_getEntities") {
      public void handle() {
        getEntities();
      }
    });

    addEventHandler(new TemplateEventHandler(getTemplatePath() + ':' + "methodCall_getName") {
      public void handle() {
        // Qualified with the outer class so the call binds to this component's getName and not to
        // any getName the anonymous handler inherits from TemplateEventHandler.
        EntityBrowser_HtmlTemplateComponent.this.getName(ControllerOperations.getEventParameter("__param__entity", Entity.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getTemplatePath() + ':' + "methodCall_selectType") {
      public void handle() {
        // Same entry point as the "EntityBrowser:selectType" branch in doHandleEvent, but it reads
        // the value from "__param__entityType" instead of "newSelectedType".
        selectType(ControllerOperations.getEventParameter("__param__entityType", String.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getTemplatePath() + ':' + "methodCall_selectEntity") {
      public void handle() {
        selectEntity(ControllerOperations.getEventParameter("__param__entity", Entity.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getTemplatePath() + ':' + "methodCall_getEntityRoot") {
      public void handle() {
        getEntityRoot();
      }
    });
  }

  /**
   * Every transactional method below reads the inherited executor field set here, so it must be
   * assigned before any of them runs.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Runs on entering the component; it makes sure a type is selected before the first render,
   * which passes "selectedType" to the types grid and lets getEntities return rows.
   */
  @Override
  protected void onEnter() {
    // Only an absent or null value is replaced, so a type chosen earlier through selectType
    // survives later entries.
    if ((String) getTemplateParameters().get("selectedType") == null) {
      // Seeds the selection with the first entry of getTypes, which runs in its own executor
      // session if none is active.
      getTemplateParameters().put("selectedType", ListSequence.fromList(getTypes()).first());
    }
  }

  /**
   * Writes two parts in order: a script whose init function is deferred until the document is
   * ready, then the nested div skeleton that the script's layouts bind to by id. Because of that
   * deferral the divs written later already exist when the layouts are created.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the request parameter "blp". It is registered as the refresh
    // element, and if tryRenderHidden takes over the render, nothing else is written.
    final String id = ParameterUtil.getParameterString("blp");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Scope0.init builds the outer layout layout0 over the "blp" div, fills its two regions, and
    // then commits them with endUpdate and restoreState.
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("var Scope0 = {};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Scope0.init = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("var layout0 = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The west region starts 150 pixels wide and can be split, collapsed and scrolled; the center
    // region takes default settings.
    builderContext.append("var layout = new Ext.BorderLayout(\"blp\", {west: {initialSize: 150, split: true, collapsible: true, autoScroll: true}, center: {}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("//register created regions");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Every Webr.Component.register call pairs a client object with a server-side name from
    // getFullLabeledInputName, escaped with stringLiteral so it is safe inside the double-quoted
    // script string.
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", layout.getRegion(\"west\"));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", layout.getRegion(\"center\"));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return layout;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}.call();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // beginUpdate batches the region additions that follow; the matching layout0.endUpdate and
    // restoreState are written only after both regions are filled.
    builderContext.append("layout0.beginUpdate();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.BorderLayout.add(layout0, \"west\", function (tablePanelBaseConfig0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The types grid is registered under the widget name "entityTypes" and drawn into the
    // "entity-types-table" div. It loads rows by posting "EntityBrowser:entityTypes_loadRows" with
    // this component's template path as event_source, which is the pair doHandleEvent matches.
    builderContext.append("var gp = new Ext.GridPanel(new Webr.GridSupport({id: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entityTypes")));
    builderContext.append("\", container: \"entity-types-table\", handlerUrl: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHandlerUrl(builderContext)));
    builderContext.append("\", baseParams: {event_: \"EntityBrowser:entityTypes_loadRows\", event_source: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getTemplatePath()));
    builderContext.append("\"}, columnModelConfig: [{id: \"Type\", dataIndex: \"Type\", header: '");
    // Text appended between saveBuffer and restoreBuffer is escaped as a string literal, so column
    // headers and titles cannot break out of the single-quoted script strings around them.
    builderContext.saveBuffer();
    builderContext.append("Type");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("', sortable: true, sortDir: \"DESC\"}, {id: \"__of_entities\", dataIndex: \"__of_entities\", header: '");
    builderContext.saveBuffer();
    builderContext.append("# of entities");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    // Selecting a row posts "EntityBrowser:selectType" with the row id as "newSelectedType". The
    // post is asynchronous and sends no form fields, and doHandleEvent passes the value to
    // selectType.
    builderContext.append("'}], singleSelect: true, selectionHandler: function (selectionModel, index, record) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.post({handlerUrl: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHandlerUrl(builderContext)));
    builderContext.append("\", eventName: \"EntityBrowser:selectType\", eventSource: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getTemplatePath()));
    builderContext.append("\", eventParameters: {newSelectedType: record.id}, collectFormElements: false, sync: false});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // The first two createGrid arguments are null for this grid. The third is the current
    // "selectedType", turned into text by the typeConvertManager bean and escaped.
    builderContext.append("}, autoExpandColumnId: \"Type\", autoExpandMin: 50, autoExpandMax: 500, autoSelectFirstRow: true}).createGrid(null, null, \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("selectedType"))));
    builderContext.append("\"), Ext.apply({title: '");
    builderContext.saveBuffer();
    builderContext.append("Entity Types");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("', fitToFrame: true}, tablePanelBaseConfig0));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", gp);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return [gp];");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}.call());");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The center region holds a second border layout, layout1, built over the div named by the
    // "nested-layout-div" parameter, with a center region for entities and a south region for the
    // tree.
    builderContext.append("Webr.BorderLayout.add(layout0, \"center\", function (nestedLayoutBaseConfig0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("var layout1 = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Unlike the other ids, the value from ParameterUtil is written into the script without
    // stringLiteral escaping.
    builderContext.append("var layout = new Ext.BorderLayout(\"");
    builderContext.append(ParameterUtil.getParameterString("nested-layout-div", new Object[]{""}));
    builderContext.append("\", {center: {}, south: {}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("//register created regions");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", layout.getRegion(\"center\"));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", layout.getRegion(\"south\"));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return layout;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}.call();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("layout1.beginUpdate();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.BorderLayout.add(layout1, \"center\", function (tablePanelBaseConfig1) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The entities grid, registered as "entities", loads rows by posting
    // "EntityBrowser:entities_loadRows"; doHandleEvent's branch for that event is the only one
    // that reads "start" and "limit".
    builderContext.append("var gp = new Ext.GridPanel(new Webr.GridSupport({id: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entities")));
    builderContext.append("\", container: \"entities-table\", handlerUrl: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHandlerUrl(builderContext)));
    builderContext.append("\", baseParams: {event_: \"EntityBrowser:entities_loadRows\", event_source: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getTemplatePath()));
    builderContext.append("\"}, columnModelConfig: [{id: \"Id\", dataIndex: \"Id\", header: '");
    builderContext.saveBuffer();
    builderContext.append("Id");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("', sortable: true, sortDir: \"ASC\"}, {id: \"Version\", dataIndex: \"Version\", header: '");
    builderContext.saveBuffer();
    builderContext.append("Version");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("', sortable: true, sortDir: \"ASC\"}, {id: \"Name\", dataIndex: \"Name\", header: '");
    builderContext.saveBuffer();
    builderContext.append("Name");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    // The three columns Id, Version and Name are sortable, and the initial sortState at the end
    // orders by Id ascending.
    builderContext.append("', sortable: true, sortDir: \"ASC\"}], singleSelect: true, selectionHandler: function (selectionModel, index, record) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.post({handlerUrl: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHandlerUrl(builderContext)));
    builderContext.append("\", eventName: \"EntityBrowser:selectEntity\", eventSource: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getTemplatePath()));
    // Selecting an entity posts "EntityBrowser:selectEntity" with the row id as
    // "newSelectedEntity"; doHandleEvent converts it to an Entity before calling selectEntity.
    builderContext.append("\", eventParameters: {newSelectedEntity: record.id}, collectFormElements: false, sync: false});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Passes 0 and 20 as the first two createGrid arguments, where the types grid passes null, and
    // the current "selectedEntity" as converted text for the third.
    builderContext.append("}, sortState: {field: \"Id\", direction: \"ASC\"}, autoSelectFirstRow: true}).createGrid(0, 20, \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("selectedEntity"))));
    builderContext.append("\"), Ext.apply({title: '");
    builderContext.saveBuffer();
    builderContext.append("Entities");
    builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    builderContext.append("', fitToFrame: true}, tablePanelBaseConfig1));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", gp);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return [gp];");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}.call());");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The south region is a content panel over the div named by "south-tree-div", sized through
    // the "entityTree" element that the tree script below renders into.
    builderContext.append("Webr.BorderLayout.add(layout1, \"south\", function (treePanelBaseConfig0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var cp = new Ext.ContentPanel(\"");
    builderContext.append(ParameterUtil.getParameterString("south-tree-div", new Object[]{""}));
    builderContext.append("\", Ext.apply({fitToFrame: true, autoScroll: true, resizeEl: \"entityTree\"}, treePanelBaseConfig0));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", cp);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return [cp];");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}.call());");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // layout1 is closed before it is wrapped, so its regions are complete when the
    // NestedLayoutPanel takes it.
    builderContext.append("layout1.endUpdate();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("layout1.restoreState();");
    builderContext.appendNewLine();
    builderContext.append(";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Wrapping layout1 in a NestedLayoutPanel is what lets the whole inner layout sit in layout0's
    // center region as a single panel.
    builderContext.append("var nl = new Ext.NestedLayoutPanel(layout1, Ext.apply({fitToFrame: true}, nestedLayoutBaseConfig0));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("<undefined>")));
    builderContext.append("\", nl);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return [nl];");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}.call());");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("layout0.endUpdate();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("layout0.restoreState();");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Defers Scope0.init until the document is ready, which is after the divs written below are in
    // the page.
    builderContext.append("Ext.EventManager.onDocumentReady(Scope0.init, Scope0, true);");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The divs nest the same way as the layouts: "blp" holds the types-table div and the
    // nested-layout div, and the nested div holds the entities-table div and the south div with
    // the tree.
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("blp")));
    builderContext.append("\" style=\"height: 100%;\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("entity-types-table")));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("nested-layout-div", "")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("entities-table")));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("south-tree-div", "")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A second deferred script, Tree0, builds the entity tree inside the south div once the
    // document is ready.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("var Tree0 = {};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Tree0.init = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.TreeNodeSupport.touch();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The tree loader requests child nodes by posting "EntityBrowser:entityTree_nodes" with this
    // component's path. Ext's TreeLoader sends the expanded node's id as "node", the parameter
    // that doHandleEvent reads.
    builderContext.append("var loader = new Ext.tree.TreeLoader({dataUrl: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(UrlUtil.getHandlerUrl(builderContext)));
    builderContext.append("\", baseParams: {event_: \"EntityBrowser:entityTree_nodes\", event_source: \"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getTemplatePath()));
    builderContext.append("\"}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // On a failed load the response is processed as an error, and the node is reloaded after a
    // 2000 millisecond delay if it supports reload.
    builderContext.append("loader.on(\"loadexception\", function (treeLoader, node, response) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.event.ResponseServerEventListener.processResponse(response, true, \"Tree: \");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var f = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (node.reload) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("node.reload();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("f.defer(2000);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("loader.on(\"load\", function (treeLoader, node, response) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A successful load still passes the response through processResponse, with the error flag
    // false, so that server-side content in it is handled.
    builderContext.append("Webr.event.ResponseServerEventListener.processResponse(response, false, \"Tree: \");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The root node is hidden, so the first level the user sees is the children loaded for it.
    builderContext.append("var tree = new Ext.tree.TreePanel(\"entityTree\", {animate: false, loader: loader, rootVisible: false, containerScroll: true});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("tree.on(\"click\", function (node, e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("tree.on(\"checkchange\", function (node, checked) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (checked) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The hidden root has id "0". When the loader asks for its children, doHandleEvent sees "0"
    // and gives the node builder a null node.
    builderContext.append("var root = new Ext.tree.AsyncTreeNode({text: \"\", id: \"0\"});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("tree.setRootNode(root);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Renders the tree and expands the root; the expansion makes the loader request the first
    // level at once.
    builderContext.append("tree.render();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("root.expand();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Component.register(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entityTree")));
    builderContext.append("\", tree);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Ext.EventManager.onDocumentReady(Tree0.init, Tree0, true);");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // This is the container that the TreePanel and the content panel's resizeEl both refer to as
    // "entityTree".
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("entityTree")));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes, in reverse order of opening, the south div, the nested-layout div and the "blp" div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Tests each known event against this component with canHandleEvent, in a fixed order. The two
   * selection events only update state and fall through to the final return. Each data-loading
   * event builds its text in a fresh builder context and returns at once.
   */
  protected ResponseAction doHandleEvent(final Map<String, Object> rootMap, final String eventSource, final String eventName) {
    getTemplatePath();
    boolean handled = false;
    if (canHandleEvent("EntityBrowser:selectType", eventName, eventSource, this)) {
      handled = true;
      // "newSelectedType" is the record id that the types grid's selection handler posts.
      selectType(ControllerOperations.getEventParameter("newSelectedType", String.class));
    }
    if (canHandleEvent("EntityBrowser:selectEntity", eventName, eventSource, this)) {
      handled = true;
      // The posted id is converted to an Entity through getEventParameter before selectEntity
      // stores it.
      selectEntity(ControllerOperations.getEventParameter("newSelectedEntity", Entity.class));
    }
    if (canHandleEvent("EntityBrowser:entityTree_nodes", eventName, eventSource, this)) {
      handled = true;
      ResponseAction responseAction;
      // A fresh builder context carries the current window id and has this component pushed as the
      // current component, so builder code that asks the context for its component gets this
      // browser; it is popped after the text is produced.
      TBuilderContext builderContext = new TBuilderContext();
      builderContext.setWindowId(BaseApplication.getCurrentWindowId());
      builderContext.pushCurrentTemplateComponent(this);
      // The string "0" is the hidden root's id and maps to a null node; any other value is
      // converted to a BaseEntityNode and passed as the node whose children are built.
      EntityTreeTreeNodesTextBuilder nodesBuilder = new EntityTreeTreeNodesTextBuilder("0".equals(ControllerOperations.getEventParameter("node", String.class)) ? null : ControllerOperations.getEventParameter("node", BaseEntityNode.class), builderContext);
      // The builder's text is sent back as JavaScript content for the client loader to evaluate.
      responseAction = ResponseFactory.getInstance().getTextContentResponse(MimeType.TEXT_JAVASCRIPT, nodesBuilder.getText(rootMap, builderContext));
      builderContext.popCurrentTemplateComponent();
      return responseAction;
    }
    if (canHandleEvent("EntityBrowser:entityTypes_loadRows", eventName, eventSource, this)) {
      handled = true;
      ResponseAction responseAction;
      TBuilderContext builderContext = new TBuilderContext();
      builderContext.setWindowId(BaseApplication.getCurrentWindowId());
      builderContext.pushCurrentTemplateComponent(this);
      // The types row builder gets the sort column and direction, the selected row as a String,
      // the first-row and last-row page flags and the current selected row index.
      EntityTypesTableRowsTextBuilder nodesBuilder = new EntityTypesTableRowsTextBuilder(ControllerOperations.getEventParameter("sort", String.class), ControllerOperations.getEventParameter("dir", String.class), ControllerOperations.getEventParameter("selectedRow", String.class), ControllerOperations.getEventParameter("selectFirstRowOnPage", Boolean.class), ControllerOperations.getEventParameter("selectLastRowOnPage", Boolean.class), ControllerOperations.getEventParameter("currentSelectedRowIndex", Integer.class), builderContext);
      responseAction = ResponseFactory.getInstance().getTextContentResponse(MimeType.TEXT_JAVASCRIPT, nodesBuilder.getText(rootMap, builderContext));
      builderContext.popCurrentTemplateComponent();
      return responseAction;
    }
    if (canHandleEvent("EntityBrowser:entities_loadRows", eventName, eventSource, this)) {
      handled = true;
      ResponseAction responseAction;
      TBuilderContext builderContext = new TBuilderContext();
      builderContext.setWindowId(BaseApplication.getCurrentWindowId());
      builderContext.pushCurrentTemplateComponent(this);
      // Unlike the types builder, this one gets the selected row as an Entity and receives paging.
      // "start" and "limit" are unboxed with intValue, so if getEventParameter yields null for
      // either, a NullPointerException is thrown before any text is built.
      EntitiesTableRowsTextBuilder nodesBuilder = new EntitiesTableRowsTextBuilder(ControllerOperations.getEventParameter("sort", String.class), ControllerOperations.getEventParameter("dir", String.class), ControllerOperations.getEventParameter("selectedRow", Entity.class), ControllerOperations.getEventParameter("selectFirstRowOnPage", Boolean.class), ControllerOperations.getEventParameter("selectLastRowOnPage", Boolean.class), ControllerOperations.getEventParameter("start", Integer.class).intValue(), ControllerOperations.getEventParameter("limit", Integer.class).intValue(), ControllerOperations.getEventParameter("currentSelectedRowIndex", Integer.class), builderContext);
      responseAction = ResponseFactory.getInstance().getTextContentResponse(MimeType.TEXT_JAVASCRIPT, nodesBuilder.getText(rootMap, builderContext));
      builderContext.popCurrentTemplateComponent();
      return responseAction;
    }
    // The default response is used only when a selection event was handled and the composite
    // command is empty; in every other case, including events not matched here, the superclass
    // handles the event.
    return (handled && BaseApplication.getCompositeCommand().isEmpty() ? getDefaultResponse() : super.doHandleEvent(rootMap, eventSource, eventName));
  }

  /**
   * Lists the entity type names from the store's thread session, and is called by onEnter to pick
   * a default selection.
   */
  public List<String> getTypes() {
    ITransactionExecutor exec;
    TransientStoreSession session;
    boolean useExecutor;
    {
      // Shared session pattern used by every method below: if the thread already holds the
      // executor's own session, the body runs inside it, and otherwise prolog opens a session and
      // start begins work on it. useExecutor records which case applied, so only a session opened
      // here is closed in finally.
      exec = executor;
      session = exec.getThreadSession();
      if (session != null && session == exec.getSession()) {
        useExecutor = false;
      } else {
        session = exec.prolog();
        exec.start();
        useExecutor = true;
      }
    }
    try {
      // The types come from the persistentEntityStore bean's thread session rather than from the
      // local session variable; the prolog above is what ensures one exists.
      return ((EntityStore) ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getEntityTypes();
    } catch (Throwable ex) {
      // When this method opened the session, the executor handles the failure and
      // DoNothingException is thrown instead. When it joined an outer session, the error goes to
      // the caller: runtime exceptions unchanged, any other Throwable wrapped in a
      // RuntimeException.
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs whether the body returned or threw, so a session opened here never outlives
      // the call.
      if (useExecutor) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Counts entities of one type by taking the size of getAll(type) from the store's thread
   * session.
   */
  public long countEntities(String type) {
    ITransactionExecutor exec;
    TransientStoreSession session;
    boolean useExecutor;
    {
      exec = executor;
      session = exec.getThreadSession();
      if (session != null && session == exec.getSession()) {
        useExecutor = false;
      } else {
        session = exec.prolog();
        exec.start();
        useExecutor = true;
      }
    }
    try {
      return ((EntityStore) ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getAll(type).size();
    } catch (Throwable ex) {
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Returns every entity of the selected type, or an empty sequence when no type is selected.
   */
  public Iterable<Entity> getEntities() {
    ITransactionExecutor exec;
    TransientStoreSession session;
    boolean useExecutor;
    {
      exec = executor;
      session = exec.getThreadSession();
      if (session != null && session == exec.getSession()) {
        useExecutor = false;
      } else {
        session = exec.prolog();
        exec.start();
        useExecutor = true;
      }
    }
    try {
      Iterable<Entity> entities;
      // isNotEmpty is false for both null and "", so a missing selection yields an empty list
      // instead of calling getAll.
      if (StringUtils.isNotEmpty((String) getTemplateParameters().get("selectedType"))) {
        // The result of getAll is returned as is, and the finally block below runs epilog before
        // the caller consumes it.
        entities = ((EntityStore) ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getAll((String) getTemplateParameters().get("selectedType"));
      } else {
        entities = ListSequence.fromList(new ArrayList<Entity>());
      }
      return entities;
    } catch (Throwable ex) {
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Gives a display name for an entity, falling back to a fixed placeholder.
   */
  public String getName(Entity entity) {
    ITransactionExecutor exec;
    TransientStoreSession session;
    boolean useExecutor;
    {
      exec = executor;
      session = exec.getThreadSession();
      if (session != null && session == exec.getSession()) {
        useExecutor = false;
      } else {
        session = exec.prolog();
        exec.start();
        useExecutor = true;
      }
    }
    try {
      // Only a String "name" property is used; an absent property or one of another type, such as
      // an Integer 42, leaves the result "<no name>".
      Object name = entity.getProperty("name");
      String result = "<no name>";
      if (name instanceof String) {
        result = (String) name;
      }
      return result;
    } catch (Throwable ex) {
      // A null entity fails at getProperty and takes this path: with an executor it becomes
      // DoNothingException, otherwise the NullPointerException is rethrown unchanged.
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Handles a types grid selection by storing the type and reloading the entities grid.
   */
  public void selectType(String entityType) {
    ITransactionExecutor exec;
    TransientStoreSession session;
    boolean useExecutor;
    {
      exec = executor;
      session = exec.getThreadSession();
      if (session != null && session == exec.getSession()) {
        useExecutor = false;
      } else {
        session = exec.prolog();
        exec.start();
        useExecutor = true;
      }
    }
    try {
      // The type is stored before the reload is queued; getEntities reads this same key when it
      // builds its list.
      getTemplateParameters().put("selectedType", entityType);
      // Looks up the "entities" widget by the name the grid was registered under, and queues a
      // reload command for it with the flag true.
      Widget.addCommandResponseSafe(getWidget("entities"), TableComponent.reload(getWidget("entities").getWidgetId(), true));
    } catch (Throwable ex) {
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Handles an entities grid selection. getEntityRoot and the entities grid's createGrid argument
   * read the value stored here.
   */
  public void selectEntity(Entity entity) {
    ITransactionExecutor exec;
    TransientStoreSession session;
    boolean useExecutor;
    {
      exec = executor;
      session = exec.getThreadSession();
      if (session != null && session == exec.getSession()) {
        useExecutor = false;
      } else {
        session = exec.prolog();
        exec.start();
        useExecutor = true;
      }
    }
    try {
      // A null entity is stored as is; getEntityRoot then builds its node with a null entity.
      getTemplateParameters().put("selectedEntity", entity);
    } catch (Throwable ex) {
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Returns the tree's starting level: a one-element sequence holding an EntityNode for the
   * selected entity, with no parent node.
   */
  public Iterable<BaseEntityNode> getEntityRoot() {
    ITransactionExecutor exec;
    TransientStoreSession session;
    boolean useExecutor;
    {
      exec = executor;
      session = exec.getThreadSession();
      if (session != null && session == exec.getSession()) {
        useExecutor = false;
      } else {
        session = exec.prolog();
        exec.start();
        useExecutor = true;
      }
    }
    try {
      // If nothing was selected yet, the cast of the absent value gives null and the EntityNode
      // wraps a null entity.
      return ListSequence.fromListAndArray(new ArrayList<BaseEntityNode>(), new BaseEntityNode[]{new EntityNode(null, (Entity) getTemplateParameters().get("selectedEntity"))});
    } catch (Throwable ex) {
      if (useExecutor) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Factory used by rendering code. Under a parent component it reuses the child that the builder
   * context still holds for this id, so the earlier template parameters can carry over between
   * renders. It builds a new child only when none exists, and with no parent it builds a top-level
   * component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String id, Map<String, Object> params) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(id);
      if (templateComponent == null) {
        templateComponent = new EntityBrowser_HtmlTemplateComponent(parentTemplateComponent, id);
      }
    } else {
      templateComponent = new EntityBrowser_HtmlTemplateComponent();
    }
    // The given params are applied in every case, whether the component was reused or newly built.
    templateComponent.setTemplateParameters(params);
    return templateComponent;
  }
}
