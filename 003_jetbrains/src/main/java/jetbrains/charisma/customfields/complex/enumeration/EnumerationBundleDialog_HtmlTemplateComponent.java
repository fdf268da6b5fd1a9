/*
 * A modal web dialog for editing an enumeration bundle: its name and its list of values. showDlg
 * must run first, because it stores the template variables "bundle", "onSubmit" and
 * "highestOrdinal" that rendering and the handlers read. renderTemplate and doBuildComponentTree
 * both attach an EnumValuesPanel child under the ref name "evp", and the "Add value" handler
 * reaches that child through the children map. Each public action runs through the
 * LongTransactionExecutor created in createExecutor. dismiss ends with intermediateAbort and
 * submit with intermediateCommit on the current transient session, so edits the dialog makes are
 * held in that session until one of the two runs.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EnumerationBundleDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of the action controller, parent component and template
   * parameters are passed to the base class; any argument left out is passed as null.
   */
  public EnumerationBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EnumerationBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EnumerationBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EnumerationBundleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither parent nor controller, the template name falls back to "EnumerationBundleDialog",
   * the same name the no-argument constructor uses.
   */
  public EnumerationBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EnumerationBundleDialog", templateParameters);
  }

  public EnumerationBundleDialog_HtmlTemplateComponent() {
    super(null, null, "EnumerationBundleDialog");
  }

  /**
   * Binds client events to server actions. The first four handlers react to clicks on named
   * widgets. The rest expose showDlg, createNewBundle, dismiss and submit as callable event paths
   * named "methodCall_" plus the method name.
   */
  protected void initEventHandlers() {
    // Closing through the corner button behaves exactly like Cancel: both go to dismiss and
    // discard pending edits.
    addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        dismiss();
      }
    }
    ));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        dismiss();
      }
    }
    ));
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        submit();
      }
    }
    ));
    // Adds one empty enum value to the bundle and shows it in the child panel without re-rendering
    // the whole dialog.
    addEventHandler(new TemplateEventHandler(getWidget("addEnumValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Bumps the stored ordinal before creating the field, so each new value gets a fresh
        // number; if it is 3, the new field gets 4. The unboxing cast throws if showDlg never
        // stored "highestOrdinal".
        getTemplateVariables().put("highestOrdinal", (int) (Integer) getTemplateVariables().get("highestOrdinal") + 1);
        // Creates the field with an empty name, attached to the bundle held in this dialog's
        // template variables.
        Entity field = EnumFieldImpl.constructor((Integer) getTemplateVariables().get("highestOrdinal"), "", ((Entity) getTemplateVariables().get("bundle")));
        ((EnumValuesPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumerationBundleDialog_HtmlTemplateComponent.this).get("evp")).getTemplateParameters().put("bundle", (Entity) getTemplateVariables().get("bundle"));
        // Appends the new field to the child's own "values" list variable; the lookup by "evp"
        // only works after rendering has registered the child under that name.
        ListSequence.fromList((List<Entity>) ((EnumValuesPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumerationBundleDialog_HtmlTemplateComponent.this).get("evp")).getTemplateVariables().get("values")).addElement(field);
        // Queues a refresh of just the child panel, which makes the appended row appear.
        Widget.addCommandResponseSafe(((EnumValuesPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumerationBundleDialog_HtmlTemplateComponent.this).get("evp")), HtmlTemplate.refresh(((EnumValuesPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumerationBundleDialog_HtmlTemplateComponent.this).get("evp"))));
        // The new row's widget name is "enumValue" parameterised by the field entity; focusing it
        // lets the user type the value straight away.
        Widget.addCommandResponseSafe(((EnumValuesPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumerationBundleDialog_HtmlTemplateComponent.this).get("evp")).getWidget(ParameterUtil.getParameterString("enumValue", new Object[]{field})), HtmlTextComponent.focus(((EnumValuesPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumerationBundleDialog_HtmlTemplateComponent.this).get("evp")).getWidget(ParameterUtil.getParameterString("enumValue", new Object[]{field})).getWidgetId()));
      }
    }
    ));
    // Event parameters "__param__bundle" and "__param__onSubmit" are read as an Entity and a
    // no-argument callback and passed through unchanged, so a missing bundle reaches showDlg as
    // null and a new bundle is created there.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showDlg")) {
      public void handle() {
        EnumerationBundleDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param__bundle", Entity.class), ControllerOperations.getEventParameter("__param__onSubmit", _FunctionTypes._void_P0_E0.class));
      }
    }
    );
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createNewBundle")) {
      public void handle() {
        EnumerationBundleDialog_HtmlTemplateComponent.this.createNewBundle();
      }
    }
    );
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_dismiss")) {
      public void handle() {
        EnumerationBundleDialog_HtmlTemplateComponent.this.dismiss();
      }
    }
    );
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      public void handle() {
        EnumerationBundleDialog_HtmlTemplateComponent.this.submit();
      }
    }
    );
  }

  /**
   * Every public action below asks this executor whether the thread already holds its session
   * before opening one of its own.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the dialog markup straight into the builder context. The nesting is: outer dialog div,
   * a tool bar with focus and close anchors, a title, a body with the name field, the values panel
   * and the "Add value" button, and a bottom bar with Save and Cancel. Each increaseIndent is
   * paired with a later decreaseIndent.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = null;
    // The refresh element id is derived from the dialog's labelled input name, so a partial
    // refresh replaces this outer div.
    id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog")});
    setRefreshElementId(id);
    // When the framework renders the component hidden, the early return skips all of the markup
    // below.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The "cn" attribute carries the widget's ref path, which the click handlers registered in
    // initEventHandlers are keyed by.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 400px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Enumeration</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel customField\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's "for" target is built the same way as the input's id further down, so the two
    // stay linked.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")}));
    builderContext.append("\">Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The input starts with the bundle's current "name", or null if it has none. The populator
    // runs when the form is posted: it writes the posted string back to the bundle's "name" and
    // records a field binding on the bundle's id and "name". Its builderContext parameter shadows
    // the outer one, so it reads the bundle from the component that is current at populate time.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bundle"), "name", String.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bundle"), "name", __bv.getParameterValue(String.class), String.class);
        __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bundle")).getId(), "name"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The child panel receives the same bundle entity as its "bundle" parameter.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("bundle", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bundle"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "evp";
      // An existing "evp" child is reused and only its parameters are replaced, so its own
      // template variables, such as the "values" list the add handler appends to, survive a
      // re-render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EnumValuesPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the child is built with the no-argument constructor and gets
      // its parameters afterwards.
      childTemplateComponent = new EnumValuesPanel_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }

    // The ref name and the registration with the parent are what make
    // getChildrenTemplateComponents(this).get("evp") in the add handler resolve to this child.
    childTemplateComponent.setRefName("evp");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child renders inline at this point, so its markup sits between the name field and the
    // "Add value" button.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addEnumValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addEnumValue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button actions\"");
    builderContext.append(">Add value</button>");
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button-default\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button\"");
    builderContext.append(">Cancel</button>");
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "evp" child as renderTemplate without writing any markup. The child is
   * registered with the current component before its own subtree is built, and an old child is
   * reused with new parameters, as in rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("bundle", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bundle"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "evp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EnumValuesPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Here the parameters go in through the constructor, while renderTemplate's equivalent
      // branch sets them after construction.
      childTemplateComponent = new EnumValuesPanel_HtmlTemplateComponent(childTemplateParameters);
    }

    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Prepares and opens the dialog. The template variables are filled before load and refresh are
   * queued, because rendering reads "bundle" from them.
   */
  public void showDlg(final Entity bundle, final _FunctionTypes._void_P0_E0 onSubmit) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If the thread already holds the executor's session, the work joins it and prolog, start and
    // epilog are skipped. Otherwise this call opens the session, starts it and closes it in
    // finally. The same pattern is repeated in every public action below.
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

      getTemplateVariables().put("onSubmit", onSubmit);
      // A null bundle leads to createNewBundle, which runs its own session check before returning
      // the new entity.
      getTemplateVariables().put("bundle", (!(EntityOperations.equals(bundle, null)) ?
        bundle :
        createNewBundle()
      ));
      // The starting ordinal comes from the bundle's persistent class, and the add handler
      // increments it from there.
      getTemplateVariables().put("highestOrdinal", ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateVariables().get("bundle")), "EnumFieldsBundle")).getHighestOrdinal(((Entity) getTemplateVariables().get("bundle"))));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      // After the content is loaded and refreshed, the dialog is made visible and the name input
      // gets focus, in that order of queued responses.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("name")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("name")).getWidgetId()));
    } catch (final Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Creates a bundle named "New enumeration" with one value named "value" and returns the bundle.
   */
  public Entity createNewBundle() {
    ITransactionExecutor exec = this.executor;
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

      Entity b = EnumFieldsBundleImpl.constructor("New enumeration");
      // The ordinal passed to the new field is the number of children the bundle already has.
      // Sorting by "_int_element_order_EnumFieldsBundle_children" does not change that count, so
      // if the bundle constructor added no children the ordinal is 0.
      EnumFieldImpl.constructor(QueryOperations.getSize(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", (new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(b, "children"))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
        }
      }
      ), true)), "value", b);
      return b;
    } catch (final Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Cancels editing. intermediateAbort on the current transient session drops changes made since
   * the last intermediate commit, such as a renamed bundle or added values. Then the dialog is
   * hidden and the component is unloaded.
   */
  public void dismiss() {
    ITransactionExecutor exec = this.executor;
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

      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (final Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Saves and closes the dialog. The session is committed first, then the dialog is hidden and
   * unloaded, and the stored onSubmit callback runs last, after the data is committed.
   */
  public void submit() {
    ITransactionExecutor exec = this.executor;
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

      // A RuntimeException from the commit, the close responses or the callback is caught here and
      // shown as an error message on this component, so the outer handler never sees it. If the
      // commit itself fails, the hide and unload responses are never queued and the dialog stays
      // open.
      try {
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), false));
        Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
        ((_FunctionTypes._void_P0_E0) getTemplateVariables().get("onSubmit")).invoke();
      } catch (RuntimeException ex) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ex.getMessage()));
      }
    } catch (final Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the component for templateName. It reuses the old child of that name from the current
   * component if there is one, otherwise it creates a new one. The given parameters are always set
   * on the result, whether it is reused or new.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EnumerationBundleDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, the new instance takes the default template name and the
      // templateName argument is not used.
      templateComponent = new EnumerationBundleDialog_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
