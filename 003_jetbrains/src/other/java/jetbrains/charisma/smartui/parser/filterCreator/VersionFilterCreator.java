/*
 * Represents one project version as a search keyword. The keyword filters issues by affected or
 * fixed-in version, checks single issues in memory, builds range queries in the project's version
 * order, and supplies VersionCommandExecutor instances for commands. installKeyWords registers one
 * keyword per version name and subscribes the installer to Version events, which keeps the bundle
 * in step with the store. For a given category, create hands the first version to a new executor
 * and merges every later version into that one executor through the command list.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.OrderedAssociationSemantics;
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
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {
  /**
   * Tree key under which version keywords are both installed and looked up.
   */
  public static final String TREE_KEY = "VERSION";

  public VersionFilterCreator(Entity version, int matchingStart) {
    // The display name is the version name and the description is "version of" plus the project
    // name, with fallbacks when either name is missing.
    super(version, ((String) PrimitiveAssociationSemantics.get(version, "name", String.class, "<no version>")), "version of " + ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(version, "project"), "name", String.class, "<undefined>")), matchingStart);
  }

  @Override
  public String getMultiValueDescription() {
    return "version of several projects";
  }

  @Override
  public String getTooltip(BaseField filterGroup) {
    return this.getDescription();
  }

  @Override
  public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField category) {
    // Matches on project alone; activity and category are ignored.
    return this.containMatchingProject(projects);
  }

  /**
   * Gates in order: the selected issues must share one project; FIXEDIN also needs PRIVATE_UPDATE;
   * every command needs UPDATE and a version from the issues' project. Remove is then allowed only
   * if some selected issue already carries the version. Add or a null type needs a non-archived
   * version, and any other type is refused.
   */
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    if (!(ctx.isSelectedIssuesFromSameProject())) {
      return false;
    }
    final Entity version = this.getFilterValue();
    if (category == PredefinedField.FIXEDIN && !(ctx.isSelectedIssuesAccessible(OperationImpl.PRIVATE_UPDATE.get()))) {
      return false;
    }
    // The first selected issue stands for all of them, which is valid only because the
    // same-project check above already passed.
    if (!(ctx.isSelectedIssuesAccessible(OperationImpl.UPDATE.get())) || !(EntityOperations.equals(AssociationSemantics.getToOne(version, "project"), AssociationSemantics.getToOne(QueryOperations.getFirst(ctx.getSelectedIssues()), "project")))) {
      return false;
    }
    if (commandType == PredefinedCommandType.remove) {
      // Returns true on the first issue that holds the version. When no category is given, either
      // link counts.
      for (Entity i : Sequence.fromIterable(ctx.getSelectedIssues())) {
        if (category == PredefinedField.FIXEDIN) {
          if (QueryOperations.contains(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(i, "fixVersions")), version)) {
            return true;
          }
        } else if (category == PredefinedField.AFFECTS) {
          if (QueryOperations.contains(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(i, "affectsVersions")), version)) {
            return true;
          }
        } else {
          if (QueryOperations.contains(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(i, "fixVersions")), version) || QueryOperations.contains(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(i, "affectsVersions")), version)) {
            return true;
          }
        }
      }
      return false;
    } else if (commandType == PredefinedCommandType.add || commandType == null) {
      return !((Boolean) PrimitiveAssociationSemantics.get(version, "archived", Boolean.class, null));
    }
    return false;
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    // With no category, users holding PRIVATE_UPDATE get fixed-in and everyone else gets affects.
    if (category == null) {
      if (ctx.isSelectedIssuesAccessible(OperationImpl.PRIVATE_UPDATE.get())) {
        category = PredefinedField.FIXEDIN;
      } else {
        category = PredefinedField.AFFECTS;
      }
    }
    // The cast requires that whatever executor the list holds for this category is a
    // VersionCommandExecutor.
    VersionCommandExecutor ce = (VersionCommandExecutor) commandList.getCommandExecutor(category);
    if (ce == null) {
      return new VersionCommandExecutor(category, commandType, ctx, this.getFilterValue());
    }
    // Returning null after merging tells the caller that no new executor was made, so several
    // versions in one command share a single executor.
    ce.addVersion(this.getFilterValue());
    return null;
  }

  public BaseField getFilterGroup(BaseField baseField) {
    // Without an explicit field, a version keyword belongs to the general VERSION group.
    return baseField == null ? PredefinedField.VERSION : baseField;
  }

  /**
   * VERSION matches issues linked through either association, while AFFECTS and FIXEDIN each use
   * only their own link. Any other group yields null.
   */
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    Entity version = this.getFilterValue();
    if (PredefinedField.VERSION.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.Or(new QueryTree.LinkEqual("affectsVersions", version), new QueryTree.LinkEqual("fixVersions", version)));
    } else if (PredefinedField.AFFECTS.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("affectsVersions", version));
    } else if (PredefinedField.FIXEDIN.equals(filterGroup)) {
      return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("fixVersions", version));
    }
    return null;
  }

  @Override
  public Iterable<Entity> rangeTo(IFilterField rightBound, final PredefinedField filterGroup, final Context context, final Entity me) {
    if (rightBound instanceof VersionFilterCreator) {
      VersionFilterCreator that = (VersionFilterCreator) rightBound;
      final Wrappers._T<Entity> left = new Wrappers._T<Entity>(this.getFilterValue());
      Entity right = that.getFilterValue();
      if (EntityOperations.equals(AssociationSemantics.getToOne(left.value, "project"), AssociationSemantics.getToOne(right, "project"))) {
        // order the bounds by their position in the project's version list
        if (OrderedAssociationSemantics.compare(left.value, right, "_int_element_order_Project_versions", 0)) {
          Entity temp = left.value;
          left.value = right;
          right = temp;
        }
        final Wrappers._T<Entity> cur = new Wrappers._T<Entity>(left.value);
        // An empty Issue-typed iterable gives the unions a typed starting value.
        Iterable<Entity> issues = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
        do {
          if (PredefinedField.VERSION.equals(filterGroup)) {
            issues = QueryOperations.union(QueryOperations.union(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(cur.value, "affectsIssues"))), new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(cur.value, "fixIssues")));
          } else if (PredefinedField.AFFECTS.equals(filterGroup)) {
            issues = QueryOperations.union(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(cur.value, "affectsIssues")));
          } else if (PredefinedField.FIXEDIN.equals(filterGroup)) {
            issues = QueryOperations.union(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(cur.value, "fixIssues")));
          }
          // Checking after the union makes the right bound inclusive.
          if (EntityOperations.equals(cur.value, right)) {
            return issues;
          }
          // The next version is the one with the smallest order value strictly greater than cur's,
          // taken from left's project. It is null when none is left, which ends the loop.
          cur.value = QueryOperations.getFirst(SortOperations.sort("Version", "_int_element_order_Project_versions", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
            public TreeKeepingEntityIterable invoke() {
              return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(AssociationSemantics.getToOne(left.value, "project"), "versions")), "Version", new QueryTree.PropertyRange("_int_element_order_Project_versions", PrimitiveAssociationSemantics.nextGreater(((Integer) PrimitiveAssociationSemantics.get(cur.value, "_int_element_order_Project_versions", Integer.class, null)), Integer.class), PrimitiveAssociationSemantics.positiveInfinity(Integer.class)));
            }
          }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_versions", Integer.class, null));
            }
          }), true));
        } while (!(EntityOperations.equals(cur.value, null)));
        // Reached only if the walk ran out of versions without meeting right.
        return issues;
      }
    }
    return super.rangeTo(rightBound, filterGroup, context, me);
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    Entity version = this.getFilterValue();
    if (PredefinedField.VERSION.equals(filterGroup)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "affectsVersions"))).contains(version) || Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "fixVersions"))).contains(version);
    } else if (PredefinedField.AFFECTS.equals(filterGroup)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "affectsVersions"))).contains(version);
    } else if (PredefinedField.FIXEDIN.equals(filterGroup)) {
      return Sequence.fromIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "fixVersions"))).contains(version);
    }
    return false;
  }

  @Override
  public Entity getMatchingProject() {
    return AssociationSemantics.getToOne(this.getFilterValue(), "project");
  }

  /**
   * Seeds keywords from every stored Version. Registering the installer as a Version listener lets
   * later changes reach the bundle.
   */
  public static void installKeyWords(KeyWordBundle keyWordBundle) {
    SpaceSeparatedInstaller<Entity> installer = new SpaceSeparatedInstaller<Entity>(keyWordBundle, VersionFilterCreator.TREE_KEY, false) {
      @Override
      protected String getOption(Entity v) {
        return (String) PrimitiveAssociationSemantics.get(v, "name", String.class, "<no version>");
      }

      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(Entity v, int matchingStart) {
        return new VersionFilterCreator(v, matchingStart);
      }
    };
    installer.install(new TreeKeepingEntityIterable(null, "Version", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("Version", installer);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // Looks the keyword up by the version's name under TREE_KEY.
    return findKeyWord(keyWordBundle, VersionFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "<no version>"), TREE_KEY, value);
  }
}
