/*
 * Takes a snapshot of server health for the admin REST API: JVM processors and memory, uptime,
 * database async workers, query and blob caches, transaction and request rates, store sizes and
 * online users. Every value is computed by a field initializer when an instance is created, in
 * declaration order, so each new Telemetry reads the live state once and the getters only return
 * that fixed copy. The database figures come from the "persistentEntityStore" bean, which each
 * eval method looks up again through ServiceLocator, and MaintenanceUtil turns most of the numbers
 * into display strings.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

@XmlRootElement(name = "telemetry")
@XmlType(name = "Telemetry")
public class Telemetry {
  @XmlAttribute(name = "availableProcessors")
  private int availableProcessors = evalAvailableProcessors();
  @XmlAttribute(name = "availableMemory")
  private String availableMemory = evalAvailableMemory();
  @XmlAttribute(name = "allocatedMemory")
  private String allocatedMemory = evalAllocatedMemory();
  @XmlAttribute(name = "usedMemory")
  private String usedMemory = evalUsedMemory();
  @XmlAttribute(name = "uptime")
  private String uptime = evalUptime();
  /**
   * Boxed Long, so a null start time leaves this attribute out of the XML instead of writing a
   * number.
   */
  @XmlAttribute(name = "startedTime")
  private Long startedTime = evalStartedTime();
  @XmlAttribute(name = "databaseBackgroundThreads")
  private int databaseBackgroundThreads = evalDatabaseBackgroundThreads();
  @XmlAttribute(name = "pendingAsyncJobs")
  private int pendingAsyncJobs = evalPendingAsyncJobs();
  @XmlAttribute(name = "cachedResultsCountInDBQueriesCache")
  private int cachedResultsCountInDBQueriesCache = evalCachedResultsCountInDBQueriesCache();
  @XmlAttribute(name = "databaseQueriesCacheHitRate")
  private String databaseQueriesCacheHitRate = evalDatabaseQueriesCacheHitRate();
  @XmlAttribute(name = "blobStringsCacheHitRate")
  private String blobStringsCacheHitRate = evalBlobStringsCacheHitRate();
  @XmlAttribute(name = "totalTransactions")
  private long totalTransactions = evalTotalTransactions();
  @XmlAttribute(name = "transactionsPerSecond")
  private String transactionsPerSecond = evalTransactionsPerSecond();
  @XmlAttribute(name = "requestsPerSecond")
  private String requestsPerSecond = evalRequestsPerSecond();
  @XmlAttribute(name = "databaseSize")
  private String databaseSize = evalDatabaseSize();
  @XmlAttribute(name = "textIndexSize")
  private String textIndexSize = evalTextIndexSize();
  /**
   * Written as a nested element rather than as an attribute, because it is a structured object.
   */
  @XmlElement(name = "onlineUsers")
  private OnlineUsers onlineUsers = evalOnlineUsers();

  public int getAvailableProcessors() {
    return availableProcessors;
  }

  public String getAvailableMemory() {
    return availableMemory;
  }

  public String getAllocatedMemory() {
    return allocatedMemory;
  }

  public String getUsedMemory() {
    return usedMemory;
  }

  public String getUptime() {
    return uptime;
  }

  public Long getStartedTime() {
    return startedTime;
  }

  public int getDatabaseBackgroundThreads() {
    return databaseBackgroundThreads;
  }

  public int getPendingAsyncJobs() {
    return pendingAsyncJobs;
  }

  public int getCachedResultsCountInDBQueriesCache() {
    return cachedResultsCountInDBQueriesCache;
  }

  public String getDatabaseQueriesCacheHitRate() {
    return databaseQueriesCacheHitRate;
  }

  public String getBlobStringsCacheHitRate() {
    return blobStringsCacheHitRate;
  }

  public long getTotalTransactions() {
    return totalTransactions;
  }

  public String getTransactionsPerSecond() {
    return transactionsPerSecond;
  }

  public String getRequestsPerSecond() {
    return requestsPerSecond;
  }

  public String getDatabaseSize() {
    return databaseSize;
  }

  public String getTextIndexSize() {
    return textIndexSize;
  }

  public OnlineUsers getOnlineUsers() {
    return onlineUsers;
  }

  private int evalAvailableProcessors() {
    return Runtime.getRuntime().availableProcessors();
  }

  private String evalAvailableMemory() {
    // maxMemory is the most heap the JVM will try to use, not the memory currently free.
    return MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory());
  }

  private String evalAllocatedMemory() {
    return MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory());
  }

  private String evalUsedMemory() {
    // Used heap is allocated memory minus the free part of it; for example, 512 MB total and 200
    // MB free gives 312 MB. The two values are read separately, so the result is approximate while
    // other threads allocate.
    return MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
  }

  private String evalUptime() {
    // The Period(long) constructor treats the value as milliseconds and fills only hours and
    // smaller fields. An uptime of 26 hours therefore prints as 26 hours rather than one day and
    // two hours, in the default word format.
    return PeriodFormat.getDefault().print(new Period(MaintenanceUtil.getUptime()));
  }

  private Long evalStartedTime() {
    return MaintenanceUtil.getStartTime();
  }

  private int evalDatabaseBackgroundThreads() {
    return EntityStoreSharedAsyncProcessor.getInstance().getThreadCount();
  }

  private int evalPendingAsyncJobs() {
    // Count of the jobs waiting on the shared async processor at this moment, reported next to its
    // thread count above.
    return EntityStoreSharedAsyncProcessor.getInstance().pendingJobs();
  }

  private int evalCachedResultsCountInDBQueriesCache() {
    // Number of query results currently held in the store's entity iterable cache.
    return ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().count();
  }

  private String evalDatabaseQueriesCacheHitRate() {
    // The cache's hit rate is passed to formatFractionInPercents for display.
    return MaintenanceUtil.formatFractionInPercents(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().hitRate());
  }

  private String evalBlobStringsCacheHitRate() {
    return MaintenanceUtil.formatFractionInPercents(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getBlobVault().getStringContentCacheHitRate());
  }

  private long evalTotalTransactions() {
    return ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getTransactionCount();
  }

  private String evalTransactionsPerSecond() {
    return MaintenanceUtil.formatFraction(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getTransactionsPerSecond());
  }

  private String evalRequestsPerSecond() {
    // The request rate comes from the web servlet and not from the database store.
    return MaintenanceUtil.formatFraction(MainServlet.getRequestsPerSecond());
  }

  private String evalDatabaseSize() {
    return MaintenanceUtil.formatDiskSpace(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getStoreSize());
  }

  private String evalTextIndexSize() {
    // The text index is a separate store, looked up as the "textIndexManager" bean, so its size is
    // reported apart from databaseSize.
    return MaintenanceUtil.formatDiskSpace(((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getStoreSize());
  }

  private OnlineUsers evalOnlineUsers() {
    // A new OnlineUsers is built with each snapshot.
    return new OnlineUsers();
  }
}
