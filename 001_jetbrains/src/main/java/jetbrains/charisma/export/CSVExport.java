/*
 * Writes CSV downloads of issues, users, time report rows, matrix reports and rate reports. Each
 * public factory wraps a writer in a ResponseAction whose doAction opens a transaction, sets CSV,
 * UTF-8 and no-cache headers, builds a buffered PrintWriter on the response and passes it to the
 * writer. Most writers pass text cells through escapeFormula and then quote, wrap them in double
 * quotes, separate them with commas and end each record with CRLF. After each data row the writers
 * call checkError and turn a writer error into an IOException with a localized message. The
 * Localizer and other beans are looked up from ServiceLocator at each use.
 */
package jetbrains.charisma.export;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.UserInfo;
import jetbrains.charisma.plugins.UserInfos;
import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.MatrixReportData;
import jetbrains.charisma.smartui.report.rate.RateReportData;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.cache.CacheControlUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.runtime.response.ResponseAction;

public class CSVExport {
  private static final String FIELDS_SEPARATOR = ",";
  private static final String INTERNAL_SEPARATOR = ",";
  /**
   * Record terminator; quote turns any CRLF inside a cell into a bare LF, so a cell's line breaks
   * differ from the one that ends a record.
   */
  private static final String LINE_SEPARATOR = "\r\n";

  /**
   * Only static members exist, so instances are not needed.
   */
  private CSVExport() {
  }

