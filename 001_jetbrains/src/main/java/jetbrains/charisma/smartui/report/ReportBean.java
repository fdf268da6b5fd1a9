/*
 * A JAXB-mapped snapshot of a report entity, written as a "timeReport" element whose scalar values
 * are attributes and whose visibleTo is a child element. The entity constructor reads every value
 * once through the private eval helpers, and the getters then only return the stored fields. The
 * common values come from any report: name, query, folder, owner, sharing and invalidation
 * interval. The type-specific values are filled only when the entity is an instance of the
 * matching type: from and to for AbstractTimeReport, groupBy for TimeReport or
 * TimeReportGroupedByAuthor, and the axes and sort orders for IssueReport. Otherwise they stay
 * null.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.charisma.smartui.matrixReport.MatrixReportAxisImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "timeReport")
@XmlType(name = "ReportBean")
public class ReportBean {

    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "query")
    private String query;
    @XmlAttribute(name = "folderId")
    private String folderId;
    @XmlAttribute(name = "folderName")
    private String folderName;
    @XmlAttribute(name = "ownerLogin")
    private String ownerLogin;
    /**
     * from and to are boxed Longs, so a report that is not an AbstractTimeReport keeps them null
     * instead of 0.
     */
    @XmlAttribute(name = "from")
    private Long from;
    @XmlAttribute(name = "to")
    private Long to;
    @XmlAttribute(name = "groupBy")
    private String groupBy;
    @XmlAttribute(name = "xAxis")
    private String xAxis;
    @XmlAttribute(name = "yAxis")
    private String yAxis;
    @XmlAttribute(name = "xSortOrder")
    private String xSortOrder;
    @XmlAttribute(name = "ySortOrder")
    private String ySortOrder;
    @XmlElement(name = "visibleTo")
    private UserGroupRef visibleTo;
    /**
     * A primitive long, so a report without a stored interval exports 0.
     */
    @XmlAttribute(name = "invalidationInterval")
    private long invalidationInterval;


    /**
     * JAXB needs a no-argument constructor; a bean made this way has every object field null and
     * an interval of 0.
     */
    public ReportBean() {

    }

    /**
     * The entity is only read here, so later changes to the report do not reach an existing bean.
     */
    public ReportBean(Entity report) {
        this.name = evalName(report);
        this.query = evalQuery(report);
        this.folderId = evalFolderId(report);
        this.folderName = evalFolderName(report);
        this.ownerLogin = evalOwnerLogin(report);
        this.from = evalFrom(report);
        this.to = evalTo(report);
        this.groupBy = evalGroupBy(report);
        this.xAxis = evalXAxis(report);
        this.yAxis = evalYAxis(report);
        this.xSortOrder = evalXSortOrder(report);
        this.ySortOrder = evalYSortOrder(report);
        this.visibleTo = evalVisibleTo(report);
        this.invalidationInterval = evalInvalidationInterval(report);
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getOwnerLogin() {
        return ownerLogin;
    }

    public Long getFrom() {
        return from;
    }

    public Long getTo() {
        return to;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getXAxis() {
        return xAxis;
    }

    public String getYAxis() {
        return yAxis;
    }

    public String getXSortOrder() {
        return xSortOrder;
    }

    public String getYSortOrder() {
        return ySortOrder;
    }

    /**
     * The base bean carries no parameters; the bean of each report type overrides this.
     */
    public ReportParameters getParameters() {
        return null;
    }

    public UserGroupRef getVisibleTo() {
        return visibleTo;
    }

    public long getInvalidationInterval() {
        return invalidationInterval;
    }

    private String evalName(Entity report) {
        return PrimitiveAssociationSemantics.get(report, "name", String.class, null);
    }

    private String evalQuery(Entity report) {
        return PrimitiveAssociationSemantics.get(report, "query", String.class, null);
    }

    private String evalFolderId(Entity report) {
        // Stores the fully qualified id that SpecialFolders derives from the report's folder link.
        return SpecialFolders.getFqFolderId(AssociationSemantics.getToOne(report, "folder"));
    }

    private String evalFolderName(Entity report) {
        // "Everything" is passed to SpecialFolders as the fallback display name.
        return SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything");
    }

    private String evalOwnerLogin(Entity report) {
        // Reads the login of the owner entity, with "<no user>" passed as the fallback value.
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(report, "owner"), "login", String.class, "<no user>");
    }

    private Long evalFrom(Entity report) {
        return (Long) (DnqUtils._instanceOf(report, "AbstractTimeReport") ? PrimitiveAssociationSemantics.get(DnqUtils.cast(report, "AbstractTimeReport"), "from", null) : null);
    }

    private Long evalTo(Entity report) {
        return (Long) (DnqUtils._instanceOf(report, "AbstractTimeReport") ? PrimitiveAssociationSemantics.get(DnqUtils.cast(report, "AbstractTimeReport"), "to", null) : null);
    }

    private String evalGroupBy(Entity report) {
        // TimeReport is checked first and yields the name of its groupBy entity; failing that, a
        // TimeReportGroupedByAuthor yields the fixed text "Work author", and any other report
        // yields null.
        return DnqUtils._instanceOf(report, "TimeReport") ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(report, "TimeReport"), "groupBy"), "name", String.class, null) : (DnqUtils._instanceOf(report, "TimeReportGroupedByAuthor") ? ("Work author") : (null));
    }

    private String evalXAxis(Entity report) {
        // For an IssueReport, the xReportAxis entity is resolved to its MatrixReportAxisImpl,
        // which maps the same axis entity to a field whose presentation text is stored; the yAxis
        // helper below does the same for yReportAxis.
        return DnqUtils._instanceOf(report, "IssueReport") ? ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(report, "IssueReport"), "xReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(DnqUtils.cast(report, "IssueReport"), "xReportAxis")).getPresentation() : (null);
    }

    private String evalYAxis(Entity report) {
        return DnqUtils._instanceOf(report, "IssueReport") ? ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(report, "IssueReport"), "yReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(DnqUtils.cast(report, "IssueReport"), "yReportAxis")).getPresentation() : (null);
    }

    private String evalXSortOrder(Entity report) {
        // The sort order is kept as the enum constant name of the xSortOrder entity, or null for
        // reports that are not IssueReports.
        return DnqUtils._instanceOf(report, "IssueReport") ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(report, "IssueReport"), "xSortOrder"), "__ENUM_CONST_NAME__", String.class, null) : (null);
    }

    /**
     * Null when the report is shared with nobody.
     */
    private UserGroupRef evalVisibleTo(Entity report) {
        // The visibleTo link is read twice, once for the null check and once to build the
        // UserGroupRef.
        return EntityOperations.equals(AssociationSemantics.getToOne(report, "visibleTo"), null) ? null : new UserGroupRef(AssociationSemantics.getToOne(report, "visibleTo"));
    }

    private long evalInvalidationInterval(Entity report) {
        // 0L is passed as the fallback when the report has no interval value.
        return PrimitiveAssociationSemantics.get(report, "invalidationInterval", Long.class, 0L);
    }

    private String evalYSortOrder(Entity report) {
        // Mirrors evalXSortOrder for the ySortOrder link.
        return DnqUtils._instanceOf(report, "IssueReport") ? PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(report, "IssueReport"), "ySortOrder"), "__ENUM_CONST_NAME__", String.class, null) : (null);
    }

}
