/*
 * Binds a list of integer counts to XML as a <counts> element with one <count> child per value.
 * The list constructor copies the given counts into a new ArrayList, and the no-argument
 * constructor serves JAXB unmarshalling.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "counts")
@XmlType(name = "CountResponse")
public class CountResponse {
  @XmlElement(name = "count")
  private List<Integer> count;


  public CountResponse() {
  }

  public CountResponse(final List<Integer> counts) {
    count = ListSequence.<Integer>fromListWithValues(new ArrayList<Integer>(), evalCount(counts));
  }

  public List<Integer> getCount() {
    return count;
  }

  private List<Integer> evalCount(final List<Integer> counts) {
    return counts;
  }
}
