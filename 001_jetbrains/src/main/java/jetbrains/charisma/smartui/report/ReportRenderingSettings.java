/*
 * Defines the shared base for report kinds: each subclass supplies export, lookup, templates and
 * unmarshalling, while this class keeps the kind's type key and display name. It also stores a
 * per-user expanded flag on the current resident's profile. It builds REST URLs under the
 * "reports" path, one for a single report and one for a folder listing with a query. A static
 * initializer registers a listener that calls calculate on each newly added Report entity.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.charisma.smartui.report.templates.EditReportTemplate;
import jetbrains.charisma.smartui.report.templates.ReportBodyTemplate;
import jetbrains.charisma.smartui.report.templates.ReportLayoutTemplate;
import jetbrains.charisma.smartui.report.templates.ReportPrintTemplate;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public abstract class ReportRenderingSettings {
  private String type;
  private String typeDisplayName;

  /**
   * Name of a Boolean property on the user profile; each subclass passes its own name, so report
   * kinds keep separate expanded states.
   */
  private String expandedPropertyName;

  static {
    // Runs once when the class loads, so the listener is in place before any subclass is used.
    regListener();
  }

  public ReportRenderingSettings(String type, String typeDisplayName, String expandedPropertyName) {
    this.type = type;
    this.typeDisplayName = typeDisplayName;
    this.expandedPropertyName = expandedPropertyName;
  }

  public String getTypeDisplayName() {
    return typeDisplayName;
  }

  public String getType() {
    return type;
  }

  public boolean isExpanded() {
    Entity profile = AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile");
    // Defaults to true, so a profile that never stored the property reads as expanded.
    return PrimitiveAssociationSemantics.get(profile, expandedPropertyName, Boolean.class, true);
  }

  public void setExpanded(boolean expanded) {
    Entity profile = AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile");
    // Changes only the current resident's profile, so other users keep their own state.
    PrimitiveAssociationSemantics.set(profile, expandedPropertyName, expanded, Boolean.class);
  }

  public abstract ResponseAction export(Entity report);

  public abstract Iterable<Entity> getReports(Entity folder, boolean fastReports);

  public ReportBean marshal(Entity report) {
    return new ReportBean(report);
  }

  public abstract Entity unmarshal(String owner, ReportBean bean);

  public String getUiUrl(Entity report) {
    // Gives a path of reports/<type>/<report name>, so the link depends on the report's current
    // name.
    UrlUtil.Url url = UrlUtil.getRestPathUri("reports")
        .addPathElements(getType(), PrimitiveAssociationSemantics.get(report, "name", String.class, null))
        .addQueryParameters();

    return UrlUtilExt.toContextPath(url).toString();
  }

  public abstract Entity find(String id);

  public abstract ReportLayoutTemplate getTemplate(final Entity report, final Entity parentFolder, final String query1);

  public abstract ReportBodyTemplate getBodyTemplate(final Entity report1, final Map<String, String[]> params);

  public abstract ReportPrintTemplate getPrintTemplate(final Entity report1, final Map<String, String[]> params);

  public abstract EditReportTemplate getEditTemplate();

  public static String getUrl(Entity folder, String query) {
    // Adds no path elements and passes folderId and query as parameters. A null folder yields a
    // null folderId through EntityOperations.equals, so getFqFolderId is never called with null.
    UrlUtil.Url url = UrlUtil.getRestPathUri("reports").addPathElements().
    addQueryParameters(
        new QueryParameter("folderId", EntityOperations.equals(folder, null) ? null : SpecialFolders.getFqFolderId(folder)),
        new QueryParameter("query", query));
    return UrlUtilExt.toContextPath(url).toString();
  }

  private static void regListener() {
    // Casts the persistent class instance for "Report" to ReportImpl and computes each report as
    // soon as it is added.
    EventsMultiplexer.getInstance().addListener("Report", new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        ((ReportImpl) DnqUtils.getPersistentClassInstance(added, "Report")).calculate(added);
      }
    });
  }
}
