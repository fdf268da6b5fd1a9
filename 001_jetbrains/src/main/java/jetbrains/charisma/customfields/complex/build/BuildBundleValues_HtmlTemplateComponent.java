/*
 * Renders the HTML block that lists the builds of the bundle entity passed in the "bundle"
 * template parameter, with add, copy, merge, edit and delete controls. Before each render, the
 * beforeRenderHandler caches per-bundle facts in fields: whether the bundle is editable, which
 * builds are not accessible, and whether the bundle has any usages. renderTemplate then reads
 * those fields. onEnter fills defaults for "canCopy" and "canMerge" and registers an entity
 * listener on the bundle. onDestroy removes that listener, and update moves it to a new bundle
 * before queuing a refresh. An empty bundle yields a message with inline action links; otherwise a
 * table of builds is produced, ordered on assembleDate.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose rendering state lives in the template parameter map ("bundle",
 * "canCopy", "canMerge", "id") plus fields recomputed by the before-render handler, so the fields
 * describe the bundle as of the latest render.
 */
public class BuildBundleValues_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Result of JobUtil.getEditableAndListen for the current bundle; it decides whether the action
   * bar, the extra column and the edit and delete links are emitted. It is false until the first
   * render runs the before-render handler.
   */
  private boolean editable;
  /**
   * Reset to true before every render and flipped by isOdd, so alternation restarts with each
   * render pass.
   */
  private boolean odd;
  /**
   * Builds in this collection are drawn as greyed lightText spans instead of links in the name,
   * issues and delete cells, checked with QueryOperations.contains per row.
   */
  private Iterable<Entity> notAccessibleFields;
  /**
   * Bundle-wide flag: true when the Bundle persistent class reports at least one usage of this
   * bundle. It is not per build, so every row shares the same issues-cell mode.
   */
  private boolean hasUsages;
  /**
   * Listener registered with EventsMultiplexer for the current bundle; it is keyed by that bundle
   * entity, so it has to be removed while the old bundle is still in the parameters.
   */
  private IEntityListener<Entity> bundleListener;

  /**
   * Constructors differ only in which of action controller, parent component and parameter map are
   * passed to the superclass; missing ones are passed as null.
   */
  public BuildBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Variant with an action controller and no parent component, the form used when this component
   * is the top of its component tree.
   */
  public BuildBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors use the fixed template name "BuildBundleValues" and no controller or
   * parent.
   */
  public BuildBundleValues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BuildBundleValues", templateParameters);
  }

  public BuildBundleValues_HtmlTemplateComponent() {
    super(null, null, "BuildBundleValues");
  }

  /**
   * Installs the hook that refreshes the cached fields before every render and registers the
   * client event that calls isOdd.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // The bundle is read from the parameter map on each render instead of being held in a
        // field, so a bundle swapped in by update is used on the next render. This component is
        // passed as the second argument alongside the bundle.
        editable = JobUtil.getEditableAndListen((Entity) getTemplateParameters().get("bundle"), BuildBundleValues_HtmlTemplateComponent.this);
        odd = true;
        // Recomputed on every render so rows reflect the bundle's current accessibility, not the
        // one seen when the component was created.
        notAccessibleFields = JobUtil.getNotAccessibleFields((Entity) getTemplateParameters().get("bundle"));
        // Resolves the persistent "Bundle" class for the entity and asks it for usages of this
        // same bundle; a non-empty query gives hasUsages true, an empty one gives false.
        hasUsages = !(QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) getTemplateParameters().get("bundle"))));
      }
    };
    // Event path built from "methodCall_isOdd"; the handler calls isOdd and discards the returned
    // value, so its only effect is toggling odd.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        isOdd();
      }
    });
  }

  /**
   * renderTemplate unboxes "canCopy" and "canMerge" with (Boolean) casts inside if conditions, so
   * a missing entry would throw NullPointerException; these defaults make absent flags mean false.
   * A caller-supplied value, including true, is left alone.
   */
  protected void onEnter() {
    if ((getTemplateParameters().get("canMerge") == null)) {
      getTemplateParameters().put("canMerge", false);
    }
    if ((getTemplateParameters().get("canCopy") == null)) {
      getTemplateParameters().put("canCopy", false);
    }
    // Registered only after the parameters are settled, because addListener reads the "bundle"
    // entry to decide whether and where to attach.
    addListener();
  }

  /**
   * The finally block makes the superclass teardown run even when removing the listener throws.
   */
  protected void onDestroy() {
    try {
      removeListener();
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses an explicit "id" parameter when given, otherwise the full labeled input name of
    // "bundleValues"; registering it as the refresh element id lets a refresh replace this outer
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleValues"));
    setRefreshElementId(id);
    // When the framework decides to render this component hidden, it has already emitted what it
    // needs and the body is skipped.
    if (tryRenderHidden(rootMap, builderContext, id)) return;

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "bundleValues" so client events on this element
    // resolve back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundleValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId applies the same id logic as above; the value is HTML-escaped before going into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundleValues")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // This indent level is undone at the end of the method, after whichever of the two branches
    // below runs.
    builderContext.increaseIndent();


    // Emptiness is tested on the bundle's "children" to-many association, while the table branch
    // lists getElements of the BuildsBundle class. An empty bundle gets a message and action links
    // instead of a table.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "children"))) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.Bundle_has_no_builds", builderContext);

      builderContext.appendIndent();
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // The action row div is always emitted in the empty case; it stays empty when the bundle is
      // not editable.
      builderContext.append("<div class=\"table__action-before_row\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Four message keys cover the canCopy and canMerge combinations. The closures in each array
      // fill the message placeholders in the order add, copy, merge. For example, canCopy true and
      // canMerge false picks "{add}_or_{copy}..." with two closures, the add link then the copy
      // link.
      if (editable) {
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy")) {
          if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.{add}_{copy}_from_another_bundle_or_{merge}_to_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Fills {add} with the "createNewBuild" link; its text is the escaped
              // "Add_new_value" message.
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewBuild"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild")))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value")));
                builderContext.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Fills {copy} with the "copyValuesFromBundle" link, labelled with the escaped
              // "copy_builds" message.
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle")))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BuildBundleValues.copy_builds")));
                builderContext.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Fills {merge} with the "merge" link, the third placeholder of the three-link
              // message.
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge")))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge")));
                builderContext.append("</a>");
              }
            }});
          } else {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.{add}_or_{copy}_from_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Same "createNewBuild" link as in the three-link variant, here for the message
              // without a merge placeholder.
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewBuild"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild")))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value")));
                builderContext.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // Copy link for the {copy} placeholder when merging is not allowed.
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle")))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BuildBundleValues.copy_builds")));
                builderContext.append("</a>");
              }
            }});
          }
        } else if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.{add}_or_{merge}_to_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Add link for the variant where merging is allowed but copying is not.
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewBuild"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild")))));
              builderContext.append("\"");
              builderContext.append(" class=\"yt-link-action\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value")));
              builderContext.append("</a>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Merge link that fills the second placeholder of the "{add}_or_{merge}..." message.
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge")))));
              builderContext.append("\"");
              builderContext.append(" class=\"yt-link-action\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge")));
              builderContext.append("</a>");
            }
          }});
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.{add}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // With neither flag set, only the add link is offered.
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewBuild"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild")))));
              builderContext.append("\"");
              builderContext.append(" class=\"yt-link-action\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value")));
              builderContext.append("</a>");
            }
          }});
        }
      }
      // Matches the increaseIndent after the action row div opened, keeping the generated markup's
      // indentation balanced.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    } else {

      // The non-empty branch uses control names ending in 2 (createNewBuild2,
      // copyValuesFromBundle2, merge2) for its action bar links, separate from the empty-bundle
      // links.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"table__action-before\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewBuild2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild2")))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.Add_build", builderContext);
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // Safe to unbox only because onEnter stored false when the flag was absent; the same holds
        // for canMerge below.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy")) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2")))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The tooltip text comes from a localized message given the builder context as its
          // argument and is HTML-escaped for the attribute.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BuildBundleValues.Copy_builds_from_another_bundle", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.Copy_builds", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge2")))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BuildBundleValues.Merge_to_another_bundle", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          // Unlike the add and copy labels, the merge label is a plain escaped localized string
          // rather than template content.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Merge")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      // The col span of 3 covers the name, date and issues columns. The extra 13% column exists
      // only when editable, matching the blank header cell and the per-row delete cell emitted
      // under the same condition.
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col span=\"3\"/>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"13%\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.Name_{total}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"table__count\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues._{0}_total", builderContext, new Object[]{QueryOperations.getSize(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "BuildsBundle")).getElements((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))});
          builderContext.append("</span>");
        }
      }});
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.Assemble_Date", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
      builderContext.append("</th>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();


      // Rows iterate getElements of the bundle, queried as "Build" and sorted on assembleDate with
      // the ascending flag false, newest first. Each row reads b, hence the final loop variable
      // used in the inner expressions.
      for (final Entity b : QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "BuildsBundle")).getElements((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "Build", new SortByProperty(null, "assembleDate", false))) {

        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<td>");
        // The name cell has three outcomes. A non-editable bundle gets the bare escaped name. An
        // editable one gets a greyed span for a not-accessible build, otherwise an "edit" link
        // whose p0 is the build converted to a string by TypeConvertManager.
        if (editable) {
          if (QueryOperations.contains(((BuildBundleValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, b)) {
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
            builderContext.append("</span>");
          } else if (editable) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // Passing b to checkId lets the per-row edit links get distinct ids although they
            // share the control name "edit".
            builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), b))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
            builderContext.append("</a>");
          } else {
            builderContext.append("<span");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
            builderContext.append("</span>");
          }
        } else {
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
        }
        builderContext.append("</td>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The assembleDate Long is converted into the current user's time zone, then printed with
        // the "humanDate" formatter in the localizer's locale, so the same build shows different
        // dates for users in different zones.
        builderContext.append(HtmlStringUtil.html((DateTimeOperations.print((DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(b, "assembleDate", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident()))), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()))));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // When the bundle has no usages, every row shows the greyed No_usages text. Otherwise,
        // accessible builds get a link and not-accessible ones a greyed "Issues" label.
        if (hasUsages) {
          if (QueryOperations.contains(((BuildBundleValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, b)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The link targets the "Issues" template with a "q" query parameter built by
            // BuildQueryBuilder from this one build, converted through TypeConvertManager.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", new BuildQueryBuilder().appendBundleElement(b).toQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BuildBundleValues.No_usages", builderContext);
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();


        // Delete cell emitted only when editable, keeping each row's cell count equal to the
        // header's.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (QueryOperations.contains(((BuildBundleValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, b)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b))));
            builderContext.append("\"");
            // p1 carries the build name alongside the p0 entity string; checkId gets both b and
            // the name so each delete link's id is distinct per row.
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(b, "name", String.class, null)))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(((String) builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), b, PrimitiveAssociationSemantics.get(b, "name", String.class, null)))));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        // Closes the row opened at the top of the loop body; the increase and decrease calls per
        // row must stay paired or indentation drifts across rows.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();


      }

      // Closes the table; an empty element list still produces a table with just the header row.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Closes the outer div opened before the branch, for both the empty and the table cases.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Toggles and returns the new value. Since the before-render handler sets odd to true, the first
   * call after a render returns false, the second true, and so on.
   */
  private boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * Reports the value cached by the last before-render pass, not a fresh check.
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * The listener is moved only when the new bundle differs by EntityOperations.equals. The order
   * matters: removeListener looks up the bundle from the parameters, so it must run before the
   * entry is replaced, and addListener after. A refresh response is queued in both cases.
   */
  public void update(Entity newBundle) {
    if (!(EntityOperations.equals((Entity) getTemplateParameters().get("bundle"), newBundle))) {
      removeListener();
      getTemplateParameters().put("bundle", newBundle);
      addListener();
    }
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * A null bundle is skipped, so no listener is created or registered. Otherwise JobUtil builds a
   * listener bound to this component and bundle, and EventsMultiplexer registers it for that
   * entity.
   */
  private void addListener() {
    if (!(EntityOperations.equals((Entity) getTemplateParameters().get("bundle"), null))) {
      bundleListener = JobUtil.createBundleListener(this, (Entity) getTemplateParameters().get("bundle"));
      EventsMultiplexer.getInstance().addListener((Entity) getTemplateParameters().get("bundle"), bundleListener);
    }
  }

  /**
   * Does nothing if no listener was ever created. Removal is keyed by the bundle currently in the
   * parameters, which is why update calls this before swapping the bundle.
   */
  private void removeListener() {
    if (bundleListener != null) {
      EventsMultiplexer.removeListenerSafe((Entity) getTemplateParameters().get("bundle"), bundleListener);
    }
  }
}
