/*
 * Root JAXB document that gathers bundles, types, projects, a defaults project and groups, each
 * list inside its own wrapper element. Bundles and types carry XmlID names, so references inside
 * this document resolve to them when it is read back.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Everything the workflow editor needs to know of the projects: bundles, types, each project's
 * fields, the defaults for new projects and the user groups.
 */
@XmlRootElement(name = "projects")
@XmlAccessorType(XmlAccessType.FIELD)
public class YProjects {
  @XmlElement(name = "bundle")
  @XmlElementWrapper
  private List<YBundle> bundles;
  /**
   * The list holds mixed subclasses. Each entry is written as class or primitiveType according to
   * its runtime type, and the element name decides whether YClazz or YPrimitiveType is created
   * when reading.
   */
  @XmlElements({@XmlElement(name = "class", type = YClazz.class), @XmlElement(name = "primitiveType", type = YPrimitiveType.class)})
  @XmlElementWrapper
  private List<YType> types;
  @XmlElement(name = "project")
  @XmlElementWrapper
  private List<YProject> projects;
  /**
   * A single nested project element, with no wrapper, named defaults.
   */
  @XmlElement
  private YProject defaults;
  @XmlElement(name = "group")
  @XmlElementWrapper
  private List<YGroup> groups;

  public YProjects() {
  }

  public YProjects(List<YBundle> bundles, List<YType> types, List<YProject> projects, YProject defaults, List<YGroup> groups) {
    this.bundles = bundles;
    this.types = types;
    this.projects = projects;
    this.defaults = defaults;
    this.groups = groups;
  }
}
