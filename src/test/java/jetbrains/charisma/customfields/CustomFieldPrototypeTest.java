/*
 * Exercises custom field prototypes, value bundles, the field wizard, type converters and user
 * fields by calling their implementation classes and Spring beans directly. Every test calls
 * begin() first and abort() in finally, so all share the one static session field and must not
 * overlap. type() resolves a prototype's field type, which tests compare by identity with the
 * beans that bean() fetches by name. Projects are raw entities with only a name and short name,
 * and fields are attached to them through getProjectCustomField.
 */
package jetbrains.charisma.customfields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.customfields.complex.common.DeletePrototypeCheckers;
import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.user.UserProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.customfields.ui.prototypeMaster.CustomFieldPrototypeMasterInfo;
import jetbrains.charisma.customfields.ui.prototypeMaster.FieldTypeInfo;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Custom field prototypes and value bundles through the program's own code, behind the start-up
 * licence check (the REST and screen entries need a signed-in user, and none can exist without a
 * licence). Each test works in a session that is aborted.
 */
public class CustomFieldPrototypeTest {
  @BeforeClass
  public static void start() throws Exception {
    // Starts the server and its beans once; ServiceLocator lookups and sessions in every test
    // depend on it.
    ProgramServer.startWithBeans();
  }

  /**
   * Holds whichever session begin() opened last; a test must abort it before calling begin()
   * again, or the earlier session is never aborted.
   */
  private static TransientStoreSession session;

  private static void begin() {
    session = DnqUtils.beginTransientSession("customfields");
  }

  private static void abort() {
    TransientStoreUtil.abort(session);
  }

  private static CustomFieldType type(Entity prototype) {
    // Goes through the AbstractCustomFieldPrototype persistent class, so it works for any
    // prototype; tests compare the result with assertSame, so it returns the bean instances
    // themselves.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
  }

  private static CustomFieldType bean(String name) {
    return (CustomFieldType) ServiceLocator.getBean(name);
  }

