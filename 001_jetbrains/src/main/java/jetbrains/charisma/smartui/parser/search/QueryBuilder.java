/*
 * Collects search criteria through chained append calls and renders them as one query string.
 * Field values go into currentState, which keeps one list of trimmed values per field alias. Field
 * aliases marked as "has" and standalone positive values go into two separate ordered sets. The
 * entity helpers turn an entity into a string (its name property, its issue id or a user's filter
 * field name) and pass it to append. toQuery builds one TERM node from all three collections
 * through ASTUtil, wraps it as a single-term request and prints it with RenderingUtil.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserFieldService;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class QueryBuilder {
  /**
   * Insertion-ordered, since the access-order flag is false, so field groups render in the order
   * their first value was appended; each field's list keeps duplicates.
   */
  private Map<String, List<String>> currentState = MapSequence.fromMap(new LinkedHashMap<String, List<String>>(16, (float) 0.75, false));
  /**
   * Sets, so adding the same has-alias or positive value twice renders it once, in order of first
   * addition.
   */
  private Set<String> hasFields = SetSequence.fromSet(new LinkedHashSet<String>());
  private Set<String> positiveAloneValues = SetSequence.fromSet(new LinkedHashSet<String>());

  public QueryBuilder() {
  }

  public QueryBuilder appendBy(Entity user) {
    return appendUser(PredefinedField.BY, user);
  }

  public QueryBuilder appendVoter(Entity user) {
    return appendUser(PredefinedField.VOTED_BY, user);
  }

  public QueryBuilder appendProject(Entity project) {
    return append(PredefinedField.PROJECT, (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
  }

  public QueryBuilder appendTag(Entity issueTag) {
    return append(PredefinedField.TAG, (String) PrimitiveAssociationSemantics.get(issueTag, "name", String.class, IssueFolderImpl.getNullName()));
  }

  public QueryBuilder appendSS(Entity ss) {
    return append(PredefinedField.SAVED_QUERY, (String) PrimitiveAssociationSemantics.get(ss, "name", String.class, IssueFolderImpl.getNullName()));
  }

  public QueryBuilder appendContext(Entity folder) {
    return append(PredefinedField.CONTEXT_FOLDER, (String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()));
  }

  public QueryBuilder appendHas(BaseField field) {
    // Picks the first alias of the field that is flagged as a has-alias; a field with none is
    // rejected with an IllegalArgumentException without a message.
    FieldAlias hasFieldAlias = Sequence.fromIterable(((Iterable<FieldAlias>) field.getAliases())).where(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias fa) {
        return fa.isHas();
      }
    }).first();
    if (hasFieldAlias == null) {
      throw new IllegalArgumentException();
    }

    // The alias text is stored, not the field itself.
    SetSequence.fromSet(hasFields).addElement(hasFieldAlias.getAlias());
    return this;
  }

  public QueryBuilder appendLinks(Entity issue) {
    // The issue id comes from the persistent Issue class instance, so links are recorded as a
    // value of the LINKS field.
    return append(PredefinedField.LINKS, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
  }

  public QueryBuilder appendPositiveAloneValue(String value) {
    SetSequence.fromSet(positiveAloneValues).addElement(value);
    return this;
  }

  private QueryBuilder appendUser(PredefinedField userField, Entity user) {
    return append(userField, UserFieldService.getFilterFieldName(user));
  }

  /**
   * Builds the term in a fixed order: categorized field groups, then has fields, then positive
   * standalone values. The builder's state is only read here, so calling it again after more
   * appends gives a longer query.
   */
  public String toQuery() {
    ASTNode term = new ASTNode(SearchRequestParser.TERM);
    for (IMapping<String, List<String>> entry : SetSequence.fromSet(MapSequence.fromMap(currentState).mappingsSet())) {
      ASTUtil.addCategorized(term, entry.key(), entry.value());
    }
    // addHasFields is called only when at least one has-alias was added.
    if (SetSequence.fromSet(hasFields).isNotEmpty()) {
      ASTUtil.addHasFields(term, hasFields);
    }
    if (SetSequence.fromSet(positiveAloneValues).isNotEmpty()) {
      for (String positiveValue : SetSequence.fromSet(positiveAloneValues)) {
        ASTUtil.addPositiveAlone(term, positiveValue);
      }
    }
    return RenderingUtil.print(ASTUtil.toSingleTermSearchRequest(term));
  }

  public QueryBuilder append(BaseField field, String value) {
    // Only the field's first alias is used as the key, so every append for one field lands in a
    // single group.
    append(Sequence.fromIterable(((Iterable<FieldAlias>) field.getAliases())).first().getAlias(), value);
    return this;
  }

  public QueryBuilder append(String field, String value) {
    // Null or empty field names or values are dropped without error and the builder is returned
    // unchanged. A whitespace-only value passes this check: "  " is stored after trimming as "".
    if (field != null && field.length() > 0 && value != null && value.length() > 0) {
      List<String> current = MapSequence.fromMap(currentState).get(field);
      // The value list for a field is created the first time that field gets a value.
      if (current == null) {
        current = ListSequence.fromList(new ArrayList<String>());
        MapSequence.fromMap(currentState).put(field, current);
      }
      ListSequence.fromList(current).addElement((value == null ? null : value.trim()));
    }
    return this;
  }
}
