/*
 * Parses XML into issue_Proxy records describing an issue: string fields for project, state,
 * people and versions, numeric fields for counts and times, and nested lists of links and
 * attachments. The stream methods build a JDOM document with the builder from newSafeBuilder and
 * pass its root to fromElement or listFromElement, which applies fromElement to each child
 * element. fromElement copies each attribute only when it is present, converting its text through
 * the typeConvertManager bean. It hands the links and attachments child elements to
 * issueLink_Proxy.listFromElement and FileUrl_Proxy.listFromElement. Exceptions raised while
 * reading a stream are rethrown wrapped in a RuntimeException.
 */
package jetbrains.charisma.errors;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class issue_Proxy {
  public String priority;
  public String type;
  public String state;
  public String subsystem;
  public String affectsVersion;
  public String id;
  public String fixedVersion;
  public String projectShortName;
  public String assigneeName;
  public String reporterName;
  public List<issueLink_Proxy> links;
  public List<FileUrl_Proxy> attachments;
  public String fixedInBuild;
  /**
   * Primitive, so a missing numberInProject attribute leaves 0 rather than null.
   */
  public long numberInProject;
  public String summary;
  public String description;
  /**
   * Boxed, so null marks an absent created attribute; updated, historyUpdated and resolved behave
   * the same way.
   */
  public Long created;
  public Long updated;
  public Long historyUpdated;
  public Long resolved;
  public String jiraId;
  /**
   * Primitive int that stays 0 when the votes attribute is absent.
   */
  public int votes;

  public static issue_Proxy fromStream(InputStream ins) {
    try {
      return fromElement(newSafeBuilder().build(ins).getRootElement());
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public static List<issue_Proxy> listFromStream(InputStream ins) {
    try {
      return listFromElement(newSafeBuilder().build(ins).getRootElement());
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  // Parser that does not resolve external entities or DTDs
  private static SAXBuilder newSafeBuilder() {
    SAXBuilder builder = new SAXBuilder();
    // The same three features as in issueLink_Proxy are disabled, so neither entities nor an
    // external DTD are fetched while parsing.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder;
  }

  public static issue_Proxy fromElement(Element root) {
    issue_Proxy res = new issue_Proxy();
    Attribute _attr_priority = root.getAttribute("priority");
    if (_attr_priority != null) {
      res.priority = getAttributeValue(_attr_priority, String.class);
    }
    Attribute _attr_type = root.getAttribute("type");
    if (_attr_type != null) {
      res.type = getAttributeValue(_attr_type, String.class);
    }
    Attribute _attr_state = root.getAttribute("state");
    if (_attr_state != null) {
      res.state = getAttributeValue(_attr_state, String.class);
    }
    Attribute _attr_subsystem = root.getAttribute("subsystem");
    if (_attr_subsystem != null) {
      res.subsystem = getAttributeValue(_attr_subsystem, String.class);
    }
    Attribute _attr_affectsVersion = root.getAttribute("affectsVersion");
    if (_attr_affectsVersion != null) {
      res.affectsVersion = getAttributeValue(_attr_affectsVersion, String.class);
    }
    Attribute _attr_id = root.getAttribute("id");
    if (_attr_id != null) {
      res.id = getAttributeValue(_attr_id, String.class);
    }
    Attribute _attr_fixedVersion = root.getAttribute("fixedVersion");
    if (_attr_fixedVersion != null) {
      res.fixedVersion = getAttributeValue(_attr_fixedVersion, String.class);
    }
    Attribute _attr_projectShortName = root.getAttribute("projectShortName");
    if (_attr_projectShortName != null) {
      res.projectShortName = getAttributeValue(_attr_projectShortName, String.class);
    }
    Attribute _attr_assigneeName = root.getAttribute("assigneeName");
    if (_attr_assigneeName != null) {
      res.assigneeName = getAttributeValue(_attr_assigneeName, String.class);
    }
    Attribute _attr_reporterName = root.getAttribute("reporterName");
    if (_attr_reporterName != null) {
      res.reporterName = getAttributeValue(_attr_reporterName, String.class);
    }
    // Expects both a links and an attachments child element, because listFromElement reads the
    // children of whatever getChild returns and JDOM's getChild returns null when no such child
    // exists.
    res.links = issueLink_Proxy.listFromElement(root.getChild("links"));
    res.attachments = FileUrl_Proxy.listFromElement(root.getChild("attachments"));
    Attribute _attr_fixedInBuild = root.getAttribute("fixedInBuild");
    if (_attr_fixedInBuild != null) {
      res.fixedInBuild = getAttributeValue(_attr_fixedInBuild, String.class);
    }
    Attribute _attr_numberInProject = root.getAttribute("numberInProject");
    if (_attr_numberInProject != null) {
      // The converter is asked for the type name "long", and the result is unboxed into the
      // primitive field, so a null result from the converter would throw a NullPointerException
      // here.
      res.numberInProject = getAttributeValue(_attr_numberInProject, long.class);
    }
    Attribute _attr_summary = root.getAttribute("summary");
    if (_attr_summary != null) {
      res.summary = getAttributeValue(_attr_summary, String.class);
    }
    Attribute _attr_description = root.getAttribute("description");
    if (_attr_description != null) {
      res.description = getAttributeValue(_attr_description, String.class);
    }
    Attribute _attr_created = root.getAttribute("created");
    if (_attr_created != null) {
      // Long.class names java.lang.Long, so the field can hold null, unlike the primitive long
      // used for numberInProject.
      res.created = getAttributeValue(_attr_created, Long.class);
    }
    Attribute _attr_updated = root.getAttribute("updated");
    if (_attr_updated != null) {
      res.updated = getAttributeValue(_attr_updated, Long.class);
    }
    Attribute _attr_historyUpdated = root.getAttribute("historyUpdated");
    if (_attr_historyUpdated != null) {
      res.historyUpdated = getAttributeValue(_attr_historyUpdated, Long.class);
    }
    Attribute _attr_resolved = root.getAttribute("resolved");
    if (_attr_resolved != null) {
      res.resolved = getAttributeValue(_attr_resolved, Long.class);
    }
    Attribute _attr_jiraId = root.getAttribute("jiraId");
    if (_attr_jiraId != null) {
      res.jiraId = getAttributeValue(_attr_jiraId, String.class);
    }
    Attribute _attr_votes = root.getAttribute("votes");
    if (_attr_votes != null) {
      // Converted under the type name "int" and unboxed into the primitive field, in the same way
      // as numberInProject.
      res.votes = getAttributeValue(_attr_votes, int.class);
    }
    return res;
  }

  public static List<issue_Proxy> listFromElement(Element root) {
    List<issue_Proxy> list = ListSequence.fromList(new ArrayList<issue_Proxy>());
    // Every child element becomes one issue; with no children the result is an empty list.
    for (Object _child : root.getChildren()) {
      if (_child instanceof Element) {
        ListSequence.fromList(list).addElement(fromElement((Element) _child));
      }
    }
    return list;
  }

  private static <T> T getAttributeValue(Attribute attr, Class<T> type) {
    // The cast to T is unchecked; the calls above rely on the converter returning the type whose
    // name they pass.
    return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(attr.getValue(), type.getName());
  }
}
