/*
 * Renders an admin panel that lists every enumeration bundle (EnumFieldsBundle entity) and handles
 * deleting, editing and adding bundles. For each bundle, renderTemplate writes a table row with
 * its name, its ordered values, and the custom-field prototypes whose project fields link to it,
 * along with the projects they are attached to. The Delete and Edit links carry the bundle,
 * converted to a string, as parameter p0. The click handlers in initEventHandlers read that
 * parameter back as an Entity and act on it. Add and Edit open the shared child dialog registered
 * as "acfd" and pass it a reload callback. Deletion and row striping go through methods that join
 * the caller's transaction or open their own.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "CustomEnumerationsList"; it owns one child dialog component, looked up
 * under the name "acfd" in both rendering and event handling.
 */
public class CustomEnumerationsList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: no action controller; the parent and name come from the caller, with explicit
   * parameters.
   */
  public CustomEnumerationsList_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without explicit template parameters; getTemplateComponent uses this one and sets
   * parameters afterwards.
   */
  public CustomEnumerationsList_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form bound to an action controller, with no parent component.
   */
  public CustomEnumerationsList_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Full form that sets both the action controller and the parent; the other constructors pass
   * null for whichever of the two they lack.
   */
  public CustomEnumerationsList_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone instance under its fixed template name, with parameters supplied at creation.
   */
  public CustomEnumerationsList_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "CustomEnumerationsList", templateParameters);
  }

  /**
   * Stand-alone instance under the fixed template name, used when no current component exists
   * while building.
   */
  public CustomEnumerationsList_HtmlTemplateComponent() {
    super(null, null, "CustomEnumerationsList");
  }

  /**
   * Wires client events to behaviour. Click handlers take the bundle from HtmlComponentUtil
   * parameter 0, which comes from the p0 attribute written on each row's links. The methodCall_
   * handlers expose remove, isOdd and reload as named event paths.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getWidget("deleteBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Counts project custom fields whose "bundle" link points at the clicked bundle; a bundle
        // still in use must not be deleted.
        int usages = QueryOperations.getSize(new TreeKeepingEntityIterable(null, "EnumProjectCustomField", new QueryTree.LinkEqual("bundle", (Entity)HtmlComponentUtil.getParameter(0, Entity.class))));
        // With, for example, 2 linked fields, the user sees "It's used in 2 fields..." and nothing
        // is removed.
        if (usages > 0) {
          Widget.addCommandResponseSafe(CustomEnumerationsList_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(CustomEnumerationsList_HtmlTemplateComponent.this, "It's used in " + usages + " fields. Please resolve this dependencies and try again!"));
        } else {
          // No field uses the bundle, so it is removed; remove also queues a refresh of this
          // panel.
          remove((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        }
      }
    }));
    // Opens the "acfd" dialog on the clicked bundle; the reload callback lets the dialog refresh
    // this list afterwards. The cast assumes the child was registered during rendering.
    this.addEventHandler(new TemplateEventHandler(getWidget("editBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EnumerationBundleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(CustomEnumerationsList_HtmlTemplateComponent.this).get("acfd")).showDlg((Entity)HtmlComponentUtil.getParameter(0, Entity.class), reload());
      }
    }));
    // Same dialog as Edit, but with a null bundle, which is what distinguishes adding from editing
    // here.
    this.addEventHandler(new TemplateEventHandler(getWidget("addBundleLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EnumerationBundleDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(CustomEnumerationsList_HtmlTemplateComponent.this).get("acfd")).showDlg(null, reload());
      }
    }));
    // Server-side call path for remove; the bundle arrives as the event parameter
    // "__param__bundle" rather than as positional parameter 0.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_remove")) {
      @Override
      public void handle() {
        remove(ControllerOperations.<Entity>getEventParameter("__param__bundle", Entity.class));
      }
    });
    // Event path that flips the "odd" template variable once; the returned value is discarded.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        isOdd();
      }
    });
    // Event path that calls reload; the returned callback is not run here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reload")) {
      @Override
      public void handle() {
        reload();
      }
    });
  }

  /**
   * Uses an executor that inherits the caller's transaction. The session checks in remove, isOdd
   * and reload compare against this executor's session.
   */
  protected void createExecutor() {
    super.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Seeds the striping flag. Because isOdd flips it before returning, the first row reads false
   * (no class), the second true ("odd"), the third false, and so on.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    this.getTemplateVariables().put("odd", true);
  }

  /**
   * Writes the whole panel as indented HTML. The outer div carries this component's ref path and
   * id so it can be refreshed on its own. Inside it come the add link, either the bundle table or
   * an info paragraph, and finally the rendered "acfd" dialog.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is derived from the labeled input name
    // "enumerationsList".
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumerationsList"));
    setRefreshElementId(id);
    // When the framework renders this component hidden, nothing below is emitted. The refresh id
    // is already set at this point, so later refreshes still find the element.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // The cn attribute holds the ref path that the client uses to route clicks back to this
    // component's event handlers.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumerationsList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumerationsList"))));
    builderContext.append("\"");
    // Constant conditions like this one always emit their branch; they mark places where an
    // attribute or text is unconditional.
    if (true) {
      builderContext.append(" class=\"jt-panel\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (true) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addBundleLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addBundleLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append("javascript:void(0)");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Add enumeration");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      // Runs a separate query over all bundles just to choose between the table and the "No
      // enumerations created." message; the row loop below queries again.
      if (!QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.GetAll()))) {
        builderContext.appendIndent();
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // One col element spans the first three columns and another fixes the fourth (actions)
        // column at 13% width.
        builderContext.append("<col span=\"");
        if (true) {
          builderContext.append("3");
        }
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"");
        if (true) {
          builderContext.append("13%");
        }
        builderContext.append("\"");
        builderContext.append("/>");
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
        builderContext.append("Enumeration name");
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append("Enumeration values");
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append("Usages");
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append("");
        builderContext.append("</th>");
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
        // One row per bundle, in whatever order the GetAll query returns them.
        for (Entity b : new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.GetAll())) {
          builderContext.appendIndent();
          // The class attribute is always written; it stays empty on rows where isOdd returns
          // false.
          builderContext.append("<tr class=\"");
          // alternates the row style on every call
          if (((CustomEnumerationsList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append("odd");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          if (true) {
            // The bundle name is HTML-escaped; a missing name falls back to the default of null.
            builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(b, "name", String.class, null))));
          }
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Only tests whether the bundle has any children, sorted by their stored order property.
          // A bundle with no values shows "Empty enumeration" instead of a nested table.
          if (!QueryOperations.isEmpty(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(b, "children")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return (Integer)PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
            }
          }), true))) {
            builderContext.appendIndent();
            builderContext.append("<table>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // The value rows come from the bundle's persistent class getSorted, not from the
            // sorted query used for the emptiness test above.
            for (Entity child : ((EnumFieldsBundleImpl)DnqUtils.getPersistentClassInstance(b, "EnumFieldsBundle")).getSorted(b)) {
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<td>");
              if (true) {
                builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(child, "value", String.class, null))));
              }
              builderContext.append("</td>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("Empty enumeration");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Usages cell: lists the prototypes of project fields bound to this bundle, or shows
          // "Not found" when there are none.
          if (!QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "EnumProjectCustomField", new QueryTree.LinkEqual("bundle", b)))) {
            builderContext.appendIndent();
            builderContext.append("<table>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // Distinct prototypes of the matching project fields. Two projects whose fields share
            // one prototype produce a single row, with both projects listed beneath it.
            for (Entity c : QueryOperations.selectDistinct(new TreeKeepingEntityIterable(null, "EnumProjectCustomField", new QueryTree.LinkEqual("bundle", b)), "prototype")) {
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<td><a");
              builderContext.append(" href=\"");
              // Every prototype name links to the same configuration page, first tab; the link
              // does not identify the prototype.
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "")+"#tab=0"));
              builderContext.append("\"");
              builderContext.append(">");
              if (true) {
                builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(c, "name", String.class, null))));
              }
              builderContext.append("</a>");
              builderContext.append(" attached to:");
              builderContext.append("<table>");
              // Iterates every instance of the prototype, whether or not that instance is among
              // the fields found for this bundle.
              for (Entity epcf : new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(c, "instances"))) {
                builderContext.appendIndent();
                builderContext.append("<tr><td>");
                // The project becomes a link only if the current user may perform the UPDATE
                // operation on it; otherwise only its name is written.
                if (((ProjectImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(epcf, "project"), "Project")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(epcf, "project"))) {
                  builderContext.appendIndent();
                  builderContext.append("<a");
                  builderContext.append(" href=\"");
                  // Builds the EditProject URL with the project converted to the "p" query
                  // parameter by the typeConvertManager bean, then appends the fragment for
                  // project tab 5.
                  builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("p", AssociationSemantics.getToOne(epcf, "project"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))+"#project-tab=5"));
                  builderContext.append("\"");
                  builderContext.append(">");
                  if (true) {
                    // "<undefined>" is the fallback for a project without a name, and it is
                    // HTML-escaped like any name.
                    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(epcf, "project"), "name", String.class, "<undefined>"))));
                  }
                  builderContext.append("</a>");
                  builderContext.appendNewLine();
                } else {
                  builderContext.appendIndent();
                  if (true) {
                    builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(epcf, "project"), "name", String.class, "<undefined>"))));
                  }
                  builderContext.appendNewLine();
                }
                builderContext.append("</td></tr>");
                builderContext.appendNewLine();
              }
              builderContext.append("</table></td>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("Not found");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // Action cell: Delete and Edit links for this row's bundle.
          builderContext.append("<td align=\"right\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteBundle"));
          builderContext.append("\"");
          // p0 carries the bundle as a string from typeConvertManager; the click handlers read it
          // back with getParameter(0, Entity.class).
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(b)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Passing the bundle to checkId makes each row's Delete link id distinct from the other
          // rows'.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteBundle"), b)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append("Delete");
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append(" | ");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBundle"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(b)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBundle"), b)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append("javascript:void(0)");
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append("Edit");
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<br/>");
          builderContext.appendNewLine();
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
        builderContext.append("<p class=\"");
        if (true) {
          builderContext.append("info");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append("No enumerations created.");
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
      // The dialog gets an empty parameter map on every render.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      {
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          final String childTemplateName = "acfd";
          // Reuses the "acfd" component from the previous tree when there is one, so dialog state
          // survives re-rendering; otherwise a new one is created under this component.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EnumerationBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new EnumerationBundleDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      // The ref name "acfd" is the key the click handlers use in getChildrenTemplateComponents, so
      // it must match.
      childTemplateComponent.setRefName("acfd");
      {
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        // Registers the dialog as a child. Without a current component there is no parent to
        // register with, and the Add/Edit handlers could not find it.
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Renders the dialog markup inside the content div, after the table or message.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without emitting HTML. It must register the same "acfd" child as
   * renderTemplate, so that event handling finds the dialog.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "acfd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        // there's no matching old child template component
        childTemplateComponent = new EnumerationBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else { // currentTemplateComponent == null
      // With no current component, the dialog is created stand-alone and is not attached as a
      // child.
      childTemplateComponent = new EnumerationBundleDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so that the dialog's own children are built too.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Deletes the bundle, commits, and queues a refresh of this panel. It joins an existing
   * transaction when the thread's session is the executor's session; otherwise it opens and closes
   * one itself.
   */
  public void remove(final Entity bundle) {
    final ITransactionExecutor txExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession transientSession = txExecutor.getThreadSession();
    // A null thread session, or one that is not the executor's, means this call owns the
    // transaction: prolog opens it and epilog closes it in finally.
    if ((transientSession == null) || (transientSession != txExecutor.getSession())) {
      transientSession = txExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // Does not check for usages itself; the deleteBundle handler does that before calling here,
      // but the methodCall_remove path does not.
      EntityOperations.remove(bundle);

      // Commits the removal mid-session, before the refresh command is added to the response.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this)
      );
    } catch (Throwable ex) {
      // If this call owns the transaction, the executor handles the failure and DoNothingException
      // stops further processing. Inside a caller's transaction, the error propagates as a
      // RuntimeException.
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // Checked exceptions are wrapped so the method signature stays unchecked; runtime exceptions
      // pass through unchanged.
      throw (ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex));
    } finally {
      // Only the transaction opened here is closed; a joined session is left to its owner.
      if (useExecutor) {
        txExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Flips the "odd" template variable and returns the new value, so each call alternates. The
   * variable must already be set (see initTemplateVariables), or the unboxing cast fails.
   */
  public boolean isOdd() {
    final ITransactionExecutor txExecutor = this.executor;
    boolean useExecutor;
    TransientStoreSession transientSession = txExecutor.getThreadSession();
    if ((transientSession == null) || (transientSession != txExecutor.getSession())) {
      transientSession = txExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        txExecutor.start();
      }
      // With "odd" at true, this stores false and the next line returns false; a second call
      // stores and returns true.
      this.getTemplateVariables().put("odd", !((boolean)this.getTemplateVariables().get("odd")));
      return (boolean)this.getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExecutor) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex));
    } finally {
      if (useExecutor) {
        txExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Returns a callback that, when invoked later, queues a refresh of this panel. The transaction
   * around it covers only the creation of the callback, not its invocation.
   */
  private _FunctionTypes._void_P0_E0 reload() {
  	final ITransactionExecutor executor = this.executor;
  	boolean useExecutor;
  	TransientStoreSession transientSession = executor.getThreadSession();
  	if (transientSession == null || transientSession != executor.getSession()) {
  		transientSession = executor.prolog();
  		useExecutor = true;
  	} else {
  		useExecutor = false;
  	}
  	try {
  		if (useExecutor) {
  			executor.start();
  		}
  		// The refresh targets this component, re-rendering the element whose id was set by
  		// setRefreshElementId.
  		return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
    			Widget.addCommandResponseSafe(CustomEnumerationsList_HtmlTemplateComponent.this, 
    			  HtmlTemplate.refresh(CustomEnumerationsList_HtmlTemplateComponent.this)
    			);
        }
			};
  	} catch (final Throwable t) {
  		// Same failure policy as remove and isOdd: handled and suppressed when this call owns the
  		// transaction, rethrown unchecked otherwise.
  		if (useExecutor) {
  			executor.handleException(t);
  			throw new DoNothingException();
  		} else {
  			throw (t instanceof RuntimeException ? (RuntimeException)t : new RuntimeException(t));
  		}
  	} finally {
  		if (useExecutor) {
  			executor.epilog(transientSession);
  		}
  	}
  }
  
  /**
   * Factory for embedding this list. It reuses the previous child of the same name when a current
   * component exists, otherwise it creates a new instance.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new CustomEnumerationsList_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new CustomEnumerationsList_HtmlTemplateComponent();
    }
    // Parameters are applied in both cases, so a reused instance gets the current caller's values.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
