/*
 * Renders the value list of a version bundle as HTML through a TBuilderContext, and rebuilds it
 * when the bundle or the show-released checkbox changes. Before each render, a handler reads the
 * "bundle" template parameter and caches three things: whether the bundle is editable, which
 * versions to show, and which of them are not accessible. renderTemplate and doBuildComponentTree
 * both read these cached fields and create one ProjectVersion_HtmlTemplateComponent child per
 * version under the same names, so a later pass can reuse the children of an earlier one. The
 * showReleased flag, changed by the checkbox event, chooses between a plain list of unreleased
 * versions and a sortable list whose new order comes back through the neworder event. A bundle
 * entity listener is added in onEnter, moved to the new bundle in update and removed in onDestroy.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.EditBundleUtil;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VersionBundleValues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Cached by the before-render handler. It gates every add, copy, merge and sort link and the
   * extra header cell, and it is also passed to each child and to the reorder call.
   */
  private boolean editable;
  /**
   * Row parity toggled by isOdd. It is reset to true before each render, so the first isOdd call
   * of a render returns false.
   */
  private boolean odd;
  /**
   * When false, only unreleased versions are shown in a non-draggable list. When true, the sorted
   * full list is shown inside the sortable valuesOrder list. initTemplateProperties sets it to
   * false and only the checkbox click handler changes it afterwards.
   */
  private boolean showReleased;
  /**
   * Versions to list, recomputed from the bundle before each render according to showReleased.
   * Both renderTemplate and doBuildComponentTree iterate it.
   */
  private Iterable<Entity> versions;
  /**
   * Entities returned by JobUtil.getNotAccessibleFields. A version found here gets isAccessible
   * set to false in its child parameters.
   */
  private Iterable<Entity> notAccessibleFields;

  /**
   * The constructors differ only in which of controller, parent and dynamic parameters they
   * forward to TemplateComponent; any one not given is passed as null.
   */
  public VersionBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String nestedName, Map<String, Object> dynamicParams) {
    super(null, parentTemplateComponent, nestedName, dynamicParams);
  }

  public VersionBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String nestedName) {
    super(null, parentTemplateComponent, nestedName);
  }

  public VersionBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, String nestedName, Map<String, Object> dynamicParams) {
    super(templateActionController, null, nestedName, dynamicParams);
  }

  public VersionBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String nestedName, Map<String, Object> dynamicParams) {
    super(templateActionController, parentTemplateComponent, nestedName, dynamicParams);
  }

  /**
   * Without a parent, the component is named "VersionBundleValues" rather than by a nested name.
   */
  public VersionBundleValues_HtmlTemplateComponent(Map<String, Object> dynamicParams) {
    super(null, null, "VersionBundleValues", dynamicParams);
  }

  public VersionBundleValues_HtmlTemplateComponent() {
    super(null, null, "VersionBundleValues");
  }

  @Override
  protected void initEventHandlers() {
    // Recomputes the bundle state before each render
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Resetting here gives every render the same parity sequence from isOdd: false, true,
        // false and so on.
        odd = true;
        // The editable flag is read from the bundle parameter on every render, so a change shows
        // after the next refresh. This component is passed to JobUtil along with the bundle.
        editable = JobUtil.getEditableAndListen((Entity) VersionBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), VersionBundleValues_HtmlTemplateComponent.this);
        // When showReleased is true, the bundle's getSorted result is used; otherwise
        // getUnreleasedVersionsNatural is used. The bundle parameter must map to a
        // ProjectVersionsBundleImpl persistent class for the cast to hold.
        versions = showReleased ? ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) VersionBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), "ProjectVersionsBundle")).getSorted((Entity) VersionBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")) : ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) VersionBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), "ProjectVersionsBundle")).getUnreleasedVersionsNatural((Entity) VersionBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"));
        // Recomputed together with the other fields, so accessibility always matches the versions
        // listed in this render.
        notAccessibleFields = JobUtil.getNotAccessibleFields((Entity) VersionBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"));
      }
    };
    // Fires when the client reports a new order for the sortable list, which is only rendered
    // while showReleased is true. The posted labeled values are read as entities and passed, with
    // the cached editable flag, to EditBundleUtil.reorderIfAllowed.
    addEventHandler(new TemplateEventHandler(this.getWidget("valuesOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBundleUtil.reorderIfAllowed(editable, ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("valuesOrder")).getWidgetId(), Entity.class, true), VersionBundleValues_HtmlTemplateComponent.this);
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("showReleasedVer").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The checkbox's posted value becomes the new showReleased. The refresh that follows
        // reruns the before-render handler, which swaps both the versions list and the kind of
        // list rendered. A null posted value would fail when it is unboxed into the boolean field.
        showReleased = (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("showReleasedVer")).getWidgetId(), Boolean.class);
        Widget.addCommandResponseSafe(VersionBundleValues_HtmlTemplateComponent.this, HtmlTemplate.refresh(VersionBundleValues_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void initTemplateProperties() {
    // A new component starts with released versions hidden, so its first render shows the plain
    // unreleased list.
    this.showReleased = false;
  }

  protected void onEnter() {
    // A missing canMerge or canCopy defaults to false, because renderTemplate unboxes both through
    // a cast and a null would throw NullPointerException. Values the caller already set are kept.
    if (this.getTemplateParameters().get("canMerge") == null) {
      this.getTemplateParameters().put("canMerge", false);
    }
    if (this.getTemplateParameters().get("canCopy") == null) {
      this.getTemplateParameters().put("canCopy", false);
    }
    // The bundle listener is registered after the defaults are in place, for whatever bundle
    // parameter is set at this moment.
    addListener();
  }

  @Override
  protected void onDestroy() {
    // The finally block lets the parent teardown run even when removing the listener throws.
    try {
      removeListener();
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> dynamicVar, final TBuilderContext tb) {
    // An explicit id parameter wins; otherwise the full labeled name of versionValues is used.
    // Registering this as the refresh element id ties HtmlTemplate.refresh to this outer div.
    final String id = ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("versionValues"));
    setRefreshElementId(id);
    // When tryRenderHidden takes over, none of the body is written.
    if (tryRenderHidden(dynamicVar, tb, id)) {
      return;
    }
    tb.appendIndent();
    tb.append("<div");
    tb.append(" cn=\"");
    tb.append(tb.getCurrentTemplateComponent().getRefPath("versionValues"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("versionValues"))));
    tb.append("\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    // If the bundle's children association is empty, the empty-state message and its action links
    // are rendered. Otherwise the toolbar, the header table and the version list are rendered.
    // doBuildComponentTree repeats the same test.
    boolean attribute = (boolean) QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "children"));
    if ((attribute)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Version_bundle_is_empty", tb);
      tb.appendIndent();
      tb.append("<div class=\"block-delimiter\"></div>");
      tb.appendNewLine();
      tb.appendIndent();
      tb.append("<div class=\"table__actions\">");
      tb.appendNewLine();
      tb.increaseIndent();
      // Viewers who cannot edit get only the message. Editable viewers get one of four link sets:
      // canCopy and canMerge both true gives add, copy and merge inside one localized sentence;
      // only canCopy gives add and copy; only canMerge gives add and merge; neither gives a bare
      // add link.
      if (editable) {
        // This cast relies on onEnter having replaced a missing canCopy with false; canMerge below
        // relies on the same default.
        boolean attributeL = (boolean) (boolean) (tb.getCurrentTemplateComponent().getTemplateParameters().get("canCopy"));
        if ((attributeL)) {
          boolean attributeL2 = (boolean) (boolean) (tb.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"));
          if ((attributeL2)) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.{Add}_{copy}_from_another_bundle_or_{merge}_this_bundle_to_another", tb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Each closure fills one placeholder of the localized sentence. They are passed in
              // the same order as the braces in the message key: the add link, then the copy link,
              // then the merge link.
              public void invoke(TBuilderContext tb) {
                tb.append("<a");
                tb.append(" cn=\"");
                tb.append(tb.getCurrentTemplateComponent().getRefPath("addValue"));
                tb.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(tb);
                tb.append(" id=\"");
                tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("addValue"))));
                tb.append("\"");
                tb.append(" href=\"javascript:void(0)\">");
                tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleValues.Add_new_version")));
                tb.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tb) {
                tb.append("<a");
                tb.append(" cn=\"");
                tb.append(tb.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                tb.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(tb);
                tb.append(" id=\"");
                tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
                tb.append("\"");
                tb.append(" href=\"javascript:void(0)\">");
                tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleValues.copy_versions")));
                tb.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tb) {
                tb.append("<a");
                tb.append(" cn=\"");
                tb.append(tb.getCurrentTemplateComponent().getRefPath("merge"));
                tb.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(tb);
                tb.append(" id=\"");
                tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("merge"))));
                tb.append("\"");
                tb.append(" href=\"javascript:void(0)\">");
                tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge")));
                tb.append("</a>");
              }
            }});
          } else {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.{Add}_{copy}_from_another_bundle", tb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Same add and copy link markup as the three-link case, without the merge link.
              public void invoke(TBuilderContext tb) {
                tb.append("<a");
                tb.append(" cn=\"");
                tb.append(tb.getCurrentTemplateComponent().getRefPath("addValue"));
                tb.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(tb);
                tb.append(" id=\"");
                tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("addValue"))));
                tb.append("\"");
                tb.append(" href=\"javascript:void(0)\">");
                tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleValues.Add_new_version")));
                tb.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tb) {
                tb.append("<a");
                tb.append(" cn=\"");
                tb.append(tb.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                tb.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(tb);
                tb.append(" id=\"");
                tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
                tb.append("\"");
                tb.append(" href=\"javascript:void(0)\">");
                tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleValues.copy_versions")));
                tb.append("</a>");
              }
            }});
          }
        } else {
          boolean attributeL3 = (boolean) (boolean) (tb.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"));
          if ((attributeL3)) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.{Add}_or_{merge}this_bundle_to_another", tb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // The add and merge closures fill the two placeholders of this key in that order.
              public void invoke(TBuilderContext tb) {
                tb.append("<a");
                tb.append(" cn=\"");
                tb.append(tb.getCurrentTemplateComponent().getRefPath("addValue"));
                tb.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(tb);
                tb.append(" id=\"");
                tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("addValue"))));
                tb.append("\"");
                tb.append(" href=\"javascript:void(0)\">");
                tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleValues.Add_new_version")));
                tb.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext tb) {
                tb.append("<a");
                tb.append(" cn=\"");
                tb.append(tb.getCurrentTemplateComponent().getRefPath("merge"));
                tb.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(tb);
                tb.append(" id=\"");
                tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("merge"))));
                tb.append("\"");
                tb.append(" href=\"javascript:void(0)\">");
                tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge")));
                tb.append("</a>");
              }
            }});
          } else {
            // With neither copy nor merge allowed, the add link stands alone instead of being
            // embedded in a localized sentence.
            tb.appendIndent();
            tb.append("<a");
            tb.append(" cn=\"");
            tb.append(tb.getCurrentTemplateComponent().getRefPath("addValue"));
            tb.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(tb);
            tb.append(" id=\"");
            tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("addValue"))));
            tb.append("\"");
            tb.append(" href=\"javascript:void(0)\">");
            tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionsBundleValues.Add_new_version")));
            tb.append("</a>");
            tb.appendNewLine();
          }
        }

      }
      // Closes table__actions, which is written even for viewers who cannot edit; for them it
      // stays empty.
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</div>");
      tb.appendNewLine();

    } else {
      tb.appendIndent();
      tb.append("<div class=\"table__action-before\">");
      tb.appendNewLine();
      tb.increaseIndent();
      // Toolbar links use the ref names addValue2, copyValuesFromBundle2 and merge2, which differ
      // from the empty-state names, so their ids differ as well.
      if (editable) {
        tb.appendIndent();
        tb.append("<a");
        tb.append(" cn=\"");
        tb.append(tb.getCurrentTemplateComponent().getRefPath("addValue2"));
        tb.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(tb);
        tb.append(" id=\"");
        tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("addValue2"))));
        tb.append("\"");
        tb.append(" class=\"yt-link-action\"");
        tb.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Add_version", tb);
        tb.append("</a>");
        tb.appendNewLine();
        boolean attributeL4 = (boolean) (boolean) (tb.getCurrentTemplateComponent().getTemplateParameters().get("canCopy"));
        if ((attributeL4)) {
          tb.appendIndent();
          tb.append("<a");
          tb.append(" cn=\"");
          tb.append(tb.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          tb.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(tb);
          tb.append(" id=\"");
          tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
          tb.append("\"");
          tb.append(" title=\"");
          // The tooltip text is localized and HTML-escaped before it goes into the title
          // attribute.
          tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionBundleValues.Copy_versions_from_another_bundle", tb)));
          tb.append("\"");
          tb.append(" class=\"yt-link-action\"");
          tb.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Copy_versions", tb);
          tb.append("</a>");
          tb.appendNewLine();
        }
        boolean attributeL5 = (boolean) (boolean) (tb.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"));
        if ((attributeL5)) {
          tb.appendIndent();
          tb.append("<a");
          tb.append(" cn=\"");
          tb.append(tb.getCurrentTemplateComponent().getRefPath("merge2"));
          tb.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(tb);
          tb.append(" id=\"");
          tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("merge2"))));
          tb.append("\"");
          tb.append(" title=\"");
          tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VersionBundleValues.Merge_this_bundle_to_another", tb)));
          tb.append("\"");
          tb.append(" class=\"yt-link-action\"");
          tb.append(" href=\"javascript:void(0)\">");
          tb.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Merge")));
          tb.append("</a>");
          tb.appendNewLine();
        }
        // The sort link appears only while released versions are shown, which is the same state in
        // which the list is rendered sortable.
        if (showReleased) {
          tb.appendIndent();
          tb.append("<a");
          tb.append(" cn=\"");
          tb.append(tb.getCurrentTemplateComponent().getRefPath("sortValues"));
          tb.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(tb);
          tb.append(" id=\"");
          tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("sortValues"))));
          tb.append("\"");
          tb.append(" class=\"yt-link-action\"");
          tb.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Sort", tb);
          tb.append("</a>");
          tb.appendNewLine();
        }
      }
      // The show-released checkbox is rendered for editable and read-only viewers alike.
      tb.appendIndent();
      tb.append("<label");
      tb.append(" cn=\"");
      tb.append(tb.getCurrentTemplateComponent().getRefPath("showReleasedVerLabel"));
      tb.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(tb);
      tb.append(" id=\"");
      tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVerLabel"))));
      tb.append("\"");
      tb.append(" class=\"floatRight\"");
      tb.append(" for=\"");
      // The label's for attribute follows the same id rule as the checkbox below: an explicit id
      // parameter, otherwise the full labeled name of showReleasedVer.
      tb.append(ParameterUtil.getParameterString("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer")));
      tb.append("\">");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<input");
      tb.append(" name=\"");
      tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(tb.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"))));
      tb.append("\"");
      tb.append(" cn=\"");
      tb.append(tb.getCurrentTemplateComponent().getRefPath("showReleasedVer"));
      tb.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(tb);
      tb.append(" id=\"");
      tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"))));
      tb.append("\"");
      tb.append(" class=\"jt-input\"");
      tb.append(" type=\"checkbox\"");
      // The current showReleased value is registered as the checkbox's input value under its
      // posted name. The checked attribute is written only if that value resolves to true, so the
      // box matches the state after each refresh.
      if (InputUtil.toBoolean(tb.getCurrentTemplateComponent().registerInputValue(new InputValue(showReleased), ParameterUtil.getParameterStringWithPost(tb.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"), true), false))) {
        tb.append(" checked=\"checked\"");
      }
      tb.append("/>");
      tb.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Show_released_and_archived_versions", tb);
      tb.appendIndent();
      tb.append("<span class=\"lightText\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues._enable_reordering", tb);
      tb.append("</span>");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</label>");
      tb.appendNewLine();
      tb.appendIndent();
      tb.append("");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</div>");
      tb.appendNewLine();
      tb.appendIndent();
      tb.append("<table");
      tb.append(" class=\"table sortable-title\"");
      tb.append(">");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<thead>");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<tr>");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Name_{0}", tb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext tb) {
          tb.append("<span class=\"table__count\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues._{0}_total", tb, new Object[]{QueryOperations.getSize(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "ProjectVersionsBundle")).getElements((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))});
          tb.append("</span>");
        }
      }});
      tb.append("</th>");
      tb.appendNewLine();
      tb.appendIndent();
      tb.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Description", tb);
      tb.append("</th>");
      tb.appendNewLine();
      tb.appendIndent();
      tb.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Release_Date", tb);
      tb.append("</th>");
      tb.appendNewLine();
      tb.appendIndent();
      tb.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Released", tb);
      tb.append("</th>");
      tb.appendNewLine();
      tb.appendIndent();
      tb.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VersionBundleValues.Archived", tb);
      tb.append("</th>");
      tb.appendNewLine();
      // The trailing empty header cell is added only in editable mode.
      if (editable) {
        tb.appendIndent();
        tb.append("<th>&nbsp;</th>");
        tb.appendNewLine();
      }
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</tr>");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</thead>");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</table>");
      tb.appendNewLine();
      // When released versions are hidden, a plain list of non-draggable rows is rendered. When
      // they are shown, the valuesOrder list is rendered, with a hidden input and sortable items
      // that the neworder event reads back.
      if (!(showReleased)) {
        tb.appendIndent();
        tb.append("<ul");
        tb.append(">");
        tb.appendNewLine();
        tb.increaseIndent();
        for (final Entity version : versions) {
          tb.appendIndent();
          tb.append("<li");
          tb.append(">");
          // Child parameters, in order: dragable matches the list type; value is the version;
          // editable is the cached flag; onVersionChanged is a callback that refreshes this whole
          // component; isAccessible comes from notAccessibleFields; edit is the caller's
          // editVersion closure, passed through unchanged.
          final Map<String, Object> param = new StringHashMap();
          param.put("dragable", false);
          param.put("value", version);
          param.put("editable", editable);
          param.put("onVersionChanged", (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).createOnVersionSave());
          param.put("isAccessible", !(QueryOperations.contains(notAccessibleFields, version)));
          param.put("edit", (_FunctionTypes._void_P1_E0) (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).getTemplateParameters().get("editVersion"));
          TemplateComponent current = tb.getCurrentTemplateComponent();
          TemplateComponent child;
          if (current != null) {
            // The child name is built from the ref name and the version, so a given version maps
            // to the same child name across passes. An existing child with that name is reused and
            // only receives the new parameters.
            String childName = ParameterUtil.getParameterString("nonDruggable", version);
            child = tb.getOldChildTemplateComponent(childName);
            if (child == null) {
              child = new ProjectVersion_HtmlTemplateComponent(current, childName, param);
            } else {
              child.setTemplateParameters(param);
            }
          } else {
            // Without a current component, the child is created with no controller, parent or
            // name.
            child = new ProjectVersion_HtmlTemplateComponent(null, null, null, param);
          }
          child.setRefName("nonDruggable");
          child.setCallParam(version);
          // The child is attached to the owner's children under its template name before
          // buildTemplateComponent writes its HTML inside this li.
          TemplateComponent owner = tb.getCurrentTemplateComponent();
          if (owner != null) {
            owner.addChildTemplateComponent(child.getTemplateName(), child);
          }
          TemplateComponent.buildTemplateComponent(child, tb);
          tb.append("</li>");
          tb.appendNewLine();
        }

        tb.decreaseIndent();
        tb.appendIndent();
        tb.append("</ul>");
        tb.appendNewLine();

      } else {
        tb.appendIndent();
        tb.append("<ul");
        tb.append(" cn=\"");
        tb.append(tb.getCurrentTemplateComponent().getRefPath("valuesOrder"));
        tb.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(tb);
        tb.append(" id=\"");
        tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder"))));
        tb.append("\"");
        tb.append(">");
        tb.appendNewLine();
        tb.increaseIndent();
        tb.appendIndent();
        // The hidden input carries the posted name of valuesOrder, which the neworder handler
        // reads through getLabeledInputValues.
        tb.append("<input type=\"hidden\" name=\"");
        tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(tb.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder"))));
        tb.append("\"/>");
        tb.appendNewLine();
        for (final Entity value : versions) {
          tb.appendIndent();
          tb.append("<li");
          tb.append(" cn=\"");
          tb.append(tb.getCurrentTemplateComponent().getRefPath("valuesOrder_si"));
          tb.append("\"");
          tb.append(" p0=\"");
          // p0 holds the version converted to a string by the typeConvertManager bean and
          // HTML-escaped, so each sortable item carries its entity.
          tb.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))).toString(value)));
          tb.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(tb);
          tb.append(" id=\"");
          // Passing the version to checkId makes each item's id different, even though all items
          // share the valuesOrder_si ref name.
          tb.append(HtmlStringUtil.html(tb.checkId("id", tb.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder_si"), value)));
          tb.append("\"");
          tb.append(" class=\"sortable\"");
          tb.append(">");
          final Map<String, Object> param2 = new StringHashMap();
          param2.put("dragable", true);
          param2.put("value", value);
          param2.put("editable", editable);
          param2.put("onVersionChanged", (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).createOnVersionSave());
          param2.put("isAccessible", !(QueryOperations.contains(notAccessibleFields, value)));
          param2.put("edit", (_FunctionTypes._void_P1_E0) (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).getTemplateParameters().get("editVersion"));
          TemplateComponent current = tb.getCurrentTemplateComponent();
          TemplateComponent child;
          if (current != null) {
            // Draggable children use the ref name draggable rather than nonDruggable. Toggling
            // showReleased therefore gives every version a different child name, so no child is
            // reused across the switch.
            String childName = ParameterUtil.getParameterString("draggable", value);
            child = tb.getOldChildTemplateComponent(childName);
            if (child == null) {
              child = new ProjectVersion_HtmlTemplateComponent(current, childName, param2);
            } else {
              child.setTemplateParameters(param2);
            }
          } else {
            child = new ProjectVersion_HtmlTemplateComponent(null, null, null, param2);
          }
          child.setRefName("draggable");
          child.setCallParam(value);
          TemplateComponent owner = tb.getCurrentTemplateComponent();
          if (owner != null) {
            owner.addChildTemplateComponent(child.getTemplateName(), child);
          }
          TemplateComponent.buildTemplateComponent(child, tb);
          tb.append("</li>");
          tb.appendNewLine();
        }

        tb.decreaseIndent();
        tb.appendIndent();
        tb.append("</ul>");
        tb.appendNewLine();

      }
    }
    // Closes the outer versionValues div opened before the empty check.
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
  }

  /**
   * Creates or reuses the same version children as renderTemplate, under the same names, without
   * writing any HTML. It repeats the empty-bundle test and the showReleased branch and reads the
   * cached versions, editable and notAccessibleFields. Those fields must already be set by the
   * before-render handler, since a null versions would make the loop throw.
   */
  protected void doBuildComponentTree(Map<String, Object> dynamicVar, final TBuilderContext tb) {
    boolean prehEmpty = (boolean) QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity) tb.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "children"));
    if (!(prehEmpty)) {
      if (!(showReleased)) {
        for (final Entity version : versions) {
          final Map<String, Object> param = new StringHashMap();
          param.put("dragable", false);
          param.put("value", version);
          param.put("editable", editable);
          param.put("onVersionChanged", (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).createOnVersionSave());
          param.put("isAccessible", !(QueryOperations.contains(notAccessibleFields, version)));
          param.put("edit", (_FunctionTypes._void_P1_E0) (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).getTemplateParameters().get("editVersion"));
          TemplateComponent current = tb.getCurrentTemplateComponent();
          TemplateComponent child;
          if (current != null) {
            String childName = ParameterUtil.getParameterString("nonDruggable", version);
            child = tb.getOldChildTemplateComponent(childName);
            if (child != null) {
              child.setTemplateParameters(param);
            } else {
              child = new ProjectVersion_HtmlTemplateComponent(current, childName, param);
            }
            // Unlike renderTemplate, this adds the child to current directly and sets neither a
            // ref name nor a call parameter.
            current.addChildTemplateComponent(child.getTemplateName(), child);
          } else {
            // With no current component, the child is built through the constructor that takes
            // only the parameter map.
            child = new ProjectVersion_HtmlTemplateComponent(param);
          }
          TemplateComponent.buildComponentTree(child, tb);
        }

      } else {
        for (final Entity value : versions) {
          final Map<String, Object> param2 = new StringHashMap();
          param2.put("dragable", true);
          param2.put("value", value);
          param2.put("editable", editable);
          param2.put("onVersionChanged", (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).createOnVersionSave());
          param2.put("isAccessible", !(QueryOperations.contains(notAccessibleFields, value)));
          param2.put("edit", (_FunctionTypes._void_P1_E0) (((VersionBundleValues_HtmlTemplateComponent) tb.getCurrentTemplateComponent())).getTemplateParameters().get("editVersion"));
          TemplateComponent current = tb.getCurrentTemplateComponent();
          TemplateComponent child;
          if (current != null) {
            String childName = ParameterUtil.getParameterString("draggable", value);
            child = tb.getOldChildTemplateComponent(childName);
            if (child != null) {
              child.setTemplateParameters(param2);
            } else {
              child = new ProjectVersion_HtmlTemplateComponent(current, childName, param2);
            }
            current.addChildTemplateComponent(child.getTemplateName(), child);
          } else {
            child = new ProjectVersion_HtmlTemplateComponent(param2);
          }
          // The same lookup, reuse and registration as the non-draggable branch, but with the
          // draggable name and dragable set to true.
          TemplateComponent.buildComponentTree(child, tb);
        }

      }

    }
  }

  // Flips the row parity on each call
  public boolean isOdd() {
    // Example: after the before-render reset, odd is true, so the first call sets and returns
    // false, the second returns true and the third returns false.
    this.odd = !odd;
    return odd;
  }

  /**
   * Each call returns a new closure. The closure ignores the entity it receives and queues a
   * refresh of this whole component, which reruns the before-render handler.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnVersionSave() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity s) {
        Widget.addCommandResponseSafe(VersionBundleValues_HtmlTemplateComponent.this, HtmlTemplate.refresh(VersionBundleValues_HtmlTemplateComponent.this));
      }
    };
  }

  /**
   * Returns the value cached by the latest before-render pass, not a fresh permission check.
   */
  public boolean isEditable() {
    return editable;
  }

  public boolean isReleasedShown() {
    return showReleased;
  }

  public void update(Entity newBundle) {
    // The listener is moved only when the bundle actually changes. removeListener reads the bundle
    // parameter, so it must run before the parameter is overwritten; otherwise removal would
    // target the new bundle and the listener would stay on the old one.
    if (!EntityOperations.equals((Entity) this.getTemplateParameters().get("bundle"), newBundle)) {
      removeListener();
      this.getTemplateParameters().put("bundle", newBundle);
      addListener();
    }
    // A refresh is queued even when the bundle is unchanged.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * The listener registered for the current bundle. removeListener hands this same instance back
   * to the multiplexer.
   */
  private IEntityListener<Entity> bundleListener;

  private void addListener() {
    // With a null bundle, no listener is created or registered.
    if (!EntityOperations.equals((Entity) this.getTemplateParameters().get("bundle"), null)) {
      bundleListener = JobUtil.createBundleListener(this, (Entity) this.getTemplateParameters().get("bundle"));
      EventsMultiplexer.getInstance().addListener((Entity) this.getTemplateParameters().get("bundle"), bundleListener);
    }
  }

  private void removeListener() {
    // Nothing is removed if no listener was ever created.
    if (bundleListener != null) {
      EventsMultiplexer.removeListenerSafe((Entity) this.getTemplateParameters().get("bundle"), bundleListener);
    }
  }
}
