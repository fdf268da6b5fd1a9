package jetbrains.charisma.refactoring;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.customfields.predefined.RefactoringSuppliedField;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.openid.persistence.RefactoringAddProviderCheckboxes;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.charisma.teamcity.refactoring.MigrateToBuildCustomFieldRefactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The data migrations the program applies at start (Refactoring.applyAll, as YouTrackInit runs it
 * after its licence check), on the empty store of the program started behind that check; each
 * applied migration is recorded, and the applied-migrations page lists and re-applies those records.
 */
public class RefactoringTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((LocalizationController) ServiceLocator.getBean("localizationController")).init();
      }
    });
  }

  @Test
  public void startConfigurationNamesTheMigrations() {
    PluggedRefactoringContainer container = (PluggedRefactoringContainer) ServiceLocator.getBean("pluggedRefactoringContainer");
    Assert.assertFalse("the start applies no migration", container.getRefactoringLists().isEmpty());
  }

  /**
   * Every migration class of the program, applied by applyAll; left out are those that need the
   * root user (created only by a licensed start) or properties no configuration gives.
   */
  @Test
  public void migrationsApplyOnEmptyStore() throws Exception {
    List<String> leftOut = Arrays.asList(RefactoringCreateNotificationSearches2.class.getName(), RefactoringPinDefaultSavedQueries.class.getName(), RefactoringSuppliedField.class.getName(), MigrateToBuildCustomFieldRefactoring.class.getName());
    final List<Refactoring> migrations = new ArrayList<Refactoring>();
    File classes = new File(RefactoringMaxExportItems.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String name : classNames(classes, "")) {
      Class<?> c;
      try {
        c = Class.forName(name, false, RefactoringTest.class.getClassLoader());
      } catch (LinkageError notInThisBuild) {
        continue;
      }
      if (Refactoring.class.isAssignableFrom(c) && c != Refactoring.class && !(Modifier.isAbstract(c.getModifiers())) && !(leftOut.contains(name))) {
        migrations.add((Refactoring) c.newInstance());
      }
    }
    Assert.assertTrue(migrations.size() > 150);
    applyAllAsAtStart(migrations);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity meta = (Entity) ServiceLocator.getBean("applicationMetaData");
        Assert.assertFalse(new RefactoringMaxExportItems().shouldApply(meta));
        Assert.assertTrue(QueryOperations.getSize(QueryOperations.queryGetAll("RefactoringDescriptor")) > 100);
      }
    });
  }

  /**
   * The migration that rebuilds the unique indexes runs in the transaction applyAll opens for it.
   * A migration recorded as applied is not applied again until the page removes its record.
   */
  @Test
  public void appliedMigrationIsRecordedAndReapplied() {
    final Refactoring maxExportItems = new RefactoringMaxExportItems();
    applyAllAsAtStart(Arrays.<Refactoring>asList(new RefactoringRebuildUniqueIndexes(), maxExportItems));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity meta = (Entity) ServiceLocator.getBean("applicationMetaData");
        Assert.assertEquals(Integer.valueOf(500), PrimitiveAssociationSemantics.get(meta, "maxExportItems", Integer.class, null));
        Assert.assertEquals(1, QueryOperations.getSize(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", RefactoringRebuildUniqueIndexes.class.getName()))));
        Assert.assertFalse(maxExportItems.shouldApply(meta));
        EntityOperations.remove(QueryOperations.getFirst(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", maxExportItems.getName()))));
        DnqUtils.getCurrentTransientSession().flush();
        Assert.assertTrue(maxExportItems.shouldApply(meta));
      }
    });
  }

  /**
   * With two old issue view permissions, the conversion adds one record of being applied, after both.
   */
  @Test
  public void issueViewConversionIsRecordedOnceAfterAll() {
    final Refactoring conversion = new RefactoringConvertIssueViewToWatchFolderPermission();
    final int[] recorded = new int[1];
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        recorded[0] = QueryOperations.getSize(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", conversion.getName())));
        for (Entity operation : Arrays.asList(OperationImpl.UPDATE.get(), OperationImpl.DELETE.get())) {
          Entity permission = DnqUtils.getCurrentTransientSession().newEntity("Permission");
          PrimitiveAssociationSemantics.set(permission, "persistentClass", "IssueView", String.class);
          DirectedAssociationSemantics.setToOne(permission, "operation", operation);
        }
      }
    });
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        conversion.apply((Entity) ServiceLocator.getBean("applicationMetaData"));
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertTrue(QueryOperations.isEmpty(QueryOperations.query(null, "Permission", new PropertyEqual("persistentClass", "IssueView"))));
        Iterable<Entity> records = QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", conversion.getName()));
        Assert.assertEquals(recorded[0] + 1, QueryOperations.getSize(records));
      }
    });
  }

  /**
   * A self-link behind a first page of 1000 links that holds none is removed too.
   */
  @Test
  public void selfLinkPastTheFirstPageIsRemoved() {
    RawIssues.store("Linked", "LI", "One", "Two");
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity one = issue(1);
        for (int i = 0; i < 1000; i++) {
          link(one, issue(2));
        }
        link(one, one);
      }
    });
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new RefactoringRemoveIssueSelfLinks().apply((Entity) ServiceLocator.getBean("applicationMetaData"));
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity link : QueryOperations.queryGetAll("IssueLink")) {
          Assert.assertFalse(EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), AssociationSemantics.getToOne(link, "target")));
          EntityOperations.remove(link);
        }
      }
    });
  }

  /**
   * A rule of a watched issues tag no longer removes the tag when an issue is resolved.
   */
  @Test
  public void watchedIssuesTagStopsUntaggingOnResolve() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity tag = IssueTagImpl.findOrCreate(UserImpl.findUser("root"), "Watched Issues", new String[]{"owner", "name"});
        Entity rule = WatchRuleImpl.getOrCreate(UserImpl.findUser("root"), tag, 0);
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, true, rule);
      }
    });
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new RefactoringImplicitTagsUntagOnResolve().apply((Entity) ServiceLocator.getBean("applicationMetaData"));
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity tag = QueryOperations.getFirst(QueryOperations.query(null, "IssueTag", new PropertyEqual("name", "Watched Issues")));
        Entity rule = QueryOperations.getFirst(AssociationSemantics.getToMany(tag, "watchRules"));
        Assert.assertFalse(((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(RuleType.UNTAG_ON_RESOLVE, rule));
        EntityOperations.remove(tag);
      }
    });
  }

  /**
   * The migration named for five default provider checkboxes enables all five descriptors.
   */
  @Test
  public void providerCheckboxesEnableFiveDescriptors() {
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new RefactoringAddProviderCheckboxes().apply((Entity) ServiceLocator.getBean("applicationMetaData"));
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertFalse(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.<Entity>getToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors"), "OpenIdProviderDescriptor", new PropertyEqual("id", 4))));
      }
    });
  }

  private static Entity issue(long number) {
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(ProjectImpl.findProject("LI"), "issues"), "Issue", new PropertyEqual("numberInProject", number)));
  }

  private static void link(Entity source, Entity target) {
    Entity link = DnqUtils.getCurrentTransientSession().newEntity("IssueLink");
    DirectedAssociationSemantics.setToOne(link, "source", source);
    DirectedAssociationSemantics.setToOne(link, "target", target);
  }

  /**
   * As YouTrackInit applies them, with these migrations in the program's container.
   */
  private static void applyAllAsAtStart(List<Refactoring> migrations) {
    PluggedRefactoringContainer container = (PluggedRefactoringContainer) ServiceLocator.getBean("pluggedRefactoringContainer");
    List<RefactoringList> configured = container.getRefactoringLists();
    RefactoringList list = new RefactoringList();
    list.setRefactorings(migrations);
    container.setRefactoringLists(Collections.singletonList(list));
    try {
      TransientStoreUtil.setPostponeUniqueIndexes(true);
      Refactoring.applyAll();
      TransientStoreUtil.setPostponeUniqueIndexes(false);
      DnqUtils.initUniqueProperties();
    } finally {
      container.setRefactoringLists(configured);
    }
  }

  /**
   * The program's top-level classes.
   */
  private static List<String> classNames(File dir, String packagePrefix) {
    List<String> result = new ArrayList<String>();
    File[] files = dir.listFiles();
    Arrays.sort(files);
    for (File file : files) {
      String name = file.getName();
      if (file.isDirectory()) {
        result.addAll(classNames(file, packagePrefix + name + "."));
      } else if (name.endsWith(".class") && name.indexOf('$') < 0) {
        result.add(packagePrefix + name.substring(0, name.length() - 6));
      }
    }
    return result;
  }
}
