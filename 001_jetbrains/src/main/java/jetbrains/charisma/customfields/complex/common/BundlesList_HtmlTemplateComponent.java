/*
 * Renders an HTML list of the Bundle entities passed in the "bundles" template parameter, sorted
 * by name. Each bundle gets a row with an element count, a usages cell and a delete link, and
 * create links open an edit dialog. renderTemplate writes the markup and builds child components
 * inline. doBuildComponentTree builds the same children under the same names and with the same
 * parameters, but writes no markup. Both methods reuse a child found by name through
 * getOldChildTemplateComponent, or else construct a new one. The click and method-call handlers
 * registered in initEventHandlers lead to showCreateDialog and delete, and both of those end by
 * queuing a refresh of the parent component.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.customfields.ui.ConfirmDialog_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.DefaultsUsages_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.EditBundleDialog_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads its inputs from the template parameter map by key: "bundles", an iterable of Bundle
 * entities, read by both render and tree building; "bundleParameterName", a string written into
 * edit links and into page state after a create; and "createNew", an entity factory handed to the
 * edit dialog.
 */
public class BundlesList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Reset to true by the before-render handler on each render; isOdd flips it before returning, so
   * the first call after a reset returns false.
   */
  private boolean odd;
  /**
   * Gates whether the two create links are written; initTemplateProperties sets it to true and
   * nothing else in this class changes it.
   */
  private boolean editable;

  /**
   * Each constructor passes null for whichever of action controller or parent component it is not
   * given. The superclass receives both, along with the template name and the optional parameter
   * map.
   */
  public BundlesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundlesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundlesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundlesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level form with the fixed template name "BundlesList". doBuildComponentTree uses the
   * equivalent map-only constructors of the child classes when there is no current component.
   */
  public BundlesList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundlesList", templateParameters);
  }

  public BundlesList_HtmlTemplateComponent() {
    super(null, null, "BundlesList");
  }

  /**
   * Registers one before-render reset and three handlers. The click handlers look widgets up by
   * the names createBundleLink and createBundleLink2, which renderTemplate also uses for the cn
   * and id attributes of the two create links.
   */
  protected void initEventHandlers() {
    // Sets odd back to true before every render, so the isOdd alternation starts from the same
    // state on each pass.
    this.beforeRenderHandler = new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        odd = true;
      }
    };

    // Click on the create link inside the "no bundles" note, which is written only when the list
    // is empty and editable is true.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createBundleLink").getEventName("click"), new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0() {
      public void invoke() {

        showCreateDialog();
      }
    }));
    // Click on the create link above the table, which is written only when the list is non-empty
    // and editable is true.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("createBundleLink2").getEventName("click"), new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P0_E0() {
      public void invoke() {

        showCreateDialog();
      }
    }));
    // Handles the "methodCall_delete" event. The entity is read from the request parameter
    // "__param__b", converted to Entity, and then handed to delete.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        delete(ControllerOperations.getEventParameter("__param__b", Entity.class));
      }
    });
  }

  /**
   * Default for the editable flag; with true, both create links appear in whichever branch the
   * render takes.
   */
  protected void initTemplateProperties() {
    editable = true;
  }

  /**
   * Writes one outer div with the refresh id. Inside it goes either a note (empty list) or an
   * optional create link followed by a three-column table, then the "editDialog" and "cd" dialog
   * children. The dialogs are rendered whatever the list contents, because they sit after the
   * empty/non-empty branch.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is the full labeled input name of
    // "bundlesList". It is registered as the refresh element id before anything is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundlesList"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns at once, so neither the list nor the
    // two dialog children are written or built here.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    {
      // The cn attribute carries the ref path of the named element. The same pattern is repeated
      // for every link below, under names matching the widget names used by the event handlers.
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bundlesList"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      // checkId receives the "id" key and the default name, and its result is HTML-escaped before
      // it goes into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bundlesList"))));
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        // QueryOperations.isEmpty on the "bundles" iterable picks the branch. An empty iterable
        // yields only a localized note, plus the first create link when editable.
        if (QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"))) {

          builderContext.appendIndent();
          builderContext.append("<p class=\"note\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList.No_bundles", builderContext);
          {
            if (editable) {

              builderContext.append("<a");
              {
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createBundleLink"));
                builderContext.append("\"");
              }
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              {
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createBundleLink"))));
                builderContext.append("\"");
              }
              builderContext.append(" class=\"yt-link-action\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList.Add_Bundle", builderContext);
              builderContext.append("</a>");
            }
          }
          builderContext.append("</p>");
          builderContext.appendNewLine();
        } else {
          // Non-empty list: the second create link, with different CSS classes, is written before
          // the table, and only when editable is true.
          if (editable) {

            builderContext.appendIndent();
            builderContext.append("<a");
            {
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createBundleLink2"));
              builderContext.append("\"");
            }
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            {
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createBundleLink2"))));
              builderContext.append("\"");
            }
            builderContext.append(" class=\"yt-link-action table__action-before\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList.Add_Bundle2", builderContext);
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }

          builderContext.appendIndent();
          // The first col element spans the name and usages columns. The second col element sets
          // the width of the narrow actions column to 6%.
          builderContext.append("<table class=\"table\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {

            builderContext.appendIndent();
            builderContext.append("<col span=\"2\"/>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<col width=\"6%\"/>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<thead>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {

              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {

                builderContext.appendIndent();
                builderContext.append("<th>");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList.Name_{total}", builderContext, new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(final TBuilderContext builderContext) {

                    builderContext.append("<span class=\"table__count\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList._{0}_total", builderContext, QueryOperations.getSize((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles")));
                    builderContext.append("</span>");
                  }
                });
                builderContext.append("</th>");
                builderContext.appendNewLine();

                builderContext.appendIndent();
                builderContext.append("<th>");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList.Usages", builderContext);
                builderContext.append("</th>");
                builderContext.appendNewLine();

                builderContext.appendIndent();
                builderContext.append("<th>&nbsp;</th>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</thead>");
            builderContext.appendNewLine();

            builderContext.appendIndent();
            builderContext.append("<tbody>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {

              // Iterates "bundles" as Bundle entities sorted by "name" in ascending order.
              // doBuildComponentTree runs the same query, so the per-bundle children it builds
              // match the ones created here.
              for (Iterator<Entity> iterator = QueryOperations.query((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"), "Bundle", new SortByProperty(null, "name", true)).iterator(); iterator.hasNext();) {
                final Entity b = iterator.next();
                {

                  builderContext.appendIndent();
                  builderContext.append("<tr>");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  {

                    builderContext.appendIndent();
                    builderContext.append("<td>");
                    {
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {

                        builderContext.appendIndent();
                        // Edit link for the bundle. p0 is the entity converted to a string by the
                        // type convert manager, and p1 is the "bundleParameterName" value. The id
                        // is derived from "editBundle", the bundle and that parameter name, which
                        // makes it distinct per row.
                        builderContext.append("<a");
                        {
                          builderContext.append(" cn=\"");
                          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBundle"));
                          builderContext.append("\"");
                        }
                        {
                          builderContext.append(" p0=\"");
                          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b)));
                          builderContext.append("\"");
                        }
                        {
                          builderContext.append(" p1=\"");
                          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
                          builderContext.append("\"");
                        }
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        {
                          builderContext.append(" id=\"");
                          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBundle"), b, (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundleParameterName"))));
                          builderContext.append("\"");
                        }
                        builderContext.append(" href=\"javascript:void(0)\">");
                        // Visible text is the bundle's "name" property, read as a String and
                        // HTML-escaped.
                        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(b, "name", String.class, null)));
                        builderContext.append("</a>");
                        builderContext.appendNewLine();

                        builderContext.appendIndent();
                        builderContext.append("<span");
                        {
                          builderContext.append(" title=\"");
                          builderContext.append(HtmlStringUtil.html(""));
                          builderContext.append("\"");
                        }
                        builderContext.append(" class=\"table__count\"");
                        builderContext.append(">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList._{0}", builderContext, ((BundleImpl) DnqUtils.getPersistentClassInstance(new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._return_P0_E0<Entity>() {
                          public Entity invoke() {
                            return b;
                          }
                        }.invoke(), "Bundle")).getElementsCount(new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._return_P0_E0<Entity>() {
                          public Entity invoke() {
                            return b;
                          }
                        }.invoke()));
                        builderContext.append("</span>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                    }
                    builderContext.append("</td>");
                    builderContext.appendNewLine();

                    {
                      // The plain "no usages" text appears only when both the project usages and
                      // the defaults usages of the bundle are empty. In every other case the
                      // composed message below is used.
                      if (QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b)) && QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getDefaultsUsages(b))) {

                        builderContext.appendIndent();
                        builderContext.append("<td>");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList.No_usages", builderContext);
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      } else {

                        builderContext.appendIndent();
                        builderContext.append("<td>");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundlesList.{conditional__project_usages}{conditional__and}{conditional__defaults_usages}", builderContext, (!(QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b)))), new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<TBuilderContext>() {
                          public void invoke(final TBuilderContext builderContext) {

                            {
                              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                              TemplateComponent childTemplateComponent;
                              Map<String, Object> templateParameters;
                              if (currentTemplateComponent != null) {
                                // The child name is derived from "pu" and the bundle, giving each
                                // row its own child, which a later render finds again through
                                // getOldChildTemplateComponent.
                                String templateName = ParameterUtil.<String>getParameterString("pu", (Object) b);
                                childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
                                if (childTemplateComponent == null) {
                                  Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                                  // A new child receives the bundle's project usages as "projects"
                                  // and "Fields" as "defaultTab". A reused child gets a fresh map
                                  // with the same two entries.
                                  childTemplateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
                                  childTemplateParameters.put("defaultTab", "Fields");
                                  childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters);
                                } else {
                                  templateParameters = new StringHashMap<Object>();
                                  templateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
                                  templateParameters.put("defaultTab", "Fields");
                                  childTemplateComponent.setTemplateParameters(templateParameters);
                                }
                              } else {
                                templateParameters = new StringHashMap<Object>();
                                templateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
                                templateParameters.put("defaultTab", "Fields");
                                // Without a current component, the child is built standalone with
                                // null controller, parent and name, and it is not registered
                                // anywhere.
                                childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(null, null, null, templateParameters);
                              }
                              childTemplateComponent.setRefName("pu");
                              // Ref name "pu" and the bundle as call parameter are set on the
                              // child whether it is new, reused or standalone, before it is
                              // registered and rendered.
                              childTemplateComponent.setCallParam(b);
                              TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
                              if (currentTemplateComponent4 != null) {
                                currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                              }
                              // Renders the child inline at the placeholder position inside the
                              // localized message.
                              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                            }
                          }
                        }, (!(QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b)) || QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getDefaultsUsages(b)))), new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<TBuilderContext>() {
                          public void invoke(final TBuilderContext builderContext) {
                            builderContext.append("and");
                          }
                        }, (!(QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getDefaultsUsages(b)))), new jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<TBuilderContext>() {
                          public void invoke(final TBuilderContext builderContext) {

                            {
                              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
                              TemplateComponent childTemplateComponent1;
                              Map<String, Object> templateParameters1;
                              if (currentTemplateComponent2 != null) {
                                // Same lookup-or-create flow as the project usages child, keyed by
                                // "du" and the bundle. Its only parameter is the bundle itself,
                                // under "bundle".
                                String templateName1 = ParameterUtil.<String>getParameterString("du", (Object) b);
                                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
                                if (childTemplateComponent1 == null) {
                                  Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
                                  childTemplateParameters1.put("bundle", b);
                                  childTemplateComponent1 = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent2, templateName1, childTemplateParameters1);
                                } else {
                                  templateParameters1 = new StringHashMap<Object>();
                                  templateParameters1.put("bundle", b);
                                  childTemplateComponent1.setTemplateParameters(templateParameters1);
                                }
                              } else {
                                templateParameters1 = new StringHashMap<Object>();
                                templateParameters1.put("bundle", b);
                                childTemplateComponent1 = new DefaultsUsages_HtmlTemplateComponent(null, null, null, templateParameters1);
                              }
                              childTemplateComponent1.setRefName("du");
                              childTemplateComponent1.setCallParam(b);
                              TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
                              if (currentTemplateComponent5 != null) {
                                currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
                              }
                              TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
                            }
                          }
                        });
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                    }

                    builderContext.appendIndent();
                    // Actions cell holding the delete link. p0 is the entity string, and p1 is the
                    // bundle name converted to a string. The id combines "deleteBundle", the
                    // bundle and its name.
                    builderContext.append("<td class=\"table__actions\">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {

                      builderContext.appendIndent();
                      builderContext.append("<a");
                      {
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteBundle"));
                        builderContext.append("\"");
                      }
                      {
                        builderContext.append(" p0=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b)));
                        builderContext.append("\"");
                      }
                      {
                        builderContext.append(" p1=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(b, "name", String.class, null))));
                        builderContext.append("\"");
                      }
                      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                      {
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteBundle"), b, PrimitiveAssociationSemantics.<String>get(b, "name", String.class, null))));
                        builderContext.append("\"");
                      }
                      builderContext.append(" class=\"table__actions_i\"");
                      builderContext.append(" href=\"javascript:void(0)\">");
                      // Link text is the localized "General.Delete" message, HTML-escaped, since
                      // it goes through localizedMsg rather than writing into the context.
                      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
                      builderContext.append("</a>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                  }
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</tr>");
                  builderContext.appendNewLine();
                }
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tbody>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</table>");
          builderContext.appendNewLine();
        }
      }

      {
        // Builds the "editDialog" child after the list in both branches. showCreateDialog fetches
        // the child by this exact name and casts it to EditBundleDialog_HtmlTemplateComponent, so
        // the name and type here must stay in step with that lookup.
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        Map<String, Object> templateParameters2;
        if (currentTemplateComponent3 != null) {
          String templateName2 = "editDialog";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(templateName2);
          if (childTemplateComponent2 == null) {
            Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
            childTemplateComponent2 = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent3, templateName2, childTemplateParameters2);
          } else {
            // A reused dialog child gets a new empty parameter map on every render, replacing
            // whatever map it held before.
            templateParameters2 = new StringHashMap<Object>();
            childTemplateComponent2.setTemplateParameters(templateParameters2);
          }
        } else {
          templateParameters2 = new StringHashMap<Object>();
          childTemplateComponent2 = new EditBundleDialog_HtmlTemplateComponent(null, null, null, templateParameters2);
        }
        // Ref name is set before registration, so addChildTemplateComponent stores the child under
        // its template name, "editDialog", when a current component exists.
        childTemplateComponent2.setRefName("editDialog");
        TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent6 != null) {
          currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        new AbstractWrapper(childTemplateComponent2) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      }
    }

    {
      // The "cd" child uses the same lookup-or-create pattern with an empty parameter map. It is
      // built outside the inner block, after the edit dialog, but still inside the outer div.
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      Map<String, Object> templateParameters3;
      if (currentTemplateComponent4 != null) {
        String templateName3 = "cd";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(templateName3);
        if (childTemplateComponent3 == null) {
          Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
          childTemplateComponent3 = new ConfirmDialog_HtmlTemplateComponent(currentTemplateComponent4, templateName3, childTemplateParameters3);
        } else {
          templateParameters3 = new StringHashMap<Object>();
          childTemplateComponent3.setTemplateParameters(templateParameters3);
        }
      } else {
        templateParameters3 = new StringHashMap<Object>();
        childTemplateComponent3 = new ConfirmDialog_HtmlTemplateComponent(null, null, null, templateParameters3);
      }
      childTemplateComponent3.setRefName("cd");
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null) {
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      new AbstractWrapper(childTemplateComponent3) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    }
    // Undoes the indent increase made after the opening div tag, then closes the div that carries
    // the refresh id.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child creation in renderTemplate with the same names and parameters, but calls
   * buildComponentTree and writes nothing. It adds the child through currentTemplateComponent
   * directly and sets no ref name or call parameter. In the standalone case it uses the map-only
   * constructors.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // An empty "bundles" iterable creates no per-bundle children, matching the note branch of
      // renderTemplate.
      if (!(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles")))) {

        for (Iterator<Entity> iterator = QueryOperations.query((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundles"), "Bundle", new SortByProperty(null, "name", true)).iterator(); iterator.hasNext();) {
          final Entity b = iterator.next();
          // The negation of "both usage sets empty" is the same condition under which
          // renderTemplate takes the composed usages message and creates both children. A bundle
          // with only defaults usages still gets a "pu" child here.
          if (!(QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b)) && QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getDefaultsUsages(b)))) {

            {
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              Map<String, Object> templateParameters;
              if (currentTemplateComponent != null) {
                String templateName = ParameterUtil.<String>getParameterString("pu", (Object) b);
                childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
                if (childTemplateComponent != null) {
                  templateParameters = new StringHashMap<Object>();
                  templateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
                  templateParameters.put("defaultTab", "Fields");
                  childTemplateComponent.setTemplateParameters(templateParameters);
                } else {
                  Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                  childTemplateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
                  childTemplateParameters.put("defaultTab", "Fields");
                  childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, templateName, childTemplateParameters);
                }
                // Registers the child under its own template name, the value derived from "pu" and
                // the bundle, whether it was reused or newly created.
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              } else {
                templateParameters = new StringHashMap<Object>();
                templateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
                templateParameters.put("defaultTab", "Fields");
                // The map-only constructor gives the child its class's default template name and
                // no parent.
                childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(templateParameters);
              }
              // Recurses into the child so that its own subtree is built as well.
              TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }

            {
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent1;
              Map<String, Object> templateParameters1;
              if (currentTemplateComponent1 != null) {
                String templateName1 = ParameterUtil.<String>getParameterString("du", (Object) b);
                childTemplateComponent1 = builderContext.getOldChildTemplateComponent(templateName1);
                if (childTemplateComponent1 != null) {
                  templateParameters1 = new StringHashMap<Object>();
                  templateParameters1.put("bundle", b);
                  childTemplateComponent1.setTemplateParameters(templateParameters1);
                } else {
                  Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
                  childTemplateParameters1.put("bundle", b);
                  childTemplateComponent1 = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent1, templateName1, childTemplateParameters1);
                }
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
              } else {
                templateParameters1 = new StringHashMap<Object>();
                templateParameters1.put("bundle", b);
                childTemplateComponent1 = new DefaultsUsages_HtmlTemplateComponent(templateParameters1);
              }
              TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
            }
          }
        }
      }
    }

    {
      // Builds the "editDialog" child whatever the list contents, so showCreateDialog can find it
      // when a create link is clicked.
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      Map<String, Object> templateParameters2;
      if (currentTemplateComponent2 != null) {
        String templateName2 = "editDialog";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(templateName2);
        if (childTemplateComponent2 != null) {
          templateParameters2 = new StringHashMap<Object>();
          childTemplateComponent2.setTemplateParameters(templateParameters2);
        } else {
          Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
          childTemplateComponent2 = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent2, templateName2, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        templateParameters2 = new StringHashMap<Object>();
        childTemplateComponent2 = new EditBundleDialog_HtmlTemplateComponent(templateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }

    {
      // Builds the "cd" child, last, with an empty parameter map, as renderTemplate does.
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      Map<String, Object> templateParameters3;
      if (currentTemplateComponent3 != null) {
        String templateName3 = "cd";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(templateName3);
        if (childTemplateComponent3 != null) {
          templateParameters3 = new StringHashMap<Object>();
          childTemplateComponent3.setTemplateParameters(templateParameters3);
        } else {
          Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
          childTemplateComponent3 = new ConfirmDialog_HtmlTemplateComponent(currentTemplateComponent3, templateName3, childTemplateParameters3);
        }
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        templateParameters3 = new StringHashMap<Object>();
        childTemplateComponent3 = new ConfirmDialog_HtmlTemplateComponent(templateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    }
  }

  /**
   * Toggles odd and returns the new value. Right after the before-render reset, successive calls
   * return false, true, false, and so on.
   */
  private boolean isOdd() {
    this.odd = !odd;
    return odd;
  }

  /**
   * Returns a closure that queues a refresh of the parent template component, not of this one, as
   * a command response added through addCommandResponseSafe.
   */
  private _FunctionTypes._void_P0_E0 getRefresh() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent()));
      }
    };
  }

  /**
   * The returned function ignores its entity argument and yields "Custom Fields" for every input.
   */
  public _FunctionTypes._return_P1_E0<? extends String, ? super Entity> createTabId() {
    return new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity entity) {
        return "Custom Fields";
      }
    };
  }

  /**
   * Counts project usages with getSize. With, say, 2 projects, a localized error carrying 2 is
   * queued and the entity is kept. With 0, the entity is removed and the parent is refreshed.
   */
  public void delete(Entity b) {
    int usages = QueryOperations.getSize(((BundleImpl) DnqUtils.getPersistentClassInstance(b, "Bundle")).getUsages(b));
    if (usages > 0) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundlesList_TemplateController.Can_t_delete_bundle_because_it_used_in_{count}_projects", usages)));
    } else {
      // Removes the entity and then flushes the current transient session, so the removal is
      // pushed out before the parent refresh is queued.
      EntityOperations.remove(b);

      DnqUtils.getCurrentTransientSession().flush();
      getRefresh().invoke();
    }
  }

  /**
   * Opens the "editDialog" child with a localized title, null as the second argument, the
   * "createNew" factory from this component's parameters, and a callback. When the dialog calls
   * back with an entity, the callback queues a parent refresh and a JavaScript response that
   * stores the new entity's string form in the page state store.
   */
  private void showCreateDialog() {
    ((EditBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundlesList_TemplateController.Create_Bundle"), null, (_FunctionTypes._return_P0_E0<? extends Entity>) getTemplateParameters().get("createNew"), new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(final Entity b) {
        Widget.addCommandResponseSafe(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(BundlesList_HtmlTemplateComponent.this.getParentTemplateComponent()));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {

            // Both the key ("bundleParameterName") and the entity string pass through
            // JsStringUtil.stringLiteral before being placed inside double quotes in the script.
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
            builderContext.append(JsStringUtil.stringLiteral((String) BundlesList_HtmlTemplateComponent.this.getTemplateParameters().get("bundleParameterName")));
            builderContext.append("\", \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, BundlesList_HtmlTemplateComponent.this)));
      }
    });
  }
}
