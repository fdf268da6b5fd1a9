/*
 * Exposes a fixed, ordered sequence of the date-period entities from DatePeriodImpl, running from
 * today and yesterday through this and last week and month to older.
 */
package jetbrains.charisma.smartui.keyword;

import jetbrains.exodus.entitystore.Entity;

import java.util.ArrayList;

import jetbrains.charisma.persistent.DatePeriodImpl;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class SupportedDates {
  public static Iterable<Entity> DATES = ListSequence.fromListAndArray(new ArrayList<Entity>(), DatePeriodImpl.TODAY, DatePeriodImpl.YESTERDAY, DatePeriodImpl.THIS_WEEK, DatePeriodImpl.LAST_WEEK, DatePeriodImpl.THIS_MONTH, DatePeriodImpl.LAST_MONTH, DatePeriodImpl.OLDER);
}
