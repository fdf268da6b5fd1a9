/*
 * Renders the version list of the project passed as template parameter "p" as an HTML panel, and
 * handles the clicks that create, edit, delete, release, archive and reorder those versions.
 * onEnter stores "editable" and "showReleased". initTemplateVariables derives "versions" from
 * them, and renderTemplate draws the toolbar, the table and, for editors, an EditVersionDialog
 * child that doBuildComponentTree also registers. Row handlers read the clicked version from event
 * parameter 0, change it, commit the session and queue a refresh that redraws the panel. Public
 * methods run in the per-request executor's transaction unless the thread is already in that
 * session.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.OrderedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.customfields.complex.version.ProjectVersionsBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueAffectedVersionsSubbliedField;
import jetbrains.charisma.customfields.predefined.IssueFixVersionsSuppliedField;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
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
 * Keeps its state in template variables rather than fields: "editable" (update right on p),
 * "showReleased" (checkbox state), "odd" (row striping parity) and "versions" (the rows to draw).
 * Handlers, render code and the public methods all read these same entries. Each of them is cast
 * to Boolean or Iterable and unboxed, so onEnter and initTemplateVariables must have filled them
 * before any render or event uses them.
 */
public class ProjectVersions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form, with no action controller. The overloads below differ only in which of controller,
   * parent, template name and parameters they pass; the rest are passed as null.
   */
  public ProjectVersions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ProjectVersions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Top-level form driven by an action controller, with no parent component.
   */
  public ProjectVersions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ProjectVersions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Root forms with neither parent nor controller; they fix the template name to
   * "ProjectVersions". The no-argument one is used by getTemplateComponent when no current
   * component exists.
   */
  public ProjectVersions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectVersions", templateParameters);
  }
  public ProjectVersions_HtmlTemplateComponent() {
    super(null, null, "ProjectVersions");
  }

  /**
   * Registers one handler per clickable widget, plus four named method-call events. For each
   * widget handler the third argument is a Boolean check that reads "editable" when the event
   * arrives, not when the link was drawn. The showReleasedVer handler has no such check, and
   * neither do the method-call events.
   */
  protected void initEventHandlers() {
    // Both create links lead to newVersion. createNewVersion is drawn in the note shown when p has
    // no versions, and createNewVersion2 is drawn in the toolbar above the table.
    addEventHandler(new TemplateEventHandler(this.getWidget("createNewVersion").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ProjectVersions_HtmlTemplateComponent.this.newVersion();
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    addEventHandler(new TemplateEventHandler(this.getWidget("createNewVersion2").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ProjectVersions_HtmlTemplateComponent.this.newVersion();
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    // Opens the EditVersionDialog child with the clicked version, taken from parameter 0 (the
    // row's p0 attribute), and with p. The child exists only when doBuildComponentTree ran with
    // "editable" true, which matches this handler's guard.
    addEventHandler(new TemplateEventHandler(this.getWidget("edit").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((EditVersionDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ProjectVersions_HtmlTemplateComponent.this).get("EditVersionDialog")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), (Entity)ProjectVersions_HtmlTemplateComponent.this.getTemplateParameters().get("p"));
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    // Click path to delete(). delete() checks rights again and refuses while issues still refer to
    // the version.
    addEventHandler(new TemplateEventHandler(this.getWidget("delete").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ProjectVersions_HtmlTemplateComponent.this.delete(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    // Flips the clicked version's "archived" flag. When it is true it becomes false and shows
    // "Version unarchived"; otherwise it becomes true and shows "Version archived". Both info
    // messages are shown for 3000 ms. Parameter 0 is read again for each get and set, and each
    // read yields the same version from the link's p0 attribute.
    addEventHandler(new TemplateEventHandler(this.getWidget("versionArchived").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            if ((boolean)(Boolean)PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", Boolean.class, null)) {
              PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", false, Boolean.class);
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectVersions_HtmlTemplateComponent.this, "Version unarchived", 3000));
            } else {
              PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", true, Boolean.class);
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectVersions_HtmlTemplateComponent.this, "Version archived", 3000));
            }
            // Commits mid-request, so the new flag is stored before the refresh command goes out.
            // The redraw then re-runs the queries for rows, counts and the checkbox state, and
            // sees the new flag.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectVersions_HtmlTemplateComponent.this));
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    // Same toggle as versionArchived, applied to the "released" flag, with the messages "Version
    // not released" and "Version released". While "showReleased" is false, the rows come from the
    // bundle's getUnreleasedVersionsNatural, so after the refresh this flag can change whether the
    // row is listed.
    addEventHandler(new TemplateEventHandler(this.getWidget("versionReleased").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            if ((boolean)(Boolean)PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "released", Boolean.class, null)) {
              PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "released", false, Boolean.class);
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectVersions_HtmlTemplateComponent.this, "Version not released", 3000));
            } else {
              PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "released", true, Boolean.class);
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectVersions_HtmlTemplateComponent.this, "Version released", 3000));
            }
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectVersions_HtmlTemplateComponent.this));
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    // Looks for the neighbour to swap with among all fixed versions of p, not only the rows on
    // screen. The range keeps ordinals from negative infinity up to previousLess of v's ordinal,
    // sorts them by ordinal and takes the last one. Example: with ordinals 1, 4 and 7 and v at 7,
    // the range holds 1 and 4, the last is 4, and v trades ordinals with the version at 4.
    addEventHandler(new TemplateEventHandler(this.getWidget("moveUp").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Entity prev = QueryOperations.getLast(SortOperations.sort("ProjectVersion", "ordinal", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
              public TreeKeepingEntityIterable invoke() {
                return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectVersion", IssueVersionsService.getFixedVersions((Entity)ProjectVersions_HtmlTemplateComponent.this.getTemplateParameters().get("p"))), "ProjectVersion", new QueryTree.PropertyRange("ordinal", PrimitiveAssociationSemantics.<Integer>negativeInfinity(Integer.class), PrimitiveAssociationSemantics.<Integer>previousLess((Integer)PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "ordinal", Integer.class, null), Integer.class)));
              }
            }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
              }
            }), true));
            // With no version below v, nothing changes, nothing is committed and no message or
            // refresh is sent.
            if (!(EntityOperations.equals(prev, null))) {
              // Exchanges the "ordinal" values of v and its neighbour, so their positions trade in
              // every list sorted by ordinal. The commit that follows stores the swap before the
              // refresh.
              OrderedAssociationSemantics.swap(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), prev, "ordinal");
              DnqUtils.getCurrentTransientSession().intermediateCommit();
              // Reorder messages are shown for 2000 ms, shorter than the 3000 ms used for release
              // and archive.
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectVersions_HtmlTemplateComponent.this, "Version moved up", 2000));
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectVersions_HtmlTemplateComponent.this));
            }
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    // Mirror of moveUp. The range runs from nextGreater of v's ordinal to positive infinity and
    // the first element is taken. Example: with ordinals 1, 4 and 7 and v at 1, the range holds 4
    // and 7, so v swaps with 4. With v at 7 the range is empty, next is null and nothing happens.
    addEventHandler(new TemplateEventHandler(this.getWidget("moveDown").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Entity next = QueryOperations.getFirst(SortOperations.sort("ProjectVersion", "ordinal", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
              public TreeKeepingEntityIterable invoke() {
                return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectVersion", IssueVersionsService.getFixedVersions((Entity)ProjectVersions_HtmlTemplateComponent.this.getTemplateParameters().get("p"))), "ProjectVersion", new QueryTree.PropertyRange("ordinal", PrimitiveAssociationSemantics.<Integer>nextGreater((Integer)PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "ordinal", Integer.class, null), Integer.class), PrimitiveAssociationSemantics.<Integer>positiveInfinity(Integer.class)));
              }
            }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
              public Comparable select(Entity it) {
                return (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
              }
            }), true));
            if (!(EntityOperations.equals(next, null))) {
              OrderedAssociationSemantics.swap(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), next, "ordinal");
              DnqUtils.getCurrentTransientSession().intermediateCommit();
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectVersions_HtmlTemplateComponent.this, "Version moved down", 2000));
              Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectVersions_HtmlTemplateComponent.this));
            }
          }
        },
        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
          }
        }));
    // Copies the checkbox's current value, read as a Boolean through the labeled input of this
    // widget, into "showReleased", and refreshes. On the redraw initTemplateVariables switches
    // "versions" between all fixed versions and the unreleased list. No editable check is
    // attached, because only the view changes and nothing stored.
    addEventHandler(new TemplateEventHandler(this.getWidget("showReleasedVer").getEventName("click"),
        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().put("showReleased", ControllerOperations.<Boolean>getLabeledInputValue(ProjectVersions_HtmlTemplateComponent.this.getWidget(ParameterUtil.<String>getParameterString("showReleasedVer")).getWidgetId(), Boolean.class));
            Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectVersions_HtmlTemplateComponent.this));
          }
        }));
    // Named method-call events let client code call the public methods by event path. None of them
    // carries an "editable" predicate, and of these methods only delete() checks rights itself,
    // through UserImpl.checkAccess.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        // The version arrives as event parameter "__param__v", converted to an Entity by
        // ControllerOperations.
        ProjectVersions_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__v", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnVersionSave")) {
      @Override
      public void handle() {
        ProjectVersions_HtmlTemplateComponent.this.createOnVersionSave();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_newVersion")) {
      @Override
      public void handle() {
        ProjectVersions_HtmlTemplateComponent.this.newVersion();
      }
    });
    // Through this event isOdd only flips the "odd" variable. Its return value is dropped.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        ProjectVersions_HtmlTemplateComponent.this.isOdd();
      }
    });
  }

  /**
   * Every public method below uses this executor. It opens its own transaction only when the
   * thread is not already inside the executor's session.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Called before rendering. It resets striping and derives the rows from "showReleased". When
   * true, the rows are every fixed version of p, sorted by ordinal. When false, they are the
   * result of getUnreleasedVersionsNatural on the bundle behind p's fix-versions field. Both
   * branches read parameters and variables through builderContext's current component, which the
   * render code casts to this class.
   */
  protected void initTemplateVariables(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Reset before every render. isOdd flips the value before returning it, so rows get false,
    // true, false and so on, and only the second, fourth and later even rows get the "odd" class.
    getTemplateVariables().put("odd", true);
    // The bundle is reached by casting the field from getFixVersionsField(p, true) to
    // BundleProjectCustomField and following its "bundle" link. That chain is evaluated twice:
    // once for the ProjectVersionsBundleImpl instance and once as the argument to
    // getUnreleasedVersionsNatural.
    getTemplateVariables().put("versions", (((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("showReleased") ?
          SortOperations.sort("ProjectVersion", "ordinal", new StaticTypedIterableDecorator("ProjectVersion", IssueVersionsService.getFixedVersions((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
            }
          }), true)
         :
          ((ProjectVersionsBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueVersionsService.getFixVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle"), "ProjectVersionsBundle")).getUnreleasedVersionsNatural(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueVersionsService.getFixVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle")))));
  }

  /**
   * Runs on entering the component. "editable" is whether p's ProjectImpl grants the UPDATE
   * operation on p itself. Every guard, link, action column and the dialog child depend on it.
   * "showReleased" starts false, so the first view lists only unreleased versions until the
   * checkbox is used.
   */
  protected void onEnter() {
    getTemplateVariables().put("editable", ((ProjectImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("p"), "Project")).isAccessible(OperationImpl.UPDATE.get(), (Entity)getTemplateParameters().get("p")));
    getTemplateVariables().put("showReleased", false);
  }

  /**
   * Writes the panel markup in three parts. First an outer div whose id is the refresh target.
   * Then either a no-versions note, or a toolbar and a versions table. Last, for editors, the edit
   * dialog. Each clickable widget carries a cn ref path and an id, so its click reaches the
   * matching handler; per-row widgets also carry p0, the row's version converted to text.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectVersions")});
    // Marks the outer div as the element that the refresh commands queued by the handlers redraw.
    setRefreshElementId(id);
    // When tryRenderHidden returns true, it has handled this id and nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectVersions"));builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // Ids pass through checkId and are HTML-escaped. The same labeled input name,
    // "projectVersions", also supplies the refresh id above.
    builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectVersions"))));builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"jt-panel-content\">");builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Emptiness is tested on all fixed versions of p, not on "versions". A project whose versions
    // are all released still gets the toolbar and table branch, and sees the "All versions are
    // released" note there instead of this one.
    if ((boolean)(Boolean)QueryOperations.isEmpty(SortOperations.sort("ProjectVersion", "ordinal", new StaticTypedIterableDecorator("ProjectVersion", IssueVersionsService.getFixedVersions((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
      }
    }), true))) {
      builderContext.appendIndent();builderContext.append("<p class=\"info\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("Project has no versions. ");builderContext.appendNewLine();
      // Only editors get a create link in the empty-project note. Readers see the sentence alone.
      if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
        builderContext.appendIndent();builderContext.append("<a");
        builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewVersion"));builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewVersion"))));builderContext.append("\"");
        builderContext.append(" class=\"actionUnderTable\"");
        builderContext.append(" href=\"javascript:void(0)\">Create new version.");
        builderContext.append("</a>");builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</p>");builderContext.appendNewLine();
    } else {
      // Non-empty branch: an inner panel with a two-row layout table. The top row holds the create
      // link and the checkbox; the bottom row holds either the note or the versions table.
      builderContext.appendIndent();builderContext.append("<div");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"jt-tbl\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<tr>");builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<td class=\"jt-tbl-west\" style=\"width: 50%\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The toolbar create link uses the widget name createNewVersion2, so its id differs from the
      // empty-state link. Both names are bound to newVersion.
      if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
        builderContext.appendIndent();builderContext.append("<a");
        builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewVersion2"));builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewVersion2"))));builderContext.append("\"");
        builderContext.append(" class=\"actionUnderTable\"");
        builderContext.append(" href=\"javascript:void(0)\">Create new version");
        builderContext.append("</a>");builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<td class=\"jt-tbl-center\" style=\"text-align: right;width: 50%\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The checkbox's name, cn and id all come from the labeled input "showReleasedVer", and the
      // name is HTML-escaped. Its checked value is what the showReleasedVer handler copies into
      // "showReleased".
      builderContext.appendIndent();builderContext.append("<input");
      builderContext.append(" name=\"");builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"))));builderContext.append("\"");
      builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleasedVer"));builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer"))));builderContext.append("\"");
      // The checkbox is disabled only when both tests hold: the bundle's
      // getReleasedVersionsNatural is empty, and no fixed version of p has "archived" equal to
      // true. If either list has an entry, the box stays enabled.
      if ((boolean)(Boolean)QueryOperations.isEmpty(((ProjectVersionsBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueVersionsService.getFixVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle"), "ProjectVersionsBundle")).getReleasedVersionsNatural(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(IssueVersionsService.getFixVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), true), "BundleProjectCustomField"), "bundle"))) && (boolean)(Boolean)QueryOperations.isEmpty(SortOperations.sort("ProjectVersion", "ordinal", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectVersion", IssueVersionsService.getFixedVersions((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), "ProjectVersion", new QueryTree.PropertyEqual("archived", (boolean) true));
        }
      }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
        }
      }), true))) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The box is checked when the registered input value, seeded from "showReleased" with false
      // as its fallback, converts to true. This keeps the box in step with the variable after each
      // refresh.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<>((Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("showReleased")), ParameterUtil.<String>getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer")), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<label");
      builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleasedVerLabel"));builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVerLabel"))));builderContext.append("\"");
      // The label's for attribute uses the same "id" lookup as the checkbox, so clicking the label
      // text toggles the box.
      builderContext.append(" for=\"");builderContext.append(ParameterUtil.<String>getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleasedVer")}));builderContext.append("\"");
      builderContext.append(">Show released versions");
      builderContext.append("</label>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
      builderContext.appendIndent();builderContext.append("<tr>");builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();builderContext.append("<td colspan=\"2\" class=\"jt-tbl-south\">");builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The note appears only in the default view with an empty unreleased list. With
      // "showReleased" true this branch can't be reached with empty rows, since the outer test
      // already found fixed versions.
      if (!((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("showReleased")) && (boolean)(Boolean)QueryOperations.isEmpty(((Iterable<Entity>)(Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("versions")))) {
        builderContext.appendIndent();builderContext.append("<p class=\"note\">All versions are released. Click checkbox to show all versions.");
        builderContext.append("</p>");builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();builderContext.append("<table class=\"table\" style=\"text-align: center\">");builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<col span=\"7\"/>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<col width=\"13%\"/>");builderContext.appendNewLine();
        // The extra column spec for editors matches the extra header cell and the per-row actions
        // cell added under the same "editable" test.
        if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
          builderContext.appendIndent();builderContext.append("<col width=\"2*\"/>");builderContext.appendNewLine();
        }
        builderContext.appendIndent();builderContext.append("<tr>");builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">");builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();builderContext.append("Name");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<span class=\"light\">");builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The total counts "versions", the rows actually listed, not every fixed version of p. In
        // the default view released versions are left out of the number.
        builderContext.appendIndent();builderContext.append(" (");builderContext.append(HtmlStringUtil.html(QueryOperations.getSize((Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("versions"))));builderContext.append(" total)");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</span>");builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">Description");
        builderContext.append("</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">Release Date");
        builderContext.append("</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">Released");
        builderContext.append("</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">Archived");
        builderContext.append("</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">Affected Issues");
        builderContext.append("</th>");builderContext.appendNewLine();
        builderContext.appendIndent();builderContext.append("<th class=\"align-center\">Scheduled issues");
        builderContext.append("</th>");builderContext.appendNewLine();
        if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
          builderContext.appendIndent();builderContext.append("<th>&nbsp;");
          builderContext.append("</th>");builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
        // One row per entry of "versions", in that list's order. The Name, Released and Archived
        // cells become action links only for editors, and the actions cell exists only for them.
        // The other cells are the same for everyone.
        for (Entity v : ((Iterable<Entity>)(Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("versions"))) {
          builderContext.appendIndent();builderContext.append("<tr");
          // isOdd changes state: each call flips "odd", so it must be called exactly once per row
          // for the striping to alternate.
          if ((boolean)((ProjectVersions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
          builderContext.increaseIndent();
          if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
            builderContext.appendIndent();builderContext.append("<a");
            builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));builderContext.append("\"");
            // p0 carries v as text from the typeConvertManager bean, HTML-escaped. The edit
            // handler reads it back as parameter 0 of type Entity. The same pattern is repeated
            // for every per-row widget below.
            builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            // checkId gets v as an extra argument next to the shared "edit" input name, so every
            // row's link is built from the same widget name plus its own version.
            builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), v)));builderContext.append("\"");
            builderContext.append(" class=\"jt-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
            // A version with no name shows "<no version>", the default given to the read. Like all
            // text here, it is HTML-escaped before output.
            builderContext.appendIndent();builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(v, "name", String.class, "<no version>")));builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</a>");builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(v, "name", String.class, "<no version>")));builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("<table class=\"gr-description\" cellpadding=\"0\" cellspacing=\"0\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("<tr>");builderContext.appendNewLine();
          builderContext.increaseIndent();
          // The description sits in its own one-cell table. It is read with a null default and
          // escaped.
          builderContext.appendIndent();builderContext.append("<td>");builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(v, "description", String.class, null)));builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</table>");builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          // releaseDate is read as a Long and printed with the "humanDate" formatter from
          // _FormatTables.DATE_FORMATS.
          builderContext.appendIndent();builderContext.append("<td>");builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long)PrimitiveAssociationSemantics.get(v, "releaseDate", null), (_FormatTables.DATE_FORMATS.getFormatter("humanDate")), null, null)));builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Editors get a link that toggles release: the green flag image with "Undo Release" text
          // when released, or "Release it" when not. Readers see the image for released versions
          // and an empty cell otherwise.
          if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
            builderContext.appendIndent();builderContext.append("<a");
            builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleased"));builderContext.append("\"");
            builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"), v)));builderContext.append("\"");
            builderContext.append(" class=\"jt-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
            if ((boolean)(Boolean)PrimitiveAssociationSemantics.get(v, "released", Boolean.class, null)) {
              builderContext.appendIndent();builderContext.append("<img src=\"");builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));builderContext.append("\" alt=\"Undo Release\" title=\"Undo Release\"/>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();builderContext.append("Release it");builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</a>");builderContext.appendNewLine();
          } else {
            if ((boolean)(Boolean)PrimitiveAssociationSemantics.get(v, "released", Boolean.class, null)) {
              builderContext.appendIndent();builderContext.append("<img src=\"");builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));builderContext.append("\" alt=\"Undo Release\" title=\"Undo Release\"/>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
          builderContext.increaseIndent();
          // The Archived cell follows the same pattern with the "archived" flag. It reuses the
          // same greenflag image, with "Undo Archive" as alt text, and shows "Archive it" to
          // editors for unarchived rows.
          if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
            builderContext.appendIndent();builderContext.append("<a");
            builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionArchived"));builderContext.append("\"");
            builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"), v)));builderContext.append("\"");
            builderContext.append(" class=\"jt-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");builderContext.appendNewLine();
            builderContext.increaseIndent();
            if ((boolean)(Boolean)PrimitiveAssociationSemantics.get(v, "archived", Boolean.class, null)) {
              builderContext.appendIndent();builderContext.append("<img src=\"");builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));builderContext.append("\" alt=\"Undo Archive\" title=\"Undo Archive\"/>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();builderContext.append("Archive it");builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</a>");builderContext.appendNewLine();
          } else {
            if ((boolean)(Boolean)PrimitiveAssociationSemantics.get(v, "archived", Boolean.class, null)) {
              builderContext.appendIndent();builderContext.append("<img src=\"");builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));builderContext.append("\" alt=\"Undo Archive\" title=\"Undo Archive\"/>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
          builderContext.increaseIndent();
          // The issue links are drawn for every user, not only for editors.
          builderContext.appendIndent();builderContext.append("<a");
          builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("affectedIssuesLink"));builderContext.append("\"");
          builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("affectedIssuesLink"), v)));builderContext.append("\"");
          // Links to the Issues template with p's shortName and a query for issues affected by v;
          // "f" is always true. The link text counts p's issues with v as an affected version.
          builderContext.append(" href=\"");builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "shortName", String.class, null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", new QueryBuilder().append(((IssueAffectedVersionsSubbliedField)ServiceLocator.getBean("issueAffectedVersions")).getFieldName(), (String)PrimitiveAssociationSemantics.get(v, "name", String.class, null)).toQuery(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("f", (boolean) true, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));builderContext.append("\">");
          // The count runs filterIssues on p's affected-versions field, looked up with false, over
          // a singleton of v. delete() runs the same filter to decide whether v may be removed.
          builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(IssueVersionsService.getAffectedVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), false), "ProjectCustomField")).filterIssues(QueryOperations.singleton(v), IssueVersionsService.getAffectedVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), false)))));builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();builderContext.append("<a");
          builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fixedIssuesLink"));builderContext.append("\"");
          builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fixedIssuesLink"), v)));builderContext.append("\"");
          // Same as the affected-issues link, with a fix-version query and the fix-version count.
          builderContext.append(" href=\"");builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "shortName", String.class, null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", new QueryBuilder().append(((IssueFixVersionsSuppliedField)ServiceLocator.getBean("issueFixVersions")).getFieldName(), (String)PrimitiveAssociationSemantics.get(v, "name", String.class, null)).toQuery(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("f", (boolean) true, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));builderContext.append("\">");
          // The same count over the fix-versions field, looked up with false. delete() also checks
          // this filter before removing.
          builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(IssueVersionsService.getFixVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), false), "ProjectCustomField")).filterIssues(QueryOperations.singleton(v), IssueVersionsService.getFixVersionsField((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), false)))));builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          // Actions cell for editors: a Delete link, then reorder arrows in a small nested table.
          if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
            builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("<table style=\"text-align: center\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("<tr>");builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();builderContext.append("<a");
            builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));builderContext.append("\"");
            builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), v)));builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Delete");
            builderContext.append("</a>");builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
            // Arrows appear only when p has more than one fixed version. Whether v is first or
            // last is judged against "versions", the displayed list. The move handlers, though,
            // search all fixed versions of p for the neighbour to swap with.
            if (QueryOperations.getSize(SortOperations.sort("ProjectVersion", "ordinal", new StaticTypedIterableDecorator("ProjectVersion", IssueVersionsService.getFixedVersions((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
                public Comparable select(Entity it) {
                  return (Integer)PrimitiveAssociationSemantics.get(it, "ordinal", Integer.class, null);
                }
              }), true)) > 1) {
              // No up arrow on the first displayed row.
              if (!(EntityOperations.equals(v, QueryOperations.getFirst((Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("versions"))))) {
                builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();builderContext.append("<a");
                builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("moveUp"));builderContext.append("\"");
                builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moveUp"), v)));builderContext.append("\"");
                builderContext.append(" class=\"jt-sort-up\"");
                builderContext.append(" href=\"javascript:void(0)\">&nbsp;");
                builderContext.append("</a>");builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
              }
              // No down arrow on the last displayed row.
              if (!(EntityOperations.equals(v, QueryOperations.getLast((Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("versions"))))) {
                builderContext.appendIndent();builderContext.append("<td>");builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();builderContext.append("<a");
                builderContext.append(" cn=\"");builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("moveDown"));builderContext.append("\"");
                builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(v)));builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("moveDown"), v)));builderContext.append("\"");
                builderContext.append(" class=\"jt-sort-down\"");
                builderContext.append(" href=\"javascript:void(0)\">&nbsp;");
                builderContext.append("</a>");builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
              }
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</table>");builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();builderContext.append("</table>");builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</td>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</tr>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</table>");builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    }
    // Editors get the EditVersionDialog rendered inside the panel. The steps repeat those of
    // doBuildComponentTree, so the child found during rendering is the same one the handlers look
    // up.
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
      builderContext.appendIndent();
      // Fresh parameter map on each render. Its only entry, "onSave", is a new callback from
      // createOnVersionSave that refreshes this panel.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("onSave", ((ProjectVersions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnVersionSave());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditVersionDialog";
        // A child with this name from the previous build is reused and given the new parameters.
        // Otherwise a new one is created with this component as parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditVersionDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the dialog is created standalone and gets its parameters
        // through the setter.
        childTemplateComponent = new EditVersionDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditVersionDialog");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registered under its template name, "EditVersionDialog", which is the key that the edit
        // handler and newVersion use to find it.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // Writes the dialog's markup into the same builder, before the two closing divs of the
      // panel.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing HTML. For editors it makes or reuses the
   * EditVersionDialog, gives it a fresh onSave callback and registers it as a child under its
   * template name. This lets the edit and create handlers find the dialog when an event arrives.
   * For readers no dialog exists, which matches the "editable" guards on those handlers.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("onSave", ((ProjectVersions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createOnVersionSave());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditVersionDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditVersionDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the dialog is created standalone and is not added as a child
        // of anything.
        childTemplateComponent = new EditVersionDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Deletes version v unless an issue still refers to it. UserImpl.checkAccess first tests
   * "editable" and reports "You have no rights to delete versions." when it fails. Example: if one
   * issue has v as a fix version, the fix-version filter is not empty, so the error message is
   * shown, v stays and nothing is committed or refreshed.
   */
  public void delete(final Entity v) {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A transaction is opened only when the thread has no session or a different one from the
    // executor's. Inside the executor's own session the method joins it and leaves commit and
    // close to whoever opened it.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return (Boolean)ProjectVersions_HtmlTemplateComponent.this.getTemplateVariables().get("editable");
        }
      }, "You have no rights to delete versions.");
      // Either non-empty filter blocks deletion. The affected-versions filter is evaluated first,
      // and the fix-versions filter runs only when the first finds nothing.
      if (Sequence.fromIterable(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(IssueVersionsService.getAffectedVersionsField((Entity)getTemplateParameters().get("p"), false), "ProjectCustomField")).filterIssues(QueryOperations.singleton(v), IssueVersionsService.getAffectedVersionsField((Entity)getTemplateParameters().get("p"), false))).isNotEmpty() || Sequence.fromIterable(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(IssueVersionsService.getFixVersionsField((Entity)getTemplateParameters().get("p"), false), "ProjectCustomField")).filterIssues(QueryOperations.singleton(v), IssueVersionsService.getFixVersionsField((Entity)getTemplateParameters().get("p"), false))).isNotEmpty()) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "There are issues which affect or are fixed in this version."));
      } else {
        // Removes v and commits mid-request, so the removal is stored before the info message
        // (2000 ms) and the refresh are queued.
        EntityOperations.remove(v);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Version deleted", 2000));
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      // When this call opened the transaction, the executor handles the failure and
      // DoNothingException is thrown. Inside a caller's session the exception propagates
      // unchanged, or wrapped in RuntimeException when it is a checked one.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for a transaction this call opened, whether the body succeeded or failed.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the dialog's onSave callback. The saved entity s is ignored; the callback only queues a
   * refresh of this panel, which re-reads "versions" so a new or edited version shows up. It is
   * called on every render and every tree build, so each build hands the dialog a new callback.
   * The transaction wraps only the creation of the object.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnVersionSave() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(final Entity s) {
          Widget.addCommandResponseSafe(ProjectVersions_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectVersions_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the registered dialog with null as the version and p as the project. The edit handler
   * calls the same showDlg with the clicked version instead. The child must already exist, which
   * doBuildComponentTree ensures only for editors.
   */
  public void newVersion() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((EditVersionDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("EditVersionDialog")).showDlg(null, (Entity)getTemplateParameters().get("p"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips "odd" and returns the new value. After the reset to true, successive calls in one render
   * return false, true, false and so on. Calling it outside the row loop, for example through the
   * methodCall_isOdd event, shifts the parity for later rows in that render.
   */
  public boolean isOdd() {
    final ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateVariables().put("odd", !((boolean)(Boolean)getTemplateVariables().get("odd")));
      return (boolean)(Boolean)getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Lookup and creation for parent templates. It reuses the old child named templateName from the
   * current build, or creates one under the current component, or creates a root "ProjectVersions"
   * component when there is none.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ProjectVersions_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ProjectVersions_HtmlTemplateComponent();
    }
    // Parameters are set in every case, including the reuse case, replacing the earlier map. They
    // must contain "p" for onEnter and rendering.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
