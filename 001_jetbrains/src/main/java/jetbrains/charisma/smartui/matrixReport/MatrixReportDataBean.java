/*
 * Builds the XML-bound data payload of a matrix report from a computed MatrixReportData and the
 * report entity. The constructor fills each field through its own eval method, in declaration
 * order, after the base class has read the report. Filters, counts and the omitted count are taken
 * from the data unchanged. The total is summed from the x columns, and the columns and query URLs
 * are scoped to the report's "projects" association.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportDataPresentationUtils;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * JAXB uses the empty constructor when unmarshalling, so the fields are set only through the
 * two-argument constructor or by JAXB itself.
 */
@XmlRootElement(name = "reportData")
@XmlType(name = "MatrixReportDataBean")
public class MatrixReportDataBean extends ReportDataBean {
    @XmlElement(name = "xfilter")
    private String xfilter;
    @XmlElement(name = "yfilter")
    private String yfilter;
    @XmlElement(name = "total")
    private int total;
    @XmlElement(name = "xcolumns")
    private List<MatrixReportColumnBean> xcolumns;
    @XmlElement(name = "ycolumns")
    private List<MatrixReportColumnBean> ycolumns;
    /**
     * Holds the cell counts for the x and y columns as returned by data.getCounts(); this class
     * does not check their dimensions against xcolumns and ycolumns.
     */
    @XmlElement(name = "counts")
    private int[][] counts;
    @XmlElement(name = "queryUrls")
    private String[][] queryUrls;
    @XmlElement(name = "omitted")
    private int omitted;

    public MatrixReportDataBean() {
    }

    public MatrixReportDataBean(MatrixReportData data, Entity report) {
        // The base class must be initialised from the report before the matrix-specific fields are
        // filled.
        super(report);
        xfilter = evalXfilter(data, report);
        yfilter = evalYfilter(data, report);
        total = evalTotal(data, report);
        // evalXcolumns already builds an ArrayList, and its contents are put into another new
        // ArrayList here.
        xcolumns = ListSequence.fromListWithValues(new ArrayList<MatrixReportColumnBean>(), evalXcolumns(data, report));
        ycolumns = ListSequence.fromListWithValues(new ArrayList<MatrixReportColumnBean>(), evalYcolumns(data, report));
        counts = evalCounts(data, report);
        queryUrls = evalQueryUrls(data, report);
        omitted = evalOmitted(data, report);
    }

    public String getXfilter() {
        return xfilter;
    }

    public String getYfilter() {
        return yfilter;
    }

    public int getTotal() {
        return total;
    }

    public List<MatrixReportColumnBean> getXcolumns() {
        return xcolumns;
    }

    public List<MatrixReportColumnBean> getYcolumns() {
        return ycolumns;
    }

    public int[][] getCounts() {
        return counts;
    }

    public String[][] getQueryUrls() {
        return queryUrls;
    }

    public int getOmitted() {
        return omitted;
    }

    private String evalXfilter(final MatrixReportData data, final Entity report) {
        return data.getXFilter();
    }

    private String evalYfilter(final MatrixReportData data, final Entity report) {
        return data.getYFilter();
    }

    /**
     * Adds up getSize() over the x columns only, starting from 0. For example, x columns of sizes
     * 3, 5 and 2 give a total of 10. With no x columns the total is 0, and the y column sizes are
     * never included.
     */
    private int evalTotal(final MatrixReportData data, final Entity report) {
        return Sequence.fromIterable(data.getXColumns()).foldLeft(0, new ILeftCombinator<Column, Integer>() {
            public Integer combine(Integer s, Column it) {
                return s + it.getSize();
            }
        });
    }

    /**
     * Maps each x column to a bean in the same order as data.getXColumns(), giving every bean the
     * report's projects so that it can build project-scoped output.
     */
    private List<MatrixReportColumnBean> evalXcolumns(final MatrixReportData data, final Entity report) {
        return ListSequence.fromListWithValues(new ArrayList<MatrixReportColumnBean>(), Sequence.fromIterable(data.getXColumns()).select(new ISelector<Column, MatrixReportColumnBean>() {
            public MatrixReportColumnBean select(Column it) {
                return new MatrixReportColumnBean(it, AssociationSemantics.getToMany(report, "projects"));
            }
        }));
    }

    private List<MatrixReportColumnBean> evalYcolumns(final MatrixReportData data, final Entity report) {
        // Same mapping as evalXcolumns, applied to the y columns.
        return ListSequence.fromListWithValues(new ArrayList<MatrixReportColumnBean>(), Sequence.fromIterable(data.getYColumns()).select(new ISelector<Column, MatrixReportColumnBean>() {
            public MatrixReportColumnBean select(Column it) {
                return new MatrixReportColumnBean(it, AssociationSemantics.getToMany(report, "projects"));
            }
        }));
    }

    private int[][] evalCounts(final MatrixReportData data, final Entity report) {
        return data.getCounts();
    }

    private String[][] evalQueryUrls(final MatrixReportData data, final Entity report) {
        // Each query string is turned into a URL limited to the report's projects. The result
        // keeps the two-dimensional shape, which matches the counts grid.
        return ReportDataPresentationUtils.toQueriesUrls(data.getQueryStrings(), AssociationSemantics.getToMany(report, "projects"));
    }

    private int evalOmitted(final MatrixReportData data, final Entity report) {
        return data.getOmitted();
    }
}
