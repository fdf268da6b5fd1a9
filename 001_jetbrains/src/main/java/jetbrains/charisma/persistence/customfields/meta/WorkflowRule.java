/*
 * JAXB-mapped workflow rule: a name attribute plus a wrapped list of project names. It also
 * provides a pair of static helpers that turn a rule name into a file name and back.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A rule of a workflow and the names of the projects it is attached to.
 */
@XmlType(name = "rule")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowRule {
  @XmlAttribute
  private String name;
  /**
   * Because of the wrapper, the names sit inside a projects element, one project element per name.
   */
  @XmlElement(name = "project")
  @XmlElementWrapper
  private List<String> projects;

  public WorkflowRule() {
  }

  public WorkflowRule(String name) {
    this.name = name;
  }

  public void setProjects(List<String> projects) {
    this.projects = projects;
  }

  /**
   * The rule name as a file name: characters a file name cannot hold are %-escaped, so that
   * decodeFileName gives the name back.
   */
  public static String encodeFileName(String name) {
    // URLEncoder maps a space to '+' and '/' to %2F, so "a b/c" becomes "a+b%2Fc", and
    // decodeFileName turns that back into "a b/c". UTF-8 is always supported, so the checked
    // exception is only rethrown unchecked.
    try {
      return URLEncoder.encode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String decodeFileName(String fileName) {
    try {
      return URLDecoder.decode(fileName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
