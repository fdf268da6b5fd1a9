/*
 * Binds a list of query strings to XML as a <queries> element with one <query> child per string.
 * The list constructor copies the given queries into a new ArrayList, and the no-argument
 * constructor serves JAXB unmarshalling.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "queries")
@XmlType(name = "CountRequest")
public class CountRequest {
  @XmlElement(name = "query")
  private List<String> query;


  public CountRequest() {
  }

  public CountRequest(final List<String> queries) {
    query = ListSequence.<String>fromListWithValues(new ArrayList<String>(), evalQuery(queries));
  }

  public List<String> getQuery() {
    return query;
  }

  private List<String> evalQuery(final List<String> queries) {
    return queries;
  }
}
