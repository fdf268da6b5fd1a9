/*
 * Turns a project subsystem entity into a search filter keyword and an issue command. As a filter,
 * it selects issues whose subsystem link equals this subsystem. A range between two subsystems of
 * the same project unions the issues of each subsystem between them, walked by element order. As a
 * command, it sets the subsystem of selected issues that all belong to one project.
 * installKeyWords registers keywords for every subsystem and subscribes the installer to subsystem
 * events, and findKeyWord looks one up by name.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.OrderedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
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
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectSubsystemFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {
  /**
   * The name falls back to "<no subsystem>". The description reads "subsystem of " plus the
   * project name, or "<undefined>" when the project has no name.
   */
  public ProjectSubsystemFilterCreator(Entity subsystem, int matchingStart) {
    super(subsystem, (String)PrimitiveAssociationSemantics.get(subsystem, "name", String.class, "<no subsystem>"), "subsystem of " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(subsystem, "project"), "name", String.class, "<undefined>"), matchingStart);
  }
  public String getMultiValueDescription() {
    return "subsystem of several projects";
  }
  public String getTooltip(BaseField filterGroup) {
    return getDescription();

  }
  /**
   * Activity and category are ignored; the result depends only on the given projects, through
   * containMatchingProject.
   */
  public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField category) {
    return containMatchingProject(projects);
  }
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    // Only the plain (null) command type is handled, and only when all selected issues share one
    // project, so checking the first selected issue stands for all of them.
    if (commandType == null && ctx.isSelectedIssuesFromSameProject()) {
      // Needs update access on the selection, and the subsystem's project must equal that shared
      // project, so a subsystem from another project is not offered.
      return ctx.isSelectedIssuesAccessible(OperationImpl.UPDATE.get()) && EntityOperations.equals(AssociationSemantics.getToOne(getFilterValue(), "project"), ((IssueImpl)(DnqUtils.<IssueImpl>getPersistentClassInstance(QueryOperations.getFirst(ctx.getSelectedIssues()), "Issue"))).getProject(QueryOperations.getFirst(ctx.getSelectedIssues())));
    }
    return false;
  }
  /**
   * The executor reads this creator's subsystem when it runs, not when it is created; its category
   * is null.
   */
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, final Context ctx) {
    return new ICommandExecutor() {
      public String getDebugDescription() {
        return ProjectSubsystemFilterCreator.this.getName();
      }
      public String getPresentation() {
        final String d = getDebugDescription();
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("Set subsystem to <b>");
            // The subsystem name is passed through HtmlStringUtil.html before it is placed between
            // the bold tags.
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
          }
        }, false);
      }
      public void execute(final Entity it) {
        // Overwrites the issue's single subsystem link, replacing any earlier subsystem.
        DirectedAssociationSemantics.setToOne(it, "subsystem", ProjectSubsystemFilterCreator.this.getFilterValue());
      }
      public BaseField getCategory() {
        return null;
      }
    };
  }
  public BaseField getFilterGroup(BaseField category) {
    // A given category wins; the subsystem field is the default.
    return (category == null ? PredefinedField.SUBSYSTEM : category);
  }
  public Iterable<Entity> filter(final PredefinedField filterGroup, final Context context, final Entity me) {
    // Queries all Issue entities whose subsystem link equals this subsystem; context and user add
    // no restriction here.
    return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("subsystem", this.getFilterValue()));
  }
  @Override
  public Iterable<Entity> rangeTo(IFilterField rightBound, final PredefinedField filterGroup, final Context context, final Entity me) {
    // Only a subsystem-to-subsystem range is handled here; any other right bound, or two
    // subsystems of different projects, goes to the inherited rangeTo.
    if (rightBound instanceof ProjectSubsystemFilterCreator) {
      ProjectSubsystemFilterCreator that = (ProjectSubsystemFilterCreator)rightBound;
      // l and cur are held in wrappers because the anonymous query builder below reads them, and l
      // may be reassigned by the swap.
      Wrappers._T<Entity> l = new Wrappers._T<Entity>(this.getFilterValue());
      Entity r = that.getFilterValue();
      if (EntityOperations.equals(AssociationSemantics.getToOne(l.value, "project"), AssociationSemantics.getToOne(r, "project"))) {
        // The walk only steps to greater order values, so l must hold the lower order; the bounds
        // are swapped when compare reports them the other way.
        if (OrderedAssociationSemantics.compare(l.value, r, "_int_element_order_Project_subsystems", 0)) {
          Entity b = l.value;
          l.value = r;
          r = b;
        }
        // walk the project's subsystems in order from l to r, collecting their issues
        Wrappers._T<Entity> cur = new Wrappers._T<Entity>(l.value);
        // Starts from an empty Issue-typed iterable so that each concat has a typed left side.
        Iterable<Entity> issues = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
        do {
          issues = QueryOperations.concat(issues, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("subsystem", cur.value)));
          // Returning right after adding r's issues makes the range inclusive at both ends. For
          // orders 1, 2, 3 with bounds 3 and 1, the swap gives l = 1, and the loop adds 1, 2 and 3
          // before returning.
          if (EntityOperations.equals(cur.value, r)) {
            return issues;
          }
          // The next subsystem is the first, sorted ascending by order, among the project's
          // subsystems whose order is greater than cur's; when none is left, cur becomes null.
          cur.value = QueryOperations.getFirst(SortOperations.sort("ProjectSubsystem", "_int_element_order_Project_subsystems", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
            public TreeKeepingEntityIterable invoke() {
              return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(AssociationSemantics.getToOne(l.value, "project"), "subsystems")), "ProjectSubsystem", new QueryTree.PropertyRange("_int_element_order_Project_subsystems", PrimitiveAssociationSemantics.<Integer>nextGreater(PrimitiveAssociationSemantics.<Integer>get(cur.value, "_int_element_order_Project_subsystems", Integer.class, null), Integer.class), PrimitiveAssociationSemantics.<Integer>positiveInfinity(Integer.class)));
            }
          }.invoke(), SortOperations.<Entity>toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return PrimitiveAssociationSemantics.<Integer>get(it, "_int_element_order_Project_subsystems", Integer.class, null);
            }
          }), true));
        } while (!(EntityOperations.equals(cur.value, null)));
        return issues;
      }
    }
    return super.rangeTo(rightBound, filterGroup, context, me);
  }
  public boolean matchesIssue(final Entity it, final PredefinedField filterGroup, final Context context, final Entity me) {
    // Same test as filter, applied to one issue.
    return EntityOperations.equals(AssociationSemantics.getToOne(it, "subsystem"), getFilterValue());
  }
  @Override
  public Entity getMatchingProject() {
    return AssociationSemantics.getToOne(getFilterValue(), "project");
  }
  public static void installKeyWords(KeyWordBundle keyWordBundle) {
    // The installer keys each subsystem by its name, using the same "<no subsystem>" fallback as
    // the constructor, and builds a new creator for each match.
    SpaceSeparatedInstaller<Entity> installer = new SpaceSeparatedInstaller<Entity>(keyWordBundle, "SUBSYSTEM", false) {
      @Override
      protected String getOption(Entity entity) {
        return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, "<no subsystem>");
      }
      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new ProjectSubsystemFilterCreator(entity, matchingStart);
      }
    };
    // Installs keywords for every existing ProjectSubsystem; registering the installer as a
    // listener then lets it receive later ProjectSubsystem events.
    installer.install(new TreeKeepingEntityIterable(null, "ProjectSubsystem", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("ProjectSubsystem", installer);
  }
  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // Looks the keyword up under the "SUBSYSTEM" key with the same name fallback the installer
    // uses; may return null when nothing matches.
    return findKeyWord(keyWordBundle, ProjectSubsystemFilterCreator.class, ((String)PrimitiveAssociationSemantics.get(value, "name", String.class, "<no subsystem>")), "SUBSYSTEM", value);
  }
}
