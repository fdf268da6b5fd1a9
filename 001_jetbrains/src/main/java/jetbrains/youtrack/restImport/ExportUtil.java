/*
 * Builds the list of named field values that represents one issue for export. getFields runs one
 * transaction that reads the project's sorted custom fields first and then a fixed set of built-in
 * properties, turning each into a FieldBean. addFieldBean decides which built-ins make it into the
 * list. The list is returned after the transaction body has run.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExportUtil {
  public ExportUtil() {
  }

  public static List<FieldBean> getFields(final Entity issue) {
    // Declared final so the anonymous transaction body can add to it.
    final List<FieldBean> fieldBeans = ListSequence.fromList(new ArrayList<FieldBean>());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Custom fields come first, in the order getSortedFields returns for the issue's project;
        // each becomes a FieldBean built from the field and this issue.
        ListSequence.fromList(fieldBeans).addSequence(Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.<Entity>getToOne(issue, "project"))).select(new ISelector<Entity, FieldBean>() {
          public FieldBean select(Entity it) {
            return new FieldBean(it, issue);
          }
        }));

        // Required built-ins (numberInProject, summary, created, reporterName) are listed even
        // when the value is null, which FieldBean renders as an empty string; optional ones are
        // dropped when null.
        addFieldBean(fieldBeans, "numberInProject", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null)), true);
        addFieldBean(fieldBeans, "summary", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)), true);
        addFieldBean(fieldBeans, "description", Sequence.<Object>singleton(PrimitiveAssociationSemantics.getBlobAsString(issue, "description")), false);
        addFieldBean(fieldBeans, "created", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(issue, "created", null)), true);
        addFieldBean(fieldBeans, "updated", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(issue, "updated", null)), false);
        // A missing reporter or updater falls back to the placeholder login passed to the lookup.
        addFieldBean(fieldBeans, "reporterName", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "reporter"), "login", String.class, "<no user>")), true);
        addFieldBean(fieldBeans, "updaterName", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "updatedBy"), "login", String.class, "<no user>")), false);
        addFieldBean(fieldBeans, "resolved", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(issue, "resolved", null)), false);
        // Each voter becomes one login value, so an issue with three voters yields a single
        // voterName field holding three values.
        addFieldBean(fieldBeans, "voterName", Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(issue, "voters")).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), false);
        // Watchers are taken from the tag watchers for all five notification rule types listed
        // here.
        addFieldBean(fieldBeans, "watcherName", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTagWatchers(new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE}, issue), false);
        // The all-users group name in the current locale is passed as the fallback when no
        // permitted group is set.
        addFieldBean(fieldBeans, "permittedGroup", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())), false);
      }
    });

    return fieldBeans;
  }

  /**
   * The condition groups as (value non-null, non-empty and free of nulls) or required. For
   * example, updated=null gives a singleton holding null, so that optional field is skipped;
   * summary=null is still added because it is required; an empty voter list is skipped.
   */
  private static <T> void addFieldBean(List<FieldBean> fieldBeans, String name, Iterable<T> value, boolean required) {
    if (value != null && Sequence.fromIterable(value).isNotEmpty() && Sequence.fromIterable(value).all(new IWhereFilter<T>() {
      public boolean accept(T it) {
        return it != null;
      }
    }) || required) {
      ListSequence.fromList(fieldBeans).addElement(new FieldBean(name, value));
    }
  }
}
