/*
 * JAXB bean that copies one Column into serializable fields: display name, query URL, size, index,
 * color index and avatar URL. All values are read once in the constructor, and the getters only
 * return them.
 */
package jetbrains.charisma.smartui.matrixReport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "column")
@XmlType(name = "MatrixReportColumnBean")
public class MatrixReportColumnBean {

  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "queryUrl")
  private String queryUrl;
  @XmlElement(name = "size")
  private int size;
  @XmlElement(name = "index")
  private int index;
  @XmlElement(name = "colorIndex")
  private int colorIndex;
  @XmlElement(name = "avatarUrl")
  private String avatarUrl;

  /**
   * No-argument constructor for JAXB; strings stay null and ints stay 0.
   */
  public MatrixReportColumnBean() {
  }

  /**
   * Each field is filled through its own eval method; only the query URL uses projects.
   */
  public MatrixReportColumnBean(final Column column, final Iterable<Entity> projects) {
    this.name = evalName(column, projects);
    this.queryUrl = evalQueryUrl(column, projects);
    this.size = evalSize(column, projects);
    this.index = evalIndex(column, projects);
    this.colorIndex = evalColorIndex(column, projects);
    this.avatarUrl = evalAvatarUrl(column, projects);
  }

  public String getName() {
    return name;
  }

  public String getQueryUrl() {
    return queryUrl;
  }

  public int getSize() {
    return size;
  }

  public int getIndex() {
    return index;
  }

  public int getColorIndex() {
    return colorIndex;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  private String evalName(final Column column, final Iterable<Entity> projects) {
    return column.getDisplayName();
  }

  private String evalQueryUrl(final Column column, final Iterable<Entity> projects) {
    // Combines the projects with the column's query string through SpecialFolders.getUrl.
    return SpecialFolders.getUrl(projects, column.getQueryString());
  }

  private int evalSize(final Column column, final Iterable<Entity> projects) {
    return column.getSize();
  }

  private int evalIndex(final Column column, final Iterable<Entity> projects) {
    // Reads the index field directly; getData sets this field for y columns to their sorted
    // position.
    return column.index;
  }

  private int evalColorIndex(final Column column, final Iterable<Entity> projects) {
    return column.getColorIndex();
  }

  private String evalAvatarUrl(final Column column, final Iterable<Entity> projects) {
    return column.getAvatarUrl();
  }
}