  /**
   * Exports an array of same-class objects, one column per public field of the first object's
   * class (getFields also returns inherited public fields). An empty array writes nothing, not
   * even a header.
   */
  public static void reflectionBasedExport(final PrintWriter pw, Object[] rows) throws IOException {
    Iterable<Object> seq = Sequence.fromArray(rows);
    if (Sequence.fromIterable(seq).isEmpty()) {
      return;
    }
    final Object first = Sequence.fromIterable(seq).first();

    Iterable<Field> fields = Sequence.fromArray(first.getClass().getFields());
    final String header = IterableUtils.join(Sequence.fromIterable(fields).select(new ISelector<Field, String>() {
      public String select(Field it) {
        return "\"" + quote(escapeFormula(it.getName())) + "\"";
      }
    }), FIELDS_SEPARATOR);
    pw.append(header);
    pw.append(LINE_SEPARATOR);
    // PrintWriter never throws on write failure; checkError flushes and reports the error state,
    // so a broken response stream shows up here as an IOException.
    if (pw.checkError()) {
      throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
    }

    for (final Object obj : seq) {
      // The class must match exactly, so a subclass instance is rejected too; the header and any
      // earlier rows have already been written when this throws.
      if (notEqual(obj.getClass(), first.getClass())) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Objects_are_not_all_of_the_same_type"));
      }
      final String line = IterableUtils.join(Sequence.fromIterable(fields).select(new ISelector<Field, String>() {
        public String select(Field it) {
          Object fieldValue = getFieldValue(it, obj);
          // Field values go through cellText, so numbers keep their plain form while other values
          // get formula escaping before quoting.
          return "\"" + quote(cellText(fieldValue)) + "\"";
        }
      }), FIELDS_SEPARATOR);
      pw.append(line);
      pw.append(LINE_SEPARATOR);
      if (pw.checkError()) {
        throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
      }
    }
  }

  /**
   * Writes a caller-supplied header row and then the rows of data; an empty data sequence writes
   * nothing at all.
   */
  public static void export(PrintWriter pw, Iterable<Object[]> data, Iterable<String> header) throws IOException {
    if (Sequence.fromIterable(data).isEmpty()) {
      return;
    }

    final String headerString = IterableUtils.join(Sequence.fromIterable(header).select(new ISelector<String, String>() {
      public String select(String it) {
        return "\"" + quote(escapeFormula(it)) + "\"";
      }
    }), FIELDS_SEPARATOR);
    pw.append(headerString);
    pw.append(LINE_SEPARATOR);
    if (pw.checkError()) {
      throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
    }

    // The first row's length is the reference; every later row must match it. For lengths 3 and 3,
    // notEqual boxes both to Integer and compares with equals, giving false.
    final int lineLength = Sequence.fromIterable(data).first().length;
    for (final Object[] lineData : data) {
      if (notEqual(lineData.length, lineLength)) {
        throw new IllegalArgumentException("lines are not all of the same length");
      }
      final String line = IterableUtils.join(Sequence.fromIterable(Sequence.<Object>fromArray(lineData)).select(new ISelector<Object, String>() {
        public String select(Object it) {
          return "\"" + quote(cellText(it)) + "\"";
        }
      }), FIELDS_SEPARATOR);
      pw.append(line);
      pw.append(LINE_SEPARATOR);
      if (pw.checkError()) {
        throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
      }
    }
  }

  /**
   * Writes a grid of counts with one header row of X column labels, led by an empty top-left cell,
   * then one row per Y column. For X columns A and B and a Y column R with counts 2 and 0, the
   * output is ,"A","B" then "R","2","0". A null report or empty X or Y columns writes nothing.
   */
  public static void exportMatrixReport(final PrintWriter pw, final MatrixReportData data) throws IOException {
    if ((data == null || Sequence.fromIterable(data.getXColumns()).isEmpty()) || Sequence.fromIterable(data.getYColumns()).isEmpty()) {
      return;
    }

    // header
    pw.append(FIELDS_SEPARATOR + IterableUtils.join(Sequence.fromIterable(data.getXColumns()).select(new ISelector<Column, String>() {
      public String select(Column it) {
        return "\"" + quote(escapeFormula(it.toString())) + "\"";
      }
    }), FIELDS_SEPARATOR)).append(LINE_SEPARATOR);

    if (pw.checkError()) {
      throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
    }

    for (Column yCol : Sequence.fromIterable(data.getYColumns())) {
      // first column holds the Y label
      pw.append("\"").append(quote(escapeFormula(yCol.toString()))).append("\"");

      for (Column xCol : Sequence.fromIterable(data.getXColumns())) {
        // Counts are ints, so they are quoted but need no formula escaping.
        pw.append("," + "\"" + quote(Integer.toString(data.getCount(xCol, yCol))) + "\"");
      }
      pw.append(LINE_SEPARATOR);

      if (pw.checkError()) {
        throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
      }
    }

  }

  /**
   * Writes three columns: timestamp and the two series ids in the header, then for each index i
   * the timestamp and the positive and negative series values at i. The series arrays are read
   * with the timestamps' indexes, so they need at least as many entries.
   */
  public static void exportRateReport(final PrintWriter pw, final RateReportData data) throws IOException {
    if (data == null || data.getTimestamps() == null || data.getTimestamps().length == 0) {
      return;
    }
    pw.append("timestamp").append(FIELDS_SEPARATOR);
    pw.append(data.getPositiveSeriesId()).append(FIELDS_SEPARATOR);
    pw.append(data.getNegativeSeriesId()).append(LINE_SEPARATOR);

    for (int i = 0; i < data.getTimestamps().length; i++) {
      pw.append(Long.toString(data.getTimestamps()[i])).append(FIELDS_SEPARATOR);
      pw.append(Integer.toString(data.getPositiveSeries()[i])).append(FIELDS_SEPARATOR);
      pw.append(Integer.toString(data.getNegativeSeries()[i])).append(LINE_SEPARATOR);

      if (pw.checkError()) {
        throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
      }
    }

  }

  /**
   * Checked reflection failures are rethrown unchecked so the selector lambdas, which cannot throw
   * checked exceptions, can call this.
   */
  private static Object getFieldValue(Field field, Object obj) {
    try {
      return field.get(obj);
    } catch (IllegalAccessException iae) {
      throw new RuntimeException(iae);
    }
  }

  private static void export(PrintWriter pw, Iterable<Entity> issues) throws IOException {
    // Caps the issue sequence at the maxExportItems value stored on the application metadata
    // entity before anything else reads it.
    issues = QueryOperations.take(issues, ((Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null)));

    // The distinct projects of the exported issues decide which custom field prototypes get a
    // column.
    Iterable<Entity> mentionedProjects = QueryOperations.selectDistinct(issues, "project");

    List<Entity> prototypes = ListSequence.fromList(new ArrayList<Entity>());
    Iterable<Entity> cfp = QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true));
    for (Entity prototype : Sequence.fromIterable(cfp)) {
      // Keeps a prototype only if the current user can access it in the mentioned projects; the
      // kept list fixes the order of custom field columns in both the header and every row.
      if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isAccessibleIn(mentionedProjects, CurrentUserResidence.getResident(), true, prototype)) {
        ListSequence.fromList(prototypes).addElement(prototype);
      }
    }

    // Per-project cache of project custom fields keyed by prototype, filled lazily by get and
    // shared across all issue rows of this export.
    Map<Entity, Map<Entity, Entity>> cache = MapSequence.fromMap(new HashMap<Entity, Map<Entity, Entity>>());

    // The header must list the same columns in the same order as the row loop below, or values
    // shift under the wrong headings.
    writeHeader(pw, prototypes);
    for (Entity i : issues) {
      append(pw, ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i));
      pw.append(FIELDS_SEPARATOR);
      append(pw, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(i, "project"), "name", String.class, IssueFolderImpl.getNullName()));
      pw.append(FIELDS_SEPARATOR);
      append(pw, tags(i));
      pw.append(FIELDS_SEPARATOR);
      append(pw, (String) PrimitiveAssociationSemantics.get(i, "summary", String.class, null));
      pw.append(FIELDS_SEPARATOR);
      append(pw, ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(i, "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(i, "reporter")));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(i, "created", null)));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(i, "updated", null)));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(i, "resolved", null)));
      // The separator is written before the null check, so a project that lacks the field still
      // gets an empty cell and the columns stay aligned.
      for (Entity prototype : ListSequence.fromList(prototypes)) {
        pw.append(FIELDS_SEPARATOR);
        Entity field = get(cache, AssociationSemantics.getToOne(i, "project"), prototype);
        if (EntityOperations.equals(field, null)) {
          continue;
        }
        append(pw, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(i, field));
      }
      pw.append(FIELDS_SEPARATOR);
      // Description is read from a blob property and written as one quoted cell; quote keeps its
      // line breaks as bare LF.
      append(pw, PrimitiveAssociationSemantics.getBlobAsString(i, "description"));
      pw.append(FIELDS_SEPARATOR);
      append(pw, Integer.toString(((Integer) PrimitiveAssociationSemantics.get(i, "votes", Integer.class, null)).intValue()));
      pw.append(LINE_SEPARATOR);
      if (pw.checkError()) {
        throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
      }
    }
  }

  /**
   * Writes one row per user: login, full name, email, jabber name, last login, registration date,
   * then one cell for each registered UserInfo plugin, matching writeUserHeader's columns.
   */
  private static void exportUsers(PrintWriter pw, Iterable<Entity> users) throws IOException {
    writeUserHeader(pw);
    for (Entity u : users) {
      append(pw, (String) PrimitiveAssociationSemantics.get(u, "login", String.class, "<no user>"));
      pw.append(FIELDS_SEPARATOR);
      append(pw, (String) PrimitiveAssociationSemantics.get(u, "fullName", String.class, null));
      pw.append(FIELDS_SEPARATOR);
      append(pw, (String) PrimitiveAssociationSemantics.get(u, "email", String.class, null));
      pw.append(FIELDS_SEPARATOR);
      append(pw, (String) PrimitiveAssociationSemantics.get(u, "jabberAccountName", String.class, null));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(u, "lastLoggenIn", null)));
      pw.append(FIELDS_SEPARATOR);
      append(pw, formatDate((Long) PrimitiveAssociationSemantics.get(u, "registered", null)));
      pw.append(FIELDS_SEPARATOR);
      boolean first = true;
      // The plugin cells come right after the registered date's separator, so the first one gets
      // no leading separator; later ones do.
      for (UserInfo userInfo : ((UserInfos) ServiceLocator.getBean("userInfos")).getInfos()) {
        if (first) {
          first = false;
        } else {
          pw.append(FIELDS_SEPARATOR);
        }
        append(pw, userInfo.getInfo(u));
      }
      pw.append(LINE_SEPARATOR);
      if (pw.checkError()) {
        throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
      }
    }
    // The writer is closed here as well as in doAction; PrintWriter ignores a second close.
    pw.close();
  }

  /**
   * Returns the project custom field for a project and prototype, creating the inner map for a
   * project on first use. A non-null result is stored and reused for later issues of the same
   * project.
   */
  private static Entity get(Map<Entity, Map<Entity, Entity>> cache, Entity project, Entity prototype) {
    Map<Entity, Entity> m = MapSequence.fromMap(cache).get(project);
    if (m == null) {
      m = MapSequence.fromMap(new HashMap<Entity, Entity>());
      MapSequence.fromMap(cache).put(project, m);
    }
    Entity field = MapSequence.fromMap(m).get(prototype);
    if (EntityOperations.equals(field, null)) {
      field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
      MapSequence.fromMap(m).put(prototype, field);
    }
    return field;
  }

  /**
   * Joins the issue's tag names with commas into one string; append later wraps it in quotes, so
   * the commas stay inside a single cell. An untagged issue gives an empty string.
   */
  private static String tags(Entity i) {
    StringBuilder s = new StringBuilder();
    boolean first = true;
    for (Entity t : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getTags(i))) {
      if (!first) {
        s.append(FIELDS_SEPARATOR);
      } else {
        first = false;
      }
      s.append((String) PrimitiveAssociationSemantics.get(t, "name", String.class, IssueFolderImpl.getNullName()));
    }
    return s.toString();
  }

  /**
   * Header labels are localized message keys; custom field headings use each prototype's name
   * presentation, in the same order as the prototypes list.
   */
  private static void writeHeader(PrintWriter pw, List<Entity> prototypes) throws IOException {
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Issue_Id"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Project"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Tags"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Summary"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Reporter"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Created"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Updated"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Resolved"));
    for (Entity prototype : ListSequence.fromList(prototypes)) {
      pw.append(FIELDS_SEPARATOR);
      append(pw, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype));
    }
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Description"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.Votes"));
    pw.append(LINE_SEPARATOR);
    if (pw.checkError()) {
      throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
    }
  }

  /**
   * The fixed labels are followed by one heading per UserInfo, using its template name, in the
   * iteration order that exportUsers also uses for values.
   */
  private static void writeUserHeader(PrintWriter pw) throws IOException {
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.login"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.full_name"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.email"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.jabber"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.last_access"));
    pw.append(FIELDS_SEPARATOR);
    append(pw, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CSVExport.registered"));
    pw.append(FIELDS_SEPARATOR);
    // Same first-item rule as in exportUsers, so header and rows have equal cell counts.
    boolean first = true;
    for (UserInfo userInfo : ((UserInfos) ServiceLocator.getBean("userInfos")).getInfos()) {
      if (first) {
        first = false;
      } else {
        pw.append(FIELDS_SEPARATOR);
      }
      append(pw, userInfo.getTemplateName());
    }
    pw.append(LINE_SEPARATOR);
    if (pw.checkError()) {
      throw new IOException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_flush"));
    }
  }

  /**
   * A null timestamp becomes an empty cell; otherwise the value is shifted into the current user's
   * time zone and printed in full date-time style in the localizer's locale.
   */
  private static String formatDate(Long d) {
    return (DateTimeOperations.isNull(d) ? "" : DateTimeOperations.print(DateTimeOperations.convert(d, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()));
  }

  /**
   * Doubles each double quote, as CSV needs inside a quoted cell, and maps null to an empty
   * string. For say "hi" the result is say ""hi"".
   */
  private static String quote(String s) {
    if (s == null) {
      return "";
    }

    if (s.indexOf('"') >= 0) {
      s = s.replaceAll("\"", "\"\"");
    }

    // replaceAll takes a regex, and the CR LF pair is matched literally here; a lone CR is left as
    // is.
    s = s.replaceAll(LINE_SEPARATOR, "\n");

    return s;
  }

  /**
   * Writes one complete quoted cell with formula escaping; callers add separators themselves.
   */
  private static void append(PrintWriter pw, String s) {
    pw.append('"');
    pw.append(quote(escapeFormula(s)));
    pw.append('"');
  }

  /**
   * Prefixes an apostrophe when text starts with =, +, -, @, tab or CR, so spreadsheets show it as
   * text instead of evaluating it. For =SUM(A1) the cell becomes '=SUM(A1); null and empty strings
   * pass through unchanged.
   */
  private static String escapeFormula(String s) {
    if (s != null && s.length() > 0 && "=+-@\t\r".indexOf(s.charAt(0)) >= 0) {
      return "'" + s;
    }
    return s;
  }

  private static String cellText(Object value) {
    if (value == null) {
      return "";
    }
    // Numbers skip formula escaping so that a value such as -5 stays a number rather than becoming
    // '-5.
    return (value instanceof Number ? value.toString() : escapeFormula(value.toString()));
  }

  /**
   * The issues are captured and only exported when the returned action's doAction runs, inside its
   * transaction.
   */
  public static ResponseAction export(final Iterable<Entity> issues, final String fileName) {
    return new ResponseAxion(fileName) {
      protected void process(PrintWriter pw) throws IOException {
        CSVExport.export(pw, issues);
      }
    };
  }

  public static ResponseAction exportUsers(final Iterable<Entity> users, final String fileName) {
    return new ResponseAxion(fileName) {
      protected void process(PrintWriter pw) throws IOException {
        CSVExport.exportUsers(pw, users);
      }
    };
  }

  /**
   * Time report rows are exported by reflection over their public fields, so every element must be
   * of one class.
   */
  public static ResponseAction exportTimeReport(final Object[] lines, final String fileName) {
    return new ResponseAxion(fileName) {
      protected void process(PrintWriter pw) throws IOException {
        CSVExport.reflectionBasedExport(pw, lines);
      }
    };
  }

  public static ResponseAction exportMatrixReport(final MatrixReportData data, final String fileName) {
    return new ResponseAxion(fileName) {
      protected void process(PrintWriter pw) throws IOException {
        CSVExport.exportMatrixReport(pw, data);
      }
    };
  }

  public static ResponseAction exportRateReport(final RateReportData data, final String fileName) {
    return new ResponseAxion(fileName) {
      protected void process(PrintWriter pw) throws IOException {
        CSVExport.exportRateReport(pw, data);
      }
    };
  }

  /**
   * Null-safe inequality: two nulls are equal, a null and a non-null differ, otherwise the left
   * operand's equals decides.
   */
  private static boolean notEqual(Object a, Object b) {
    return a != null ? !(a.equals(b)) : a != b;
  }

  /**
   * Shared response handling for every export; subclasses supply only process, which writes the
   * CSV body.
   */
  private static abstract class ResponseAxion implements ResponseAction {
    private String fileName;

    public ResponseAxion(String fileName) {
      this.fileName = fileName;
    }

    /**
     * The entity reads done in process happen inside the transaction that _Txn.run opens around
     * this block.
     */
    public void doAction(final HttpServletResponse res) throws IOException {
      _Txn.run(new _FunctionTypes._void_P0_E1<IOException>() {
        public void invoke() throws IOException {
          res.setContentType("text/csv");
          res.setCharacterEncoding("UTF-8");
          CacheControlUtil.setNonCacheableHeaders(res);

          // Autoflush is off and output is buffered up to 65536 chars; data reaches the client on
          // checkError, when the buffer fills, or on close.
          final PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8"), 65536), false);

          // The download name is the given fileName with .csv appended; headers are set before
          // process writes any body bytes.
          res.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + ".csv\"");
          process(pw);

          // Closing flushes whatever is still buffered; without it the tail of the CSV could be
          // lost.
          pw.close();
        }
      });

    }

    protected abstract void process(PrintWriter pw) throws IOException;

  }

}
