/*
 * Turns each EnumField value into a keyword whose text is the value's "value" and whose second
 * label is its parent bundle's "name". installKeyWords registers keywords for all EnumField
 * entities and adds the installer as a listener for EnumField events. matches decides whether a
 * keyword applies to a custom field within the given projects by checking read permission and
 * whether a project's EnumProjectCustomField links the value's bundle to the field's prototype.
 * canCreateExecutor and create serve the command side: create either returns a new
 * EnumFieldCommandExecutor or adds the value to an existing multivalue one.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.ParserCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.SpaceSeparatedInstaller;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumFieldFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {

  /**
   * The keyword tree name used both when installing keywords and when looking them up in
   * findKeyWord.
   */
  public static final String CUSTOM_ENUM = "CUSTOM_ENUM";

  public static Iterable<String> CUSTOM_ENUM_TREES = Sequence.<String>singleton(CUSTOM_ENUM);


  /**
   * The superclass receives the enum value entity, its "value" text, its parent bundle's "name"
   * and matchingStart unchanged.
   */
  public EnumFieldFilterCreator(Entity enumField, int matchingStart) {
    super(enumField, (String) PrimitiveAssociationSemantics.get(enumField, "value", String.class, null), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(enumField, "parent"), "name", String.class, null), matchingStart);
  }

  @NotNull
  public BaseField getFilterGroup(BaseField field) {
    return field;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, final Context context, final Entity me) {
    return null;
  }

  public boolean matches(Context.Activity activity, Iterable<Entity> projects, final BaseField category) {
    if (category instanceof ParserCustomField) {
      // With no projects in the context, the keyword is accepted without any permission or bundle
      // check.
      if (QueryOperations.isEmpty(projects)) {
        return true;
      }

      Entity customFieldPrototype = ((ParserCustomField) category).getCustomFieldPrototype();
      // Projects in which the current user holds the prototype's readPermission.
      Iterable<Entity> accessibleProjects = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(AssociationSemantics.<Entity>getToOne(customFieldPrototype, "readPermission"), CurrentUserResidence.getResident());
      Iterable<Entity> accessibleContextProjects = QueryOperations.intersect(accessibleProjects, projects);
      if (QueryOperations.isEmpty(accessibleContextProjects)) {
        return false;
      }

      // Project custom fields that use this value's bundle and this prototype; their distinct
      // projects must overlap the accessible context projects. For example, if the bundle is
      // configured only in project A and the context holds A and B, the overlap is {A} and the
      // result is true.
      Iterable<Entity> matchesBundle = new TreeKeepingEntityIterable(null, "EnumProjectCustomField", new QueryTree.LinkEqual("bundle", AssociationSemantics.<Entity>getToOne(getFilterValue(), "parent")));
      Iterable<Entity> matchesPrototype = new TreeKeepingEntityIterable(null, "EnumProjectCustomField", new QueryTree.LinkEqual("prototype", customFieldPrototype));
      Iterable<Entity> projectsUsingEnumFieldForPrototype = QueryOperations.selectDistinct(QueryOperations.<Entity>intersect(matchesBundle, matchesPrototype), "project");
      return !QueryOperations.isEmpty(QueryOperations.<Entity>intersect(projectsUsingEnumFieldForPrototype, accessibleContextProjects));
    }
    // Fields that are not custom fields never match an enum value.
    return false;
  }

  /**
   * Allowed only if every project of the selected issues uses this value's bundle for the field's
   * prototype, and the prototype's write permission operation is accessible on those issues. For
   * example, selected issues from A and B with only A configured leave B after the exclude, so the
   * result is false.
   */
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField _field, Context ctx) {
    if (!(_field instanceof ParserCustomField)) {
      return false;
    }
    ParserCustomField field = (ParserCustomField) _field;

    Entity fieldPrototype = field.getCustomFieldPrototype();
    final Entity fieldValue = getFilterValue();

    Entity fieldValueBundle = (Entity) AssociationSemantics.getToOne(fieldValue, "parent");
    Iterable<Entity> valueUsedInProjects = Sequence.fromIterable(new TreeKeepingEntityIterable(null,
        "EnumProjectCustomField",
        new QueryTree.And(
            new QueryTree.LinkEqual("bundle", fieldValueBundle),
            new QueryTree.LinkEqual("prototype", fieldPrototype)))).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity projectCustomField) {
        Entity tmp = (Entity) AssociationSemantics.getToOne(projectCustomField, "project");
        return tmp;
      }
    });
    Iterable<Entity> selectedProjects = QueryOperations.selectDistinct(ctx.getSelectedIssues(), "project");
    if (!QueryOperations.isEmpty(QueryOperations.exclude(selectedProjects, valueUsedInProjects))) {
      return false;
    }

    if (!ctx.isSelectedIssuesAccessible((Entity) (AssociationSemantics.getToOne(((Entity) AssociationSemantics.getToOne(field.getCustomFieldPrototype(), "writePermission")), "operation")))) {
      return false;
    }
    return true;
  }

  /**
   * A null field yields no executor.
   */
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField field, Context ctx) {
    if (field == null) {
      return null;
    }
    ParserCustomField cf = (ParserCustomField) field;
    EnumFieldCommandExecutor ce = (EnumFieldCommandExecutor) commandList.getCommandExecutor(field);
    // For a multivalue field that already has an executor in the command list, the value is
    // appended to that executor and null is returned, so no second executor is created.
    if (ce != null && cf.isMultivalue()) {
      ce.addValue(getFilterValue());
      return null;
    }

    return new EnumFieldCommandExecutor(cf, commandType, getFilterValue());
  }

  public static void installKeyWords(KeyWordBundle bundle) {
    // The option text is the value's "value" string, and each match creates a new
    // EnumFieldFilterCreator.
    SpaceSeparatedInstaller<Entity> installer = new SpaceSeparatedInstaller<Entity>(bundle, CUSTOM_ENUM, false) {
      protected String getOption(Entity filterValue) {
        return (String) PrimitiveAssociationSemantics.get(filterValue, "value", String.class, null);
      }

      protected BaseIssueFilterCreator<Entity> createFilter(Entity filterValue, int matchingStart) {
        return new EnumFieldFilterCreator(filterValue, matchingStart);
      }
    };
    // Installs keywords for all existing EnumField entities first, then registers the same
    // installer as a listener for EnumField events.
    installer.install(new TreeKeepingEntityIterable(null, "EnumField", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("EnumField", installer);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    return findKeyWord(keyWordBundle, EnumFieldFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "value", String.class, null), EnumFieldFilterCreator.CUSTOM_ENUM, value);
  }
}
