/*
 * Holds a query string, a caret position, and lists of QueryStyleRangeJSON and
 * QuerySuggestItemJSON entries, bound by JAXB through its fields. Values are filled through the
 * setters. toString renders the whole tree by letting each nested item append itself into the same
 * StringBuilder, inside square brackets.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "queryAssist")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryAssistJSON {
  @XmlElement(name = "query")
  private String query;
  @XmlElement(name = "caret")
  private Integer caret;
  @XmlElement(name = "styleRanges")
  private List<QueryStyleRangeJSON> styleRanges;
  @XmlElement(name = "suggestions")
  private List<QuerySuggestItemJSON> suggestions;

  public QueryAssistJSON() {
  }

  @Nullable
  public String getQuery() {
    return this.query;
  }

  @Nullable
  public Integer getCaret() {
    return this.caret;
  }

  @Nullable
  public Iterable<QueryStyleRangeJSON> getStyleRanges() {
    return this.styleRanges;
  }

  @Nullable
  public Iterable<QuerySuggestItemJSON> getSuggestions() {
    return this.suggestions;
  }

  @XmlTransient
  public void setQuery(@Nullable final String query) {
    this.query = query;
  }

  @XmlTransient
  public void setCaret(@Nullable final Integer caret) {
    this.caret = caret;
  }

  /**
   * Always replaces the list with a fresh ArrayList holding the given elements, even for null
   * input. After any call the field is non-null, and a null argument yields an empty list that
   * appendFields prints as [].
   */
  @XmlTransient
  public void setStyleRanges(@Nullable final Iterable<QueryStyleRangeJSON> styleRanges) {
    this.styleRanges = new ArrayList<QueryStyleRangeJSON>();
    if (styleRanges != null) {
      for (QueryStyleRangeJSON it : styleRanges) {
        this.styleRanges.add(it);
      }
    }
  }

  @XmlTransient
  public void setSuggestions(@Nullable final Iterable<QuerySuggestItemJSON> suggestions) {
    this.suggestions = new ArrayList<QuerySuggestItemJSON>();
    if (suggestions != null) {
      for (QuerySuggestItemJSON it : suggestions) {
        this.suggestions.add(it);
      }
    }
  }

  @Override
  public String toString() {
    return append(new StringBuilder()).toString();
  }

  @NotNull
  public StringBuilder append(@NotNull final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }

  /**
   * Only non-null fields are written. first stays true until one is, so no comma precedes the
   * first entry. A null list is skipped, while an empty one still prints as "styleRanges": [].
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.query != null) {
      builder.append(first ? "" : ", ").append("\"query\": ");
      first = false;
      builder.append(this.query);
    }
    if (this.caret != null) {
      builder.append(first ? "" : ", ").append("\"caret\": ");
      first = false;
      builder.append(this.caret);
    }
    if (this.styleRanges != null) {
      builder.append(first ? "" : ", ").append("\"styleRanges\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.styleRanges.size(); i++) {
        // builder.append returns the same builder, so the separator goes in before the i-th item
        // appends itself; three items give [a, b, c].
        this.styleRanges.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.suggestions != null) {
      builder.append(first ? "" : ", ").append("\"suggestions\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.suggestions.size(); i++) {
        this.suggestions.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
