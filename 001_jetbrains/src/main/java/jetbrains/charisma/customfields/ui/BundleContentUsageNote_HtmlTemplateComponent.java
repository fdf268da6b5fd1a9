/*
 * Renders an HTML note telling where the bundle passed in the "bundle" template parameter is used:
 * by projects, and as a default. Before rendering, a handler counts the bundle's project usages
 * and checks its defaults usages, storing the results in fields. renderTemplate and
 * doBuildComponentTree both read those fields. onEnter sets the editable flag and gives the
 * "showUsagesThreshhold" parameter a default of 0. renderTemplate writes a div of localized
 * messages with the child components ProjectUsages and DefaultsUsages embedded in them, plus a
 * create-copy link and an EditBundleDialog child when canCreateBundleCopy holds.
 * doBuildComponentTree creates or reuses the same children under the same branch conditions but
 * writes no markup.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BundleContentUsageNote_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter: true only when the bundle reports itself editable and the user-action job
   * container has no unfinished job for this bundle and project pair. It picks which advice
   * message renderTemplate shows.
   */
  private boolean editable;
  /**
   * Number of projects returned by the bundle's getUsages query, counted in the before-render
   * handler. It drives the singular or plural wording and is also read by canCreateBundleCopy.
   */
  private int usageInProjects;
  /**
   * True when usageInProjects is strictly greater than the threshold parameter. This flag, not the
   * raw count, decides whether the full project-usage note is rendered.
   */
  private boolean usedInProjects;
  /**
   * True when the bundle's getDefaultsUsages query returns at least one entity. It selects the
   * message variant that also embeds the DefaultsUsages child.
   */
  private boolean usedInDefaults;

  /**
   * Constructors differ only in which of controller, parent, name and parameters they forward to
   * TemplateComponent; missing pieces are passed as null.
   */
  public BundleContentUsageNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundleContentUsageNote_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BundleContentUsageNote_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BundleContentUsageNote_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with no controller and no parent; the template name is fixed to
   * "BundleContentUsageNote".
   */
  public BundleContentUsageNote_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundleContentUsageNote", templateParameters);
  }

  public BundleContentUsageNote_HtmlTemplateComponent() {
    super(null, null, "BundleContentUsageNote");
  }


  /**
   * Registers a before-render handler that fills usageInProjects, usedInProjects and
   * usedInDefaults from the bundle entity. Both renderTemplate and canCreateBundleCopy only read
   * these fields, so they depend on this handler having run first.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // The bundle entity is resolved to its BundleImpl persistent class, and the size of its
        // project-usage query becomes the count.
        usageInProjects = QueryOperations.getSize(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) getTemplateParameters().get("bundle")));
        // The threshold is unboxed here, so a null value would throw a NullPointerException;
        // onEnter puts 0 in its place. With threshold 0, one using project gives true. With
        // threshold 1, one project gives false and two give true.
        usedInProjects = usageInProjects > (Integer) getTemplateParameters().get("showUsagesThreshhold");
        // Only emptiness matters here, so the defaults usages are not counted.
        usedInDefaults = !(QueryOperations.isEmpty(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("bundle"), "Bundle")).getDefaultsUsages((Entity) getTemplateParameters().get("bundle"))));
      }
    };
  }

  /**
   * Computes editable once per entry into the component and makes sure the threshold parameter
   * holds an Integer before the before-render handler compares against it.
   */
  protected void onEnter() {
    // Both the bundle's own editability and the absence of a pending job for this bundle in this
    // project are required. If either fails, the note shows the admin-permission message instead
    // of the change-impact message.
    editable = (((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("bundle"), "Bundle")).isEditable((Entity) getTemplateParameters().get("bundle")) && !((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams((Entity) getTemplateParameters().get("bundle"), (Entity) getTemplateParameters().get("project")));
    // Only a missing threshold is replaced. A caller-supplied value, including a negative one, is
    // kept as given.
    if ((Integer) getTemplateParameters().get("showUsagesThreshhold") == null) {
      getTemplateParameters().put("showUsagesThreshhold", 0);
    }
  }

  /**
   * Writes one of two outputs, or nothing. If usedInProjects holds, it writes the full note, with
   * the usage sentence, advice and optional copy offer. If only usedInDefaults holds, it writes a
   * short span naming the defaults usages. When neither flag is set, no markup is produced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (usedInProjects) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"info-advice\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // With defaults usages the two-placeholder message is used: placeholder 0 renders the
      // project list and placeholder 1 renders the defaults list. Each placeholder is a closure
      // that the localizer invokes to write the child in place.
      if (usedInDefaults) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.This_bundle_is_used_in_{0}and_is_default_for{1}", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Builds the ProjectUsages child with the bundle's usage query and "Fields" as its
            // default tab. An existing child of the same name from the builder context is reused,
            // and its parameters are replaced so it sees the current usages.
            public void invoke(final TBuilderContext builderContext) {
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")));
              childTemplateParameters.put("defaultTab", "Fields");
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              // Without a current component there is no parent to attach to, so a detached child
              // with no controller, parent or name is created.
              if (currentTemplateComponent != null) {
                String childTemplateName = "ProjectUsages";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              }
              // The ref name is set on both new and reused children. It is the name under which
              // the child is then registered with the current component.
              childTemplateComponent.setRefName("ProjectUsages");
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              // Rendering happens inside the closure, so the child's markup lands exactly where
              // the localized message puts placeholder 0.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // The DefaultsUsages child only needs the bundle; it is registered and rendered the
            // same way as the project list, at placeholder 1.
            public void invoke(final TBuilderContext builderContext) {
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("bundle", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "DefaultsUsages";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              }
              childTemplateComponent.setRefName("DefaultsUsages");
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }
        });
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.This_bundle_is_used_in_{0}_", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Single-placeholder variant for bundles with no defaults usages: only the
            // ProjectUsages child is embedded, set up the same way as above.
            public void invoke(final TBuilderContext builderContext) {
              Map<String, Object> childTemplateParameters = new StringHashMap();
              childTemplateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")));
              childTemplateParameters.put("defaultTab", "Fields");
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "ProjectUsages";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
              } else {
                childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
              }
              childTemplateComponent.setRefName("ProjectUsages");
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }
        });
      }
      // Editable bundles get a warning about the impact of a change; otherwise the message says
      // admin permissions are needed to modify the bundle.
      if (editable) {
        // The wording follows usageInProjects, not the threshold: 3 projects give the "all these
        // projects" message, while 1 project gives the "this project" message.
        if (usageInProjects > 1) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.Any_change_will_affect_all_these_projects", builderContext, new Object[]{});
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.Any_change_will_affect_this_project", builderContext, new Object[]{});
        }
      } else {
        if (usageInProjects > 1) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.You_should_have_admin_permissions_in_all_these_projects_to_modify_the_bundle", builderContext, new Object[]{});
        } else {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.You_should_have_admin_permissions_in_this_project_to_modify_the_bundle", builderContext, new Object[]{});
        }
      }
      // The current template component is cast back to this class to ask whether a copy may be
      // offered. This relies on the current component being this note while it renders its own
      // body.
      if (((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateBundleCopy()) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.You_can_{create a copy}_of_the_bundle_for_project_{1}", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Placeholder 0 becomes an anchor. Its cn attribute carries the ref path for
            // "createCopy" and its id comes from builderContext.checkId on the labeled input name.
            // The href is javascript:void(0), so clicking does not navigate, and the link text is
            // itself localized.
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createCopy"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createCopy")})));
              builderContext.append("\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.create_a_copy", builderContext, new Object[]{});
              builderContext.append("</a>");
              builderContext.appendNewLine();
            }
          }, HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), "name", String.class, IssueFolderImpl.getNullName()))
        });
        // The edit dialog that goes with the copy link is built with an empty parameter map. As
        // with the other children, an earlier instance is reused if the builder context has one.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "EditBundleDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("EditBundleDialog");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // An AbstractWrapper is constructed around the dialog component, with
        // shouldRenderUnWrapped answering false.
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // Indentation is restored before the closing tag, matching the increaseIndent done after the
      // opening div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      // Project usage is at or below the threshold here, so only a defaults usage produces output:
      // a div holding a span with the one-placeholder message.
      if (usedInDefaults) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"info-advice\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleContentUsageNote.This_bundle_is_used_in_{0}_2", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              // The flag is read again when the localizer calls this closure; when it holds, the
              // DefaultsUsages child is set up and rendered as in the first branch.
              if (usedInDefaults) {
                Map<String, Object> childTemplateParameters = new StringHashMap();
                childTemplateParameters.put("bundle", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                  String childTemplateName = "DefaultsUsages";
                  childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                } else {
                  childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                }
                childTemplateComponent.setRefName("DefaultsUsages");
                TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
                if (currentTemplateComponent1 != null) {
                  currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
            }
          }
        });
        // Two decreaseIndent calls undo the two increaseIndent calls, one for the div and one for
        // the span, before their closing tags.
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Builds the child component tree without writing markup, using the same usedInProjects,
   * usedInDefaults and canCreateBundleCopy branches as renderTemplate, so the same set of children
   * is created or reused. Unlike renderTemplate it sets no ref names, and detached children use
   * the parameters-only constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (usedInProjects) {
      if (usedInDefaults) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // The bundle is read through the builder context's current component, so this call expects
        // that component to be set when the tree is built.
        childTemplateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")));
        childTemplateParameters.put("defaultTab", "Fields");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ProjectUsages";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Here the child is always added under its template name to the current component,
          // whether it was reused or newly created.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
        }
        // Recurses into the child so its own subtree is built before the next sibling,
        // DefaultsUsages, is handled.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("bundle", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "DefaultsUsages";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new DefaultsUsages_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      } else {
        // Without defaults usages, only ProjectUsages is built, matching the single-placeholder
        // message in renderTemplate.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("projects", ((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")));
        childTemplateParameters.put("defaultTab", "Fields");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ProjectUsages";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      // The same copy condition as in rendering decides whether the EditBundleDialog child exists
      // in the tree. It too reads usageInProjects, which the before-render handler sets.
      if (((BundleContentUsageNote_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCreateBundleCopy()) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "EditBundleDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new EditBundleDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      // Defaults-only case: as in the rendering branch, only DefaultsUsages is built.
      if (usedInDefaults && usedInDefaults) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("bundle", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "DefaultsUsages";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new DefaultsUsages_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * A copy is offered only when all three conditions hold. First, a project parameter is present.
   * Second, the bundle is used by more than one project, or its first usage is not this project.
   * Third, the project reports UPDATE as accessible. Example: a bundle used only by project P,
   * shown for P, gives count 1 and first usage P, so the result is false. The same bundle shown
   * for project Q, or a bundle used by P and Q, gives true if UPDATE is accessible on the shown
   * project.
   */
  private boolean canCreateBundleCopy() {
    return !EntityOperations.equals((Entity) getTemplateParameters().get("project"), null) && ((usageInProjects > 1 || !EntityOperations.equals(QueryOperations.getFirst(((BundleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("bundle"), "Bundle")).getUsages((Entity) getTemplateParameters().get("bundle"))), (Entity) getTemplateParameters().get("project"))) && ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("project"), "Project")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("project")));
  }
}
