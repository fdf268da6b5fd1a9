/*
 * Project search filter: empty text means all projects, other text is matched through the text
 * index, and append renders the filter back as query text.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.filter.AbstractFilter;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.apache.commons.lang.StringUtils;

public class ProjectTextSearchFilter extends AbstractFilter<Entity> {
  private String text = null;

  public ProjectTextSearchFilter(String text) {
    // Text must not be null. An empty string is kept as null, which marks the match-all case in
    // every method below.
    if (text.length() > 0) {
      this.text = text;
    }
  }

  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    if (text == null) {
      return new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll());
    }
    // Hits from the text index are ordered by project name, with "<undefined>" used when a name is
    // missing.
    return Sequence.fromIterable(TextIndexOperations.search("Project", text)).sort(new ISelector<Entity, Comparable<?>>() {
      public Comparable<?> select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
      }
    }, true);
  }

  public boolean isEmpty() {
    return StringUtils.isEmpty(text);
  }

  public void append(StringBuilder builder) {
    if (text == null) {
      builder.append("all projects");
    } else {
      builder.append("projects: " + text);
    }
  }
}
