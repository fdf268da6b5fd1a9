/*
 * Serializes several search results as a searchResults element with one searchResult child per
 * entry, built from any Iterable; the empty constructor is for JAXB unmarshalling.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

/**
 * The results of several searches, one searchResult each.
 */
@XmlRootElement(
  name = "searchResults"
)
@XmlType(
  name = "SearchResultList"
)
public class SearchResultList {
  @XmlElement(
    name = "searchResult"
  )
  private List<SearchResult> searchResult;

  public SearchResultList() {
  }

  public SearchResultList(Iterable<SearchResult> results) {
    // Collects the results into a new ArrayList because JAXB needs a List; an empty Iterable gives
    // no searchResult elements.
    this.searchResult = ListSequence.fromListWithValues(new ArrayList<SearchResult>(), results);
  }

  public List<SearchResult> getSearchResult() {
    return searchResult;
  }
}
