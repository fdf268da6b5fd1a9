/*
 * JAXB data object for board settings with eighteen serialised fields. Each field is set from an
 * eval helper when the object is constructed and can be read only through its getter. Because
 * unmarshalling starts from a constructed instance, elements missing from the input keep their
 * defaults: empty strings for the twelve text fields, true for the four flags and zero for the two
 * limits.
 */
package jetbrains.youtrack.agile.common.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "AgileSettings")
@XmlType(name = "AgileSettings")
public class AgileSettings {
  /**
   * Field initialisers run in declaration order during construction, before JAXB assigns any
   * values read from the input.
   */
  @XmlElement(name = "name") private String name = evalName();
  @XmlElement(name = "projects") private String projects = evalProjects();
  @XmlElement(name = "query") private String query = evalQuery();
  @XmlElement(name = "visibleFor") private String visibleFor = evalVisibleFor();
  @XmlElement(name = "updateableBy") private String updateableBy = evalUpdateableBy();
  @XmlElement(name = "columnsField") private String columnsField = evalColumnsField();
  @XmlElement(name = "versionField") private String versionField = evalVersionField();
  @XmlElement(name = "backlog") private String backlog = evalBacklog();
  @XmlElement(name = "complexityField") private String complexityField = evalComplexityField();
  @XmlElement(name = "colorField") private String colorField = evalColorField();
  /**
   * Primitive flag: it can only be true or false, and it defaults to true.
   */
  @XmlElement(name = "showSwimlanes") private boolean showSwimlanes = evalShowSwimlanes();
  /**
   * issueBased is a boxed Boolean, unlike the three primitive flags, so it can hold null; its
   * default true is autoboxed.
   */
  @XmlElement(name = "issueBased") private Boolean issueBased = evalIssueBased();
  @XmlElement(name = "typeField") private String typeField = evalTypeField();
  @XmlElement(name = "swimlaneType") private String swimlaneType = evalSwimlaneType();
  @XmlElement(name = "orphansAtTheTop") private boolean orphansAtTheTop = evalOrphansAtTheTop();
  /**
   * Both limits default to 0 and are stored exactly as given, since this class has no range
   * handling.
   */
  @XmlElement(name = "maxSwimlanes") private int maxSwimlanes = evalMaxSwimlanes();
  @XmlElement(name = "maxTasksPerColumn") private int maxTasksPerColumn = evalMaxTasksPerColumn();
  /**
   * The element name is spelled completeBacklogHierarhy, so the input must use exactly that name
   * to set this flag.
   */
  @XmlElement(name = "completeBacklogHierarhy") private boolean completeBacklogHierarhy = evalCompleteBacklogHierarhy();

  public String getName() {
    return name;
  }

  public String getProjects() {
    return projects;
  }

  public String getQuery() {
    return query;
  }

  public String getVisibleFor() {
    return visibleFor;
  }

  public String getUpdateableBy() {
    return updateableBy;
  }

  public String getColumnsField() {
    return columnsField;
  }

  public String getVersionField() {
    return versionField;
  }

  public String getBacklog() {
    return backlog;
  }

  public String getComplexityField() {
    return complexityField;
  }

  public String getColorField() {
    return colorField;
  }

  public boolean getShowSwimlanes() {
    return showSwimlanes;
  }

  /**
   * Returns the boxed value, so callers that unbox it must expect null if the value was set to
   * null.
   */
  public Boolean getIssueBased() {
    return issueBased;
  }

  public String getTypeField() {
    return typeField;
  }

  public String getSwimlaneType() {
    return swimlaneType;
  }

  public boolean getOrphansAtTheTop() {
    return orphansAtTheTop;
  }

  public int getMaxSwimlanes() {
    return maxSwimlanes;
  }

  public int getMaxTasksPerColumn() {
    return maxTasksPerColumn;
  }

  public boolean getCompleteBacklogHierarhy() {
    return completeBacklogHierarhy;
  }

  /**
   * Each eval helper returns a constant, so every new instance starts with the same defaults.
   */
  private String evalName() {
    return "";
  }
  private String evalProjects() {
    return "";
  }
  private String evalQuery() {
    return "";
  }
  private String evalVisibleFor() {
    return "";
  }
  private String evalUpdateableBy() {
    return "";
  }
  private String evalColumnsField() {
    return "";
  }
  private String evalVersionField() {
    return "";
  }
  private String evalBacklog() {
    return "";
  }
  private String evalComplexityField() {
    return "";
  }
  private String evalColorField() {
    return "";
  }
  /**
   * The boolean defaults are all true, e.g. a fresh instance reports true for both
   * getShowSwimlanes() and getOrphansAtTheTop().
   */
  private boolean evalShowSwimlanes() {
    return true;
  }
  private Boolean evalIssueBased() {
    return true;
  }
  private String evalTypeField() {
    return "";
  }
  private String evalSwimlaneType() {
    return "";
  }
  private boolean evalOrphansAtTheTop() {
    return true;
  }
  /**
   * Both integer defaults are 0, so a fresh instance reports 0 for getMaxSwimlanes() and
   * getMaxTasksPerColumn().
   */
  private int evalMaxSwimlanes() {
    return 0;
  }
  private int evalMaxTasksPerColumn() {
    return 0;
  }
  private boolean evalCompleteBacklogHierarhy() {
    return true;
  }
}
