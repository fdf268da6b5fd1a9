/*
 * Upgrade step that rewrites stored Joda time zone IDs as java.util.TimeZone IDs. It converts the
 * application default zone first, then every user profile's zone in batches driven by doUnit. The
 * rule engine ignores the current thread for the whole conversion. The step records itself as
 * applied only after the conversion finishes without an exception.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

public class MigrateDateTimeZonesToJavaTimeZones extends Refactoring {

  public void apply(final Entity applicationMetaData) {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    try {
      // Reads the metadata from the applicationMetaData bean; a null or zero-length default ID is
      // left unchanged.
      if (isNotEmptyDefaultTimeZoneId(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "defaultTimeZoneId", String.class, null))) {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "defaultTimeZoneId", convertDateTimeZone(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "defaultTimeZoneId", String.class, null)), String.class);
      }
      // Converted profiles keep a non-empty ID and would match the filter again, so they are
      // tracked here and excluded from later batches.
      final List<Entity> processed = ListSequence.fromList(new ArrayList<Entity>());
      // Each call converts up to pack profiles and returns how many it converted, so it returns 0
      // once none are left.
      doUnit("Converting %d user time zones settings...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer pack) {
          Iterable<Entity> profilesToConvert = QueryOperations.take(QueryOperations.exclude(Sequence.fromIterable(QueryOperations.queryGetAll("UserProfile")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return MigrateDateTimeZonesToJavaTimeZones.isNotEmptyTimeZoneId(PrimitiveAssociationSemantics.get(it, "timezoneId", String.class, null));
            }
          }), processed), pack);
          for (Entity profile : Sequence.fromIterable(profilesToConvert)) {
            PrimitiveAssociationSemantics.set(profile, "timezoneId", convertDateTimeZone(PrimitiveAssociationSemantics.get(profile, "timezoneId", String.class, null)), String.class);
            ListSequence.fromList(processed).addElement(profile);
          }
          return QueryOperations.getSize(profilesToConvert);
        }
      });
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), (Entity) ServiceLocator.getBean("applicationMetaData"));
  }

  /**
   * Joda parses the ID, throwing IllegalArgumentException for an unknown one, and the matching
   * Java zone's ID is returned. A region ID such as Europe/Berlin stays the same, while a fixed
   * offset such as +02:00 becomes GMT+02:00.
   */
  private String convertDateTimeZone(String dateTimeZone) {
    return DateTimeZone.forID(dateTimeZone).toTimeZone().getID();
  }

  public static boolean isNotEmptyDefaultTimeZoneId(String value) {
    return value != null && value.length() > 0;
  }

  public static boolean isNotEmptyTimeZoneId(String value) {
    return value != null && value.length() > 0;
  }
}