  private static List<String> names(Iterable<Entity> entities) {
    List<String> names = new ArrayList<String>();
    for (Entity entity : entities) {
      // Reads the "name" property, giving null for an entity that has none.
      names.add(PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
    }
    return names;
  }

  /**
   * A supplied field's prototype comes with its bundle of values; attaching it to a project gives
   * one project field with that bundle.
   */
  @Test
  public void suppliedFieldAttachesToAProjectWithItsBundle() {
    begin();
    try {
      // A supplied field's prototype already exists by name, which is why
      // findPrototype("Priority") returns the same entity.
      Entity prototype = ((BaseSuppliedField) ServiceLocator.getBean("issuePriority")).getPrototype();
      Assert.assertEquals("Priority", PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
      Assert.assertEquals(prototype, CustomFieldPrototypeImpl.findPrototype("Priority"));
      // The bundle is reached through the prototype's "defaults" entity, not from the prototype
      // directly.
      Entity bundle = AssociationSemantics.getToOne(AssociationSemantics.getToOne(prototype, "defaults"), "bundle");
      Assert.assertTrue(names(AssociationSemantics.getToMany(bundle, "children")).contains("Normal"));
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Fields", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "FLD", String.class);
      // The first call makes the project field; the repeat call below returns that same field, so
      // attaching twice makes no duplicate.
      Entity field = type(prototype).getProjectCustomField(project, prototype);
      Assert.assertEquals(prototype, AssociationSemantics.getToOne(field, "prototype"));
      Assert.assertEquals(bundle, AssociationSemantics.getToOne(field, "bundle"));
      Assert.assertEquals(field, type(prototype).getProjectCustomField(project, prototype));
      // The project appears once in the prototype's project list.
      Assert.assertEquals(Arrays.asList(project), Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjects(prototype)).toListSequence());
    } finally {
      abort();
    }
  }

  /**
   * A field in use cannot be deleted as it is: each project using it is a problem, solved by
   * removing the field from the project or by replacing it with a field of the same type.
   */
  @Test
  public void deletionChecksListTheProjectsUsingTheField() {
    begin();
    try {
      // Effort shares Points' integer type; Notes is a string field.
      Entity points = CustomFieldPrototypeImpl.constructor("Points", bean("integerFieldType"));
      CustomFieldPrototypeImpl.constructor("Effort", bean("integerFieldType"));
      CustomFieldPrototypeImpl.constructor("Notes", bean("stringFieldType"));
      DeletePrototypeCheckers checkers = (DeletePrototypeCheckers) ServiceLocator.getBean("deletePrototypeCheckers");
      // With no project using Points yet, the checkers report nothing.
      Assert.assertTrue(Sequence.fromIterable(checkers.getDeletePrototypeProblems(points)).isEmpty());
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Fields", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "FLD", String.class);
      type(points).getProjectCustomField(project, points);
      List<DeletePrototypeProblem> problems = Sequence.fromIterable(checkers.getDeletePrototypeProblems(points)).toListSequence();
      Assert.assertEquals(1, problems.size());
      Assert.assertTrue(problems.get(0).getMessage(), problems.get(0).getMessage().contains("Points"));
      Assert.assertTrue(problems.get(0).getMessage(), problems.get(0).getMessage().contains("Fields"));
      // Two solutions for the one problem, matching removal and replacement.
      Assert.assertEquals(2, problems.get(0).getSolutions().size());
    } finally {
      abort();
    }
  }

  /**
   * A bundle's values keep the order of their ordinals, as the bundle REST resource makes them;
   * a value needs a plain name.
   */
  @Test
  public void bundleValuesSortByOrdinal() {
    begin();
    try {
      Entity bundle = EnumFieldsBundleImpl.constructor("Sizes");
      // Made in reverse ordinal order: Large with 1 first, Small with 0 second.
      Entity large = EnumFieldImpl.constructor(1, "Large", bundle);
      Entity small = EnumFieldImpl.constructor(0, "Small", bundle);
      Assert.assertEquals(2, AssociationSemantics.getToManySize(bundle, "children"));
      // Given [Large, Small], sortValues returns them by ordinal: Small (0), then Large (1).
      List<Object> sorted = Sequence.fromIterable(bean("singleEnumFieldType").sortValues(Arrays.<Object>asList(large, small))).toListSequence();
      Assert.assertEquals(Arrays.<Object>asList(small, large), sorted);
      // Flushing runs the store's constraint checks, which the valid values pass; the refused
      // names below only fail at flush.
      session.flush();
    } finally {
      abort();
    }
    // a value's name is trimmed and must not be empty or hold markup
    String[][] refusals = {{" ", "Name can t be empty"}, {"a<b", "Name shouldn't contain characters"}};
    for (String[] refused : refusals) {
      // A fresh session per case, so a value refused in one flush cannot affect the next case.
      begin();
      try {
        EnumFieldImpl.constructor(0, refused[0], EnumFieldsBundleImpl.constructor("Sizes"));
        session.flush();
        // Reached only if flush accepted the name; the AssertionError is not a
        // ConstraintsValidationException, so it escapes the catch and fails the test.
        Assert.fail(refused[0]);
      } catch (ConstraintsValidationException e) {
        Assert.assertTrue(e.getMessage(), e.getMessage().contains(refused[1]));
      } finally {
        abort();
      }
    }
  }

  /**
   * Values copied from another bundle go after the target's own values; the source keeps its
   * order.
   */
  @Test
  public void copiedValuesGoAfterTheTargetsOwn() {
    begin();
    try {
      Entity source = EnumFieldsBundleImpl.constructor("Sizes");
      Entity small = EnumFieldImpl.constructor(0, "Small", source);
      EnumFieldImpl.constructor(1, "Medium", source);
      Entity target = EnumFieldsBundleImpl.constructor("Other sizes");
      // The target already holds its own value at ordinal 0, under the same name as one of the
      // source's values.
      EnumFieldImpl.constructor(0, "Medium", target);
      FieldBundleImpl bundles = (FieldBundleImpl) DnqUtils.getPersistentClassInstance(target, "FieldBundle");
      // The instance comes from the target's FieldBundle class, and both bundles are passed
      // explicitly: values go from the first to the second.
      bundles.copyValuesFrom(source, target);
      Entity copy = bundles.findElementByName("Small", target);
      // Small had ordinal 0 in the source; placed after the target's value at 0, its copy gets 1.
      Assert.assertEquals(Integer.valueOf(1), PrimitiveAssociationSemantics.get(copy, "ordinal", Integer.class, null));
      // The source's own Small is left at 0.
      Assert.assertEquals(Integer.valueOf(0), PrimitiveAssociationSemantics.get(small, "ordinal", Integer.class, null));
    } finally {
      abort();
    }
  }

  /**
   * A group field takes the name of an existing group as a value.
   */
  @Test
  public void groupFieldTakesAGroupName() {
    begin();
    try {
      Entity team = CustomFieldPrototypeImpl.constructor("Team", bean("singleGroupFieldType"));
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Fields", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "FLD", String.class);
      Entity field = type(team).getProjectCustomField(project, team);
      // The group is made after the field, as a raw entity with only a name; the value check below
      // finds it by that name.
      PrimitiveAssociationSemantics.set(session.newEntity("UserGroup"), "name", "Developers", String.class);
      ProjectCustomFieldImpl fields = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField");
      Assert.assertTrue(fields.canCreateValueFromString("Developers", field));
      // No group is named "Nobody", so no value can be made from it.
      Assert.assertFalse(fields.canCreateValueFromString("Nobody", field));
    } finally {
      abort();
    }
  }

  /**
   * The types the wizard offers, as it shows them.
   */
  private static List<String> names(CustomFieldPrototypeMasterInfo master) {
    List<String> names = new ArrayList<String>();
    // Reads the types through the wizard's strategy, the same list the second test checks by type.
    for (FieldTypeInfo type : master.getStrategy().getTypesToShow()) {
      names.add(type.getPresentation());
    }
    return names;
  }

  /**
   * The wizard offers a new field every type that is not hidden and makes a prototype of the
   * chosen one; it needs a name and a type.
   */
  @Test
  public void wizardCreatesAPrototypeOfTheChosenType() throws Exception {
    begin();
    try {
      // A null prototype makes the wizard start a new field.
      CustomFieldPrototypeMasterInfo master = new CustomFieldPrototypeMasterInfo(null);
      Assert.assertTrue(names(master).toString(), names(master).containsAll(Arrays.asList("integer", "string", "enum[1]", "period")));
      try {
        // With neither name nor type set, the missing type is reported first.
        master.apply();
        Assert.fail();
      } catch (LogicException e) {
        Assert.assertEquals("You should select type", e.getMessage());
      }
      // With a type chosen, an empty name is now the refusal.
      master.getPrototypeInfo().setPrototypeName("");
      master.getPrototypeInfo().setType("integer");
      try {
        master.apply();
        Assert.fail();
      } catch (LogicException e) {
        Assert.assertEquals("Field name can not be empty", e.getMessage());
      }
      master.getPrototypeInfo().setPrototypeName("Effort");
      // The third apply succeeds and stores the prototype under its name.
      master.apply();
      Entity prototype = CustomFieldPrototypeImpl.findPrototype("Effort");
      Assert.assertSame(bean("integerFieldType"), type(prototype));
      // A new prototype made through the wizard has default visibility on.
      Assert.assertTrue(PrimitiveAssociationSemantics.get(prototype, "defaultVisibility", Boolean.class, null));
    } finally {
      abort();
    }
  }

  /**
   * Editing a field used by one project changes the prototype itself: the project keeps its field.
   */
  @Test
  public void wizardEditsAPrototypeInPlace() throws Exception {
    begin();
    try {
      Entity points = CustomFieldPrototypeImpl.constructor("Points", bean("integerFieldType"));
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Fields", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "FLD", String.class);
      Entity field = type(points).getProjectCustomField(project, points);
      // Passing an existing prototype opens the wizard on it, with its name filled in.
      CustomFieldPrototypeMasterInfo master = new CustomFieldPrototypeMasterInfo(points);
      Assert.assertEquals("Points", master.getPrototypeInfo().getPrototypeName());
      master.getPrototypeInfo().setPrototypeName("Story points");
      master.apply();
      // The same entity now answers to the new name, the old name finds nothing, and the project
      // field still points to it.
      Assert.assertEquals(points, CustomFieldPrototypeImpl.findPrototype("Story points"));
      Assert.assertNull(CustomFieldPrototypeImpl.findPrototype("Points"));
      Assert.assertEquals(points, AssociationSemantics.getToOne(field, "prototype"));
    } finally {
      abort();
    }
  }

  /**
   * An integer field may become a period field (its only converters): the wizard offers the
   * converters, and the field keeps its name and its projects with the new type. A string field is offered no other
   * type, and a converter refuses a field of another type.
   */
  @Test
  public void integerConvertsToPeriodAndOtherTypesAreRefused() throws Exception {
    begin();
    try {
      Entity estimate = CustomFieldPrototypeImpl.constructor("Estimate", bean("integerFieldType"));
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Fields", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "FLD", String.class);
      type(estimate).getProjectCustomField(project, estimate);
      CustomFieldPrototypeMasterInfo master = new CustomFieldPrototypeMasterInfo(estimate);
      // For an integer field three types are shown: a period converter first and the integer type
      // itself last; the middle entry is not checked here.
      List<FieldTypeInfo> types = Sequence.fromIterable(master.getStrategy().getTypesToShow()).toListSequence();
      Assert.assertEquals(3, types.size());
      Assert.assertSame(bean("periodFieldType"), types.get(0).getType());
      Assert.assertSame(bean("integerFieldType"), types.get(2).getType());
      // A converter's entry is shown as "period (" followed by more text, setting it apart from
      // the plain "period" type a new field is offered.
      Assert.assertTrue(types.get(0).getPresentation(), types.get(0).getPresentation().startsWith("period ("));
      // Given a FieldTypeInfo rather than a type name; the chosen type reads back as the period
      // bean.
      master.getPrototypeInfo().setType(types.get(0));
      Assert.assertSame(bean("periodFieldType"), master.getPrototypeInfo().getType());
      // Applying a different type replaces the prototype: a new entity under the same name, with
      // the old one removed and its project moved over.
      master.apply();
      Entity converted = CustomFieldPrototypeImpl.findPrototype("Estimate");
      Assert.assertSame(bean("periodFieldType"), type(converted));
      Assert.assertTrue(EntityOperations.isRemoved(estimate));
      Assert.assertEquals(Arrays.asList(project), Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(converted, "CustomFieldPrototype")).getProjects(converted)).toListSequence());

      Entity text = CustomFieldPrototypeImpl.constructor("Notes", bean("stringFieldType"));
      // A string field is offered only its own type.
      Assert.assertEquals(Arrays.asList("string"), names(new CustomFieldPrototypeMasterInfo(text)));
      try {
        // The converter is taken from the integer field's list, so applying it to a string
        // prototype is refused with IllegalArgumentException.
        types.get(0).getConverter().convert(text);
        Assert.fail();
      } catch (IllegalArgumentException e) {
        Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Can t convert from string using"));
      }
      // The refused conversion leaves the string prototype in place under its name.
      Assert.assertEquals(text, CustomFieldPrototypeImpl.findPrototype("Notes"));
    } finally {
      abort();
    }
  }

  /**
   * The job that follows a conversion turns each stored integer into a period: hours as hours, days
   * through the configured hours a day; a negative number has no period.
   */
  @Test
  public void integerValuesBecomePeriods() {
    begin();
    try {
      CustomFieldConverter hours = (CustomFieldConverter) ServiceLocator.getBean("intHoursToPeriodConverter");
      CustomFieldConverter days = (CustomFieldConverter) ServiceLocator.getBean("intDaysToPeriodConverter");
      // 3 becomes a period of 3 hours.
      Assert.assertEquals(Arrays.<Object>asList(Period.hours(3)), Sequence.fromIterable(hours.getNewValues(Arrays.<Object>asList(3))).toListSequence());
      // Joda's Period.equals compares fields, so 2 must become a period of 2 days, not the same
      // time expressed in hours.
      Assert.assertEquals(Arrays.<Object>asList(Period.days(2)), Sequence.fromIterable(days.getNewValues(Arrays.<Object>asList(2))).toListSequence());
      // A negative number keeps its place in the result as a null period, so the list size stays
      // 1.
      Assert.assertEquals(Arrays.<Object>asList(new Period[]{null}), Sequence.fromIterable(hours.getNewValues(Arrays.<Object>asList(-1))).toListSequence());
      // A null input, unlike a negative one, yields no entry at all.
      Assert.assertTrue(Sequence.fromIterable(hours.getNewValues(Arrays.<Object>asList((Object) null))).isEmpty());
    } finally {
      abort();
    }
  }

  /**
   * A user field moved to another bundle keeps those of its default users that the bundle holds.
   */
  @Test
  public void userFieldMovedToAnotherBundleKeepsTheDefaultsItHolds() {
    begin();
    try {
      Entity jane = UserImpl.constructor("jane", true);
      // Jane goes into both bundles, Bob only into Team.
      Entity bob = UserImpl.constructor("bob", true);
      Entity team = UsersBundleImpl.constructor("Team");
      DirectedAssociationSemantics.createToMany(team, "individuals", jane);
      DirectedAssociationSemantics.createToMany(team, "individuals", bob);
      Entity core = UsersBundleImpl.constructor("Core");
      DirectedAssociationSemantics.createToMany(core, "individuals", jane);
      Entity reviewer = CustomFieldPrototypeImpl.constructor("Reviewer", bean("singleUserFieldType"));
      Entity project = session.newEntity("Project");
      PrimitiveAssociationSemantics.set(project, "name", "Reviews", String.class);
      PrimitiveAssociationSemantics.set(project, "shortName", "REV", String.class);
      Entity field = type(reviewer).getProjectCustomField(project, reviewer);
      UserProjectCustomFieldImpl impl = (UserProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "UserProjectCustomField");
      // The field is put on Team directly, so both users are valid defaults before the move.
      DirectedAssociationSemantics.setToOne(field, "bundle", team);
      impl.setDefaultValues(Arrays.asList(jane, bob), field);
      session.flush();
      // Core holds only Jane, so Bob is dropped from the defaults and Jane kept.
      impl.moveToBundle(core, field);
      Assert.assertEquals(Arrays.<Object>asList(jane), Sequence.fromIterable(impl.getDefaultValues(field)).toListSequence());
    } finally {
      abort();
    }
  }
}
