/*
 * Makes an issue priority usable both as a search keyword and as a command that sets that
 * priority. The filter value is the priority entity, and its display name falls back to "<no
 * priority>" when unset. Filtering selects issues linked to that priority. A range between two
 * priority keywords collects issues of every priority whose numeric "priority" property lies
 * between the two. installKeyWords registers one PRIORITY keyword per IssuePriority, and
 * findKeyWord looks a priority up by the same name.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePrioritiesFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {

  public IssuePrioritiesFilterCreator(Entity priority) {
    super(priority, (String) PrimitiveAssociationSemantics.get(priority, "name", String.class, "<no priority>"), "priority", 0);
  }

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    // An executor is offered only when no command type is given and the context allows
    // PRIVATE_UPDATE on the selected issues.
    return commandType == null && ctx.isSelectedIssuesAccessible(OperationImpl.PRIVATE_UPDATE.get());
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    return new ICommandExecutor() {
      public String getDebugDescription() {
        return IssuePrioritiesFilterCreator.this.getName();
      }

      public String getPresentation() {
        // For a priority named "Critical" this builds "Set priority to <b>Critical</b>", passing
        // the name through HtmlStringUtil.html first.
        final String d = getDebugDescription();
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("Set priority to <b>");
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
          }
        }, false);
      }

      public void execute(Entity it) {
        // Points the given issue's priority link at this creator's priority entity.
        DirectedAssociationSemantics.setToOne(it, "priority", IssuePrioritiesFilterCreator.this.getFilterValue());
      }

      public BaseField getCategory() {
        return null;
      }
    };
  }

  public BaseField getFilterGroup(BaseField category) {
    return category == null ? PredefinedField.PRIORITY : category;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, final Entity me) {
    // Selects every issue whose priority link is this priority; the group, context and user
    // arguments play no part.
    return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("priority", getFilterValue()));
  }

  @Override
  public Iterable<Entity> rangeTo(IFilterField rightBound, PredefinedField filterGroup, Context context, final Entity me) {
    if (rightBound instanceof IssuePrioritiesFilterCreator) {
      IssuePrioritiesFilterCreator that = (IssuePrioritiesFilterCreator) rightBound;
      // Reads each priority's numeric "priority" property, defaulting to -1 when unset. Bounds are
      // swapped into order, so 4 and 2 become l=2 and r=4.
      int l = (Integer) PrimitiveAssociationSemantics.get(getFilterValue(), "priority", Integer.class, Integer.valueOf(-1));
      int r = (Integer) PrimitiveAssociationSemantics.get(that.getFilterValue(), "priority", Integer.class, Integer.valueOf(-1));
      if (l > r) {
        int b = l;
        l = r;
        r = b;
      }
      // Starts from an empty Issue-typed iterable so the loop can concatenate onto it.
      Iterable<Entity> issues = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      // Visits each IssuePriority whose value lies between l and r, expressed as the And of two
      // one-sided ranges.
      for (Entity priority : new TreeKeepingEntityIterable(
          new TreeKeepingEntityIterable(null, "IssuePriority", new QueryTree.GetAll()),
          "IssuePriority",
          new QueryTree.And(
              new QueryTree.PropertyRange("priority", l, PrimitiveAssociationSemantics.positiveInfinity(Integer.class)),
              new QueryTree.PropertyRange("priority", PrimitiveAssociationSemantics.negativeInfinity(Integer.class), r)
          )
      )) {
        // Appends the issues of each priority in range, one query per priority.
        issues = QueryOperations.concat(issues, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("priority", priority)));
      }
      return issues;
    }
    // Bounds of any other type go to the inherited range handling.
    return super.rangeTo(rightBound, filterGroup, context, me);
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, final Entity me) {
    // Matches when the issue's priority link equals this creator's priority.
    return EntityOperations.equals(AssociationSemantics.getToOne(it, "priority"), getFilterValue());
  }

  @Override
  public boolean isUserDependant() {
    return false;
  }

  public static void installKeyWords(final KeyWordInstaller installer) {
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssuePriority", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Each priority is keyed by its name, with the same "<no priority>" fallback used by
        // findKeyWord.
        installer.add("PRIORITY", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no priority>"), new IssuePrioritiesFilterCreator(it), true);
      }
    });
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // Delegates to the inherited lookup with this class, the priority's name and the PRIORITY
    // group.
    return IssuePrioritiesFilterCreator.findKeyWord(keyWordBundle, IssuePrioritiesFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "<no priority>"), "PRIORITY", value);
  }
}
