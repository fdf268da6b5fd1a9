/*
 * Renders the license limits as an HTML table. It has one row per counted resource (users,
 * projects, issues, disk space) showing the limit, current usage and a percentage. Fixed rows
 * follow for guest banning, HTTPS in the hosted setup, license expiration and the end of free
 * updates. Before each render, the handler reloads every license value and usage count into
 * fields, and renderTemplate reads only those fields, so it relies on that handler having run
 * first. The table starts with the hidden class; clicking the update link in the header sets
 * active, invalidates disk space data when disk space is limited, and refreshes the component in
 * place. Row striping comes from isOdd, which flips shared state on every call.
 */
package jetbrains.charisma.installation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DiskSpaceManagement;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LicenseLimitationTable_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Rebuilt from scratch by the before-render handler; renderTemplate emits one body row per
   * entry, in insertion order.
   */
  private List<Limitation> limitations;
  /**
   * Stripe state flipped by isOdd and reset to true before each render, so the first row is never
   * striped.
   */
  private boolean odd;
  /**
   * False by default, so the table carries the hidden class until the update link has been
   * clicked; nothing here sets it back to false.
   */
  private boolean active;
  /**
   * Long.MAX_VALUE is rendered as the never message instead of a date.
   */
  private long expirationTime;
  /**
   * Nullable; the free-updates row appears only when it is non-null and not Long.MAX_VALUE.
   */
  private Long freeUpdateEnd;
  private boolean hostedSolution;
  /**
   * Chooses between the forbidden and allowed messages in the ban-guest row.
   */
  private boolean banGuestForbidden;
  /**
   * Read only when the hosted configuration check passes during rendering.
   */
  private boolean httpsEnabled;

  /**
   * Each constructor forwards to TemplateComponent, passing null for whichever of the action
   * controller and the parent is not supplied.
   */
  public LicenseLimitationTable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateId, templateParameters);
  }
  public LicenseLimitationTable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId) {
    super(null, parentTemplateComponent, templateId);
  }
  public LicenseLimitationTable_HtmlTemplateComponent(TemplateActionController templateActionController, String templateId, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateId, templateParameters);
  }
  public LicenseLimitationTable_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateId, templateParameters);
  }
  /**
   * Without an explicit id, the template id is LicenseLimitationTable.
   */
  public LicenseLimitationTable_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LicenseLimitationTable", templateParameters);
  }
  public LicenseLimitationTable_HtmlTemplateComponent() {
    super(null, null, "LicenseLimitationTable");
  }
  /**
   * Registers a before-render step that snapshots license data into the fields, and the click
   * handler of the updateDiskSpace widget.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _Adapters._return_P1_E0_to__void_P1_E0_adapter<>(new _FunctionTypes._return_P1_E0<Limitation, TBuilderContext>() {

      public Limitation invoke(TBuilderContext ctx) {
        Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
        expirationTime = CharismaLicenseChecker.getLicenseExpirationTime();
        freeUpdateEnd = CharismaLicenseChecker.getLicenseFreeUpdateEnd();
        hostedSolution = CharismaLicenseChecker.checkFlag(LicenseFlags.HOSTED_SOLUTION);
        banGuestForbidden = CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN);
        httpsEnabled = CharismaLicenseChecker.checkFlag(LicenseFlags.HTTPS_ENABLED);
        // The list is replaced rather than cleared, so entries from an earlier render never carry
        // over.
        limitations = ListSequence.fromList(new ArrayList<Limitation>());
        odd = true;
        // A mutable holder is needed because the anonymous transaction body cannot assign a
        // captured local, which Java requires to be effectively final.
        final Wrappers._int dbUsersCount = new Wrappers._int();
        // The user count is read inside a fresh transaction opened by _Txn.runNew, and
        // dbUsersCount holds it once runNew returns.
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            dbUsersCount.value = UserImpl.getAllUsersSizeForLicenseCheck();
          }
        });
        // Entry order here fixes row order: users, projects, issues, disk space. The first three
        // pair a live count with the license maximum.
        ListSequence.fromList(limitations).addElement(new Limitation(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseLimitationTable.User_Count"), dbUsersCount.value, CharismaLicenseChecker.getUserCount(), Integer.MAX_VALUE));
        ListSequence.fromList(limitations).addElement(new Limitation(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseLimitationTable.Project_Count"), QueryOperations.getSize(QueryOperations.queryGetAll("Project")), CharismaLicenseChecker.getProjectCount(), Integer.MAX_VALUE));
        ListSequence.fromList(limitations).addElement(new Limitation(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseLimitationTable.Issue_Count"), QueryOperations.getSize(QueryOperations.queryGetAll("Issue")), CharismaLicenseChecker.getIssueCount(), Long.MAX_VALUE));
        // Disk space is kept in mebibytes: the storage size is shifted right by 20 (divided by
        // 1,048,576), so 5,242,880 becomes 5. When the license disk space equals
        // Integer.MAX_VALUE, the storage size is never read and the current value is 0. The result
        // of this last addElement is what the handler returns.
        return ListSequence.fromList(limitations).addElement(new Limitation(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseLimitationTable.Disk_Space"), (CharismaLicenseChecker.getDiskSpace() == Integer.MAX_VALUE ? 0 : ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSize() >> 20), (long) CharismaLicenseChecker.getDiskSpace(), Integer.MAX_VALUE) {
          // Converts mebibytes back to bytes for formatting, so 5 becomes 5,242,880; a negative
          // value shows the unknown message instead.
          public String getPresenation(long value) {
            return (value < 0 ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseLimitationTable.Unknown") : MaintenanceUtil.formatDiskSpace(value * 1024 * 1024));
          }
          // Maps a zero reading to -1 so it prints as unknown. This covers the Integer.MAX_VALUE
          // case and any storage size under 1,048,576, which shifts down to 0.
          public long getCurrent() {
            return (super.getCurrent() == 0 ? -1 : super.getCurrent());
          }
        });
      }
    });
    // A click re-renders this component with the table visible.
    addEventHandler(new TemplateEventHandler(getWidget("updateDiskSpace").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Skipped when disk space equals Integer.MAX_VALUE, matching the before-render step, which
        // never reads the storage size in that case.
        if (CharismaLicenseChecker.getDiskSpace() != Integer.MAX_VALUE) {
          ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).invalidate();
        }
        // Must be set before the refresh so that the re-render drops the hidden class.
        active = true;
        Widget.addCommandResponseSafe(LicenseLimitationTable_HtmlTemplateComponent.this, HtmlTemplate.refresh(LicenseLimitationTable_HtmlTemplateComponent.this));
      }
    }));
  }
  /**
   * Writes markup from the fields filled by the before-render handler; the order of the isOdd
   * calls below decides the striping.
   */
  protected void renderTemplate(Map<String,Object> templateParameters, TBuilderContext ctx) {
    // The id parameter overrides the default full labeled name. Registering it as the refresh
    // element id lets the click handler's refresh replace this table.
    String id = ParameterUtil.getParameterString("id", ctx.getCurrentTemplateComponent().getFullLabeledInputName("limitations"));
    setRefreshElementId(id);
    // When tryRenderHidden takes over the render, no table markup is written.
    if (tryRenderHidden(templateParameters, ctx, id)) {
      return;
    }
    ctx.appendIndent();
    ctx.append("<table");
    ctx.append(" cn=\"");
    ctx.append(ctx.getCurrentTemplateComponent().getRefPath("limitations"));
    ctx.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(ctx);
    ctx.append(" id=\"");
    ctx.append(HtmlStringUtil.html(ctx.checkId("id", ctx.getCurrentTemplateComponent().getFullLabeledInputName("limitations"))));
    ctx.append("\"");
    ctx.append(" class=\"table ");
    // The class value is "table " followed by "hidden" while active is false.
    if (!(active)) {
      ctx.append("hidden");
    }
    ctx.append("\"");
    ctx.append(">");
    ctx.appendNewLine();
    ctx.increaseIndent();
    ctx.appendIndent();
    ctx.append("<thead");
    ctx.append(">");
    ctx.appendNewLine();
    ctx.increaseIndent();
    ctx.appendIndent();
    ctx.append("<tr>");
    ctx.appendNewLine();
    ctx.increaseIndent();
    ctx.appendIndent();
    ctx.append("<th>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Parameter", ctx);
    ctx.append("</th>");
    ctx.appendNewLine();
    ctx.appendIndent();
    ctx.append("<th>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Limit", ctx);
    ctx.append("</th>");
    ctx.appendNewLine();
    ctx.appendIndent();
    ctx.append("<th>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Current_{Update}", ctx, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext ctx) {
        ctx.append("<a");
        ctx.append(" cn=\"");
        ctx.append(ctx.getCurrentTemplateComponent().getRefPath("updateDiskSpace"));
        ctx.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(ctx);
        ctx.append(" id=\"");
        ctx.append(HtmlStringUtil.html(ctx.checkId("id", ctx.getCurrentTemplateComponent().getFullLabeledInputName("updateDiskSpace"))));
        ctx.append("\"");
        ctx.append(" href=\"javascript:void(0)\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Update", ctx);
        ctx.append("</a>");
      }
    });
    ctx.append("</th>");
    ctx.appendNewLine();
    ctx.decreaseIndent();
    ctx.appendIndent();
    ctx.append("</tr>");
    ctx.appendNewLine();
    ctx.decreaseIndent();
    ctx.appendIndent();
    ctx.append("</thead>");
    ctx.appendNewLine();
    ctx.appendIndent();
    ctx.append("<tbody");
    ctx.append(">");
    ctx.appendNewLine();
    ctx.increaseIndent();
    // Each entry becomes one row holding its title, its limit (or the unlimited message when
    // isLimited is false) and its current value.
    for (Limitation lim : limitations) {
      ctx.appendIndent();
      ctx.append("<tr class=\"");
      // isOdd toggles before returning, so with odd reset to true the rows come out unstriped,
      // odd, unstriped, odd, and the pattern runs on through the fixed rows after this loop.
      if (((LicenseLimitationTable_HtmlTemplateComponent) ctx.getCurrentTemplateComponent()).isOdd()) {
        ctx.append("odd");
      }
      ctx.append("\">");
      ctx.appendNewLine();
      ctx.increaseIndent();
      ctx.appendIndent();
      ctx.append("<td>");
      ctx.append(HtmlStringUtil.html(lim.getTitle()));
      ctx.append("</td>");
      ctx.appendNewLine();
      if (lim.isLimited()) {
        ctx.appendIndent();
        ctx.append("<td>");
        // The maximum goes through the same getPresenation as the current value, so a disk space
        // limit of 2048 prints as the formatted size of 2048 MiB.
        ctx.append(HtmlStringUtil.html(lim.getPresenation(lim.getMax())));
        ctx.append("</td>");
        ctx.appendNewLine();
      } else {
        ctx.appendIndent();
        ctx.append("<td>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Unlimited", ctx);
        ctx.append("</td>");
        ctx.appendNewLine();
      }
      ctx.appendIndent();
      ctx.append("<td");
      // A fraction above 1.00 marks the current cell red-color; the check applies only to limited
      // entries.
      if ((lim.isLimited() && lim.getPercent() > 1.00f)) {
        ctx.append(" class=\"red-color\"");
      }
      ctx.append(">");
      ctx.appendNewLine();
      ctx.increaseIndent();
      ctx.appendIndent();
      ctx.append(HtmlStringUtil.html(lim.getPresenation(lim.getCurrent())));
      ctx.appendNewLine();
      // The percent span is left out when getPercent returns -1 or the entry is unlimited.
      if ((lim.isLimited() && lim.getPercent() != -1)) {
        ctx.append("<span class=\"table__count\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable._{license_parameter_fraction}", ctx, HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents(lim.getPercent())));
        ctx.append("</span>");
      }
      ctx.decreaseIndent();
      ctx.appendIndent();
      ctx.append("</td>");
      ctx.appendNewLine();
      ctx.decreaseIndent();
      ctx.appendIndent();
      ctx.append("</tr>");
      ctx.appendNewLine();
    }
    // Fixed ban-guest row; the second cell shows forbidden or allowed, and the third cell is
    // blank.
    ctx.appendIndent();
    ctx.append("<tr class=\"");
    if (((LicenseLimitationTable_HtmlTemplateComponent) ctx.getCurrentTemplateComponent()).isOdd()) {
      ctx.append("odd");
    }
    ctx.append("\">");
    ctx.appendNewLine();
    ctx.increaseIndent();
    ctx.appendIndent();
    ctx.append("<td>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Ban_Guest", ctx);
    ctx.append("</td>");
    ctx.appendNewLine();
    if (banGuestForbidden) {
      ctx.appendIndent();
      ctx.append("<td>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Forbidden", ctx);
      ctx.append("</td>");
      ctx.appendNewLine();
    } else {
      ctx.appendIndent();
      ctx.append("<td>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Allowed", ctx);
      ctx.append("</td>");
      ctx.appendNewLine();
    }
    ctx.appendIndent();
    ctx.append("<td>&nbsp;</td>");
    ctx.appendNewLine();
    ctx.decreaseIndent();
    ctx.appendIndent();
    ctx.append("</tr>");
    ctx.appendNewLine();
    // The HTTPS row exists only in the hosted configuration, so the stripes of the rows after it
    // shift by one depending on that check.
    if (ConfigurationUtil.isYoutrackHosted()) {
      ctx.appendIndent();
      ctx.append("<tr class=\"");
      if (((LicenseLimitationTable_HtmlTemplateComponent) ctx.getCurrentTemplateComponent()).isOdd()) {
        ctx.append("odd");
      }
      ctx.append("\">");
      ctx.appendNewLine();
      ctx.increaseIndent();
      ctx.appendIndent();
      ctx.append("<td>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Https", ctx);
      ctx.append("</td>");
      ctx.appendNewLine();
      if (httpsEnabled) {
        ctx.appendIndent();
        ctx.append("<td>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.enabled", ctx);
        ctx.append("</td>");
        ctx.appendNewLine();
      } else {
        ctx.appendIndent();
        ctx.append("<td>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.disabled", ctx);
        ctx.append("</td>");
        ctx.appendNewLine();
      }
      ctx.appendIndent();
      ctx.append("<td>&nbsp;</td>");
      ctx.appendNewLine();
      ctx.decreaseIndent();
      ctx.appendIndent();
      ctx.append("</tr>");
      ctx.appendNewLine();
    }
    ctx.appendIndent();
    ctx.append("<tr class=\"");
    if (((LicenseLimitationTable_HtmlTemplateComponent) ctx.getCurrentTemplateComponent()).isOdd()) {
      ctx.append("odd");
    }
    ctx.append("\">");
    ctx.appendNewLine();
    ctx.increaseIndent();
    ctx.appendIndent();
    ctx.append("<td>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.License_expiration_date", ctx);
    ctx.append("</td>");
    ctx.appendNewLine();
    ctx.appendIndent();
    ctx.append("<td>");
    ctx.appendNewLine();
    ctx.increaseIndent();
    // A value of Long.MAX_VALUE prints the never message instead of a date.
    if (expirationTime == Long.MAX_VALUE) {
      ctx.appendIndent();
      ctx.append("<span class=\"bold\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Never", ctx);
      ctx.append("</span>");
      ctx.appendNewLine();
    } else {
      ctx.appendIndent();
      ctx.append("<span class=\"bold\">");
      // The time is converted into the current user's time zone and printed with the humanDate
      // formatter in the localizer's locale.
      ctx.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(expirationTime, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      ctx.append("</span>");
      ctx.appendNewLine();
    }
    ctx.decreaseIndent();
    ctx.appendIndent();
    ctx.append("</td>");
    ctx.appendNewLine();
    ctx.appendIndent();
    ctx.append("<td>&nbsp;</td>");
    ctx.appendNewLine();
    ctx.decreaseIndent();
    ctx.appendIndent();
    ctx.append("</tr>");
    ctx.appendNewLine();
    // The non-null comparison comes first, so longValue is only reached for a non-null value.
    // Long.MAX_VALUE hides the row just as null does.
    if (DateTimeOperations.compare(freeUpdateEnd, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && freeUpdateEnd.longValue() != Long.MAX_VALUE) {
      ctx.appendIndent();
      ctx.append("<tr class=\"");
      if (((LicenseLimitationTable_HtmlTemplateComponent) ctx.getCurrentTemplateComponent()).isOdd()) {
        ctx.append("odd");
      }
      ctx.append("\">");
      ctx.appendNewLine();
      ctx.increaseIndent();
      ctx.appendIndent();
      ctx.append("<td>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LicenseLimitationTable.Free_updates_till", ctx);
      ctx.append("</td>");
      ctx.appendNewLine();
      ctx.appendIndent();
      ctx.append("<td>");
      ctx.appendNewLine();
      ctx.increaseIndent();
      ctx.appendIndent();
      ctx.append("<span class=\"bold\">");
      // Formatted the same way as the expiration date: user time zone, humanDate formatter,
      // localizer locale.
      ctx.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(freeUpdateEnd, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      ctx.append("</span>");
      ctx.appendNewLine();
      ctx.decreaseIndent();
      ctx.appendIndent();
      ctx.append("</td>");
      ctx.appendNewLine();
      ctx.appendIndent();
      ctx.append("<td>&nbsp;</td>");
      ctx.appendNewLine();
      ctx.decreaseIndent();
      ctx.appendIndent();
      ctx.append("</tr>");
      ctx.appendNewLine();
    }
    ctx.decreaseIndent();
    ctx.appendIndent();
    ctx.append("</tbody>");
    ctx.appendNewLine();
    ctx.decreaseIndent();
    ctx.appendIndent();
    ctx.append("</table>");
    ctx.appendNewLine();
  }
  /**
   * Flips odd and returns the new value. Every call moves the stripe sequence, so an extra call
   * during rendering would change the stripes of all later rows.
   */
  public boolean isOdd() {
    odd = !(odd);
    return odd;
  }
}
