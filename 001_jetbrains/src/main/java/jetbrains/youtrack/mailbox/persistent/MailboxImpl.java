/*
 * Stores one mail server account as a persistent entity, checks its timeout settings before flush,
 * and runs the mail fetch for it. A fetch or folder listing first takes the per-mailbox lock from
 * the mailboxLifecycle bean, then opens a JavaMail store through connect. Inside the store, each
 * mail rule of a non-archived project is handed one shared EmailFetcher. Progress goes through
 * updateStatus, which logs it and saves the localized text in its own transaction. Connection
 * checks run on the Quartz executor and report the outcome to a callback. Both timeouts are capped
 * by getMaxTimeout, which depends on whether the instance is hosted.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.mailbox.notifications.NotificationsService;
import jetbrains.youtrack.ssl.core.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class MailboxImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Mailbox";
  /**
   * Timeouts are in seconds; getStore turns them into milliseconds, so 300 becomes "300000".
   */
  public static final int MAX_TIMEOUT = 300; // 5 mins
  public static final int MAX_TIMEOUT_FOR_HOSTED_YOUTRACK = 60; // 1 min
  /**
   * Integer.MAX_VALUE sets no practical limit, so on a non-hosted instance a fetch is bounded only
   * by the mailbox itself.
   */
  public static final int MAX_FETCHED_COUNT = Integer.MAX_VALUE;
  /**
   * Read once when the class loads, from a system property with a default of 100;
   * getMaxFetchedCount returns it only when the instance is hosted.
   */
  public static final int MAX_FETCHED_COUNT_FOR_HOSTED_YOUTRACK = Integer.getInteger("jetbrains.youtrack.maxFetchedCountForHosted", 100);
  /**
   * Defaults to 600 seconds; nextFetchIsAllowed compares against it with a 10-second tolerance.
   */
  public static final int MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK = Integer.getInteger("jetbrains.youtrack.minIntervalBetweenFetchesForHosted", 5 * 60 * 2); // in seconds
  public static final boolean DISABLE_MAILBOX_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableMailboxIntegration");
  protected static Log log = LogFactory.getLog(MailboxImpl.class);

  /**
   * Registers this object as the handler for the "Mailbox" type, so
   * DnqUtils.getPersistentClassInstance and the static constructor resolve to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Defaults to the POP protocol and copies the port from that protocol's defaultPort, so the port
   * follows the protocol at creation. Both timeouts start at 30 seconds, which is within the 1..60
   * hosted range checked before flush.
   */
  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "protocol", MailProtocolImpl.POP.get());
    PrimitiveAssociationSemantics.set(entity, "port", (Comparable) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "defaultPort", Integer.class, null), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "connectionTimeout", Integer.valueOf(30), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "socketTimeout", Integer.valueOf(30), Integer.class);
    return entity;
  }

  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    // Only the sslKey link gets a custom message: one per linked mailbox, naming its host. Any
    // other link name gets a plain violation.
    if ("sslKey".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.SSL_key_for_Mailbox_configuration_for_host", PrimitiveAssociationSemantics.get(entity, "host", String.class, null));
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    // Read on every flush, so a hosted instance rejects values above 60 that a non-hosted one
    // would accept up to 300.
    int maxTimeout = getMaxTimeout();

    // A value must lie in 1..maxTimeout. For example, 0 or 301 fails on a non-hosted instance, and
    // a null value fails on the intValue unboxing before any message is built.
    if (!(((Integer) PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null)).intValue() > 0 && ((Integer) PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null)).intValue() <= maxTimeout)) {
      // A removed entity cannot be attached to the error, so only the message is reported;
      // otherwise the entity is passed so the error can point at it.
      throw ((EntityOperations.isRemoved(entity)) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Connection_Timeout_should_be_integer_from_1_to", maxTimeout))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Connection_Timeout_should_be_integer_from_1_to", maxTimeout), (TransientEntity) entity)));
    }

    if (!(((Integer) PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null)).intValue() > 0 && ((Integer) PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null)).intValue() <= maxTimeout)) {
      throw ((EntityOperations.isRemoved(entity)) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Socket_Timeout_should_be_integer_from_1_to", maxTimeout))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Socket_Timeout_should_be_integer_from_1_to", maxTimeout), (TransientEntity) entity)));
    }
  }

  /**
   * Reads the connection fields from the entity and delegates to the static overload. The check
   * therefore runs asynchronously, and the result arrives only through the callback.
   */
  public void checkConnection(_FunctionTypes._void_P1_E0<? super MessagingException> callback, Entity entity) {
    String host = (String) PrimitiveAssociationSemantics.get(entity, "host", String.class, null);
    // A stored port of zero or below falls back to the protocol's defaultPort; connect applies the
    // same rule.
    int port = ((Integer) PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null)).intValue() > 0 ? (Integer) PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null) : (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "defaultPort", Integer.class, null);
    final String protocolName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "name", String.class, null);
    final String login = (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, null);
    final String password = (String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null);
    final int connectionTimeout = (Integer) PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null);
    final int socketTimeout = (Integer) PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null);
    final Entity sslKey = AssociationSemantics.getToOne(entity, "sslKey");

    checkConnection(host, port, login, password, protocolName, connectionTimeout, socketTimeout, sslKey, callback);
  }

  /**
   * Queues a full fetch on the Quartz executor and returns at once; the fetch itself still skips
   * if another job holds the mailbox lock.
   */
  public void processAsync(final Entity entity) {
    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        MailboxImpl.this.process(entity);
      }
    });
  }

  /**
   * Does nothing if another fetch or folder listing for this mailbox holds the lock, or if the
   * mailbox has no rules. Only MessagingException is caught and turned into a "failed" status;
   * lastFetch is set after both success and that failure.
   */
  public void process(int maxFetchCount, final Entity entity) {
    final int maxFetchedCount = maxFetchCount;
    doInsideFetchLock(entity, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            if (QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "rules"))) {
              return;
            }

            // Sets the status and records lastFetchStart, then flushes, so these values are
            // written before the potentially long network work starts.
            updateStatus(new LocalizationObject("Mailbox.Start_mail_fetching"), null, entity);
            PrimitiveAssociationSemantics.set(entity, "lastFetchStart", System.currentTimeMillis());
            DnqUtils.getCurrentTransientSession().flush();

            try {
              // Asked again before each rule and at the end, so a cancel request stops between
              // rules and sets the "canceled" status instead of "finished".
              final _FunctionTypes._return_P0_E0<? extends Boolean> isCanceling = new _FunctionTypes._return_P0_E0<Boolean>() {
                public Boolean invoke() {
                  return ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(entity);
                }
              };
              connect(new _FunctionTypes._void_P1_E0<Store>() {
                public void invoke(Store store) {
                  // One fetcher is shared by all rules, so the maxFetchedCount limit and the
                  // cancel check apply to the whole run, not to each rule.
                  EmailFetcher folderFetcher = new EmailFetcher(store, maxFetchedCount, new _FunctionTypes._void_P2_E0<LocalizationObject, Exception>() {
                    public void invoke(LocalizationObject message, Exception e) {
                      updateStatus(message, e, entity);
                    }
                  }, isCanceling);
                  // rules are copied into a list before processing
                  for (Entity mapping : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "rules"), "MailRule",
                      new UnaryNot(
                          new LinksEqualDecorator("project",
                              new PropertyEqual("archived", Boolean.TRUE),
                              "Project")))).toListSequence()) {
                    if (isCanceling.invoke()) {
                      break;
                    }
                    MailRuleImpl mailRule = (MailRuleImpl) DnqUtils.getPersistentClassInstance(mapping, "MailRule");
                    mailRule.process(folderFetcher, mapping);
                  }
                }
              }, entity);
              // Reached only if connect did not throw, so a cancel and a normal finish are told
              // apart here by asking isCanceling once more.
              updateStatus(isCanceling.invoke() ? new LocalizationObject("Mailbox.Mail_fetching_canceled") : new LocalizationObject("Mailbox.Finished_mail_fetching"), null, entity);
            } catch (MessagingException ex) {
              updateStatus(new LocalizationObject("Mailbox.Failed_to_fetch"), ex, entity);
            }
            PrimitiveAssociationSemantics.set(entity, "lastFetch", System.currentTimeMillis());
          }
        });
      }
    });
  }

  /**
   * Uses the hosted or non-hosted fetch limit chosen by getMaxFetchedCount.
   */
  public void process(Entity entity) {
    process(getMaxFetchedCount(), entity);
  }

  /**
   * Logs at warn with the exception, or at info without one, using the default-language text. The
   * entity status gets the localized text through _Txn.runNew, so the status write is kept apart
   * from the surrounding fetch transaction.
   */
  public void updateStatus(final LocalizationObject status, Exception e, final Entity entity) {
    if (e != null) {
      if (log.isWarnEnabled()) {
        log.warn(status.getDefaultMessage(), e);
      }
    } else {
      if (log.isInfoEnabled()) {
        log.info(status.getDefaultMessage());
      }
    }

    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(entity, "status", status.getLocalizedMessage(), String.class);
      }
    });
  }

  public String getUrl(Entity entity) {
    return (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "name", String.class, null)) + "://" + (((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, null)) + "@" + ((String) PrimitiveAssociationSemantics.get(entity, "host", String.class, null)) + ":" + PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null)));
  }

  /**
   * Returns an empty list if the lock is held by another job or the connection fails. Connection
   * and listing errors are logged, not thrown.
   */
  public Iterable<String> getFolders(final int limit, final Entity entity) {
    final List<String> folders = ListSequence.fromList(new ArrayList<String>());
    doInsideFetchLock(entity, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            try {
              ((MailboxImpl) DnqUtils.getPersistentClassInstance(entity, "Mailbox")).connect(new _FunctionTypes._void_P1_E0<Store>() {
                public void invoke(Store store) {
                  try {
                    Folder rootFolder = store.getDefaultFolder();

                    List<Folder> stack = ListSequence.fromList(new ArrayList<Folder>());
                    ListSequence.fromList(stack).addElement(rootFolder);
                    // Depth-first walk using a list as a stack. limit counts visited folders,
                    // including the root, so a limit of 3 visits the root and two more and yields
                    // at most three names.
                    for (int count = 0; ListSequence.fromList(stack).isNotEmpty() && count < limit && !((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isCanceling(entity); count++) {
                      Folder current = ListSequence.fromList(stack).removeLastElement();
                      String folderName = current.getFullName();
                      // Folders with a null or empty full name are visited but not listed; the
                      // root usually has an empty name.
                      if (folderName != null && folderName.length() > 0) {
                        ListSequence.fromList(folders).addElement(folderName);
                      }
                      // Only folders that can hold subfolders are expanded; listing a message-only
                      // folder is skipped.
                      if ((current.getType() & Folder.HOLDS_FOLDERS) != 0) {
                        for (Folder subFolder : current.list()) {
                          ListSequence.fromList(stack).addElement(subFolder);
                        }
                      }
                    }
                  } catch (MessagingException e) {
                    if (log.isWarnEnabled()) {
                      log.warn("Can't get list of folders", e);
                    }
                  }
                }
              }, entity);
            } catch (MessagingException e) {
              if (log.isWarnEnabled()) {
                log.warn("Can't connect to get list of folders", e);
              }
            }
          }
        });
      }
    });
    return folders;
  }

  /**
   * Opens a store with the entity's timeouts and SSL key, connects, and passes it to process if
   * one is given; with null this just tests the login. The store is always closed afterwards, and
   * a failure to close is only logged, so it never hides an exception from process.
   */
  private void connect(@Nullable _FunctionTypes._void_P1_E0<? super Store> process, Entity entity) throws MessagingException {
    Store store = null;
    try {
      store = getStore((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "name", String.class, null),
          ((Integer) PrimitiveAssociationSemantics.get(entity, "connectionTimeout", Integer.class, null)).intValue(),
          ((Integer) PrimitiveAssociationSemantics.get(entity, "socketTimeout", Integer.class, null)).intValue(),
          AssociationSemantics.getToOne(entity, "sslKey"));
      store.connect((String) PrimitiveAssociationSemantics.get(entity, "host", String.class, null),
          ((Integer) PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null)).intValue() > 0 ? (Integer) PrimitiveAssociationSemantics.get(entity, "port", Integer.class, null) : (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "protocol"), "defaultPort", Integer.class, null),
          (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, null),
          (String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null));

      if (process != null) {
        process.invoke(store);
      }
    } finally {
      if (store != null) {
        try {
          store.close();
        } catch (MessagingException ex) {
          if (log.isErrorEnabled()) {
            log.error("Can't close store", ex);
          }
        }
      }
    }
  }

  public boolean nextFetchIsAllowed(Entity entity) {
    long diff = MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK;
    long delta = 10;
    // With no recorded start, diff keeps the minimum interval and the fetch is allowed. Otherwise
    // diff is the whole number of seconds since lastFetchStart.
    if (DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(entity, "lastFetchStart", null))) {
      diff = (System.currentTimeMillis() - (Long) PrimitiveAssociationSemantics.get(entity, "lastFetchStart", null)) / 1000;
    }

    // The 10-second delta lets a schedule that fires slightly early still pass. With the
    // 600-second default, any diff of 590 or more is allowed.
    boolean allowed = diff >= MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK - delta;
    if (!allowed && log.isDebugEnabled()) {
      log.debug("The interval between two fetches is less than minimal accepted value: " + diff);
    }

    return allowed;
  }

  /**
   * Notifies each rule's maintainer once per rule, so a maintainer of two rules is notified twice;
   * a failure from the notification service stops the loop and propagates.
   */
  public void notifyMaintainersAboutInacceptedCronExpression(Entity entity) throws MessagingException {
    for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "rules"))) {
      NotificationsService.getInstance().notifyCronExpressionIsInvalid(AssociationSemantics.getToOne(rule, "maintainer"));
    }
  }

  /**
   * Resolves the instance registered by run and builds a new entity with the defaults set in
   * _constructor.
   */
  public static Entity constructor() {
    return ((MailboxImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static int getMaxTimeout() {
    return ConfigurationUtil.isYoutrackHosted() ? MAX_TIMEOUT_FOR_HOSTED_YOUTRACK : MAX_TIMEOUT;
  }

  public static int getMaxFetchedCount() {
    return ConfigurationUtil.isYoutrackHosted() ? MAX_FETCHED_COUNT_FOR_HOSTED_YOUTRACK : MAX_FETCHED_COUNT;
  }

  /**
   * Builds a fresh JavaMail session per call, starting from the system properties, and returns an
   * unconnected store for protocolName.
   */
  private static Store getStore(String protocolName, int connectionTimeoutSec, int socketTimeoutSec, Entity e) throws NoSuchProviderException {
    Properties properties = new Properties(System.getProperties());
    int maxTimeoutSec = getMaxTimeout();

    // Out-of-range timeouts are clamped rather than rejected. For example, 0 on a hosted instance
    // becomes 60 and is written as "60000" ms; socketTimeoutSec is handled the same way below.
    if (connectionTimeoutSec <= 0 || connectionTimeoutSec > maxTimeoutSec) {
      connectionTimeoutSec = maxTimeoutSec;
    }
    properties.setProperty("mail." + protocolName + ".connectiontimeout", String.valueOf(connectionTimeoutSec * 1000));

    if (socketTimeoutSec <= 0 || socketTimeoutSec > maxTimeoutSec) {
      socketTimeoutSec = maxTimeoutSec;
    }
    properties.setProperty("mail." + protocolName + ".timeout", String.valueOf(socketTimeoutSec * 1000));

    // STARTTLS is enabled, and the socket factory comes from an SSL context built for the linked
    // key entity, which may be null.
    properties.put("mail." + protocolName + ".starttls.enable", true);
    properties.put("mail." + protocolName + ".ssl.socketFactory", SSLContextFactory.createSSLContext(e).getSocketFactory());

    Session session = Session.getInstance(properties, null);
    return session.getStore(protocolName);
  }

  /**
   * Runs the job only when startIfNotRunning reports that this mailbox was not already busy;
   * otherwise it returns silently. When the job runs, finish is called even if the job throws.
   */
  private static void doInsideFetchLock(Entity server, _FunctionTypes._void_P0_E0 job) {
    boolean started = ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).startIfNotRunning(server);
    if (!started) {
      return;
    }
    try {
      job.invoke();
    } finally {
      ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).finish(server);
    }
  }

  /**
   * Runs on the Quartz executor and never throws to the caller. The callback gets null on success,
   * or the MessagingException from creating the store, connecting or closing it.
   */
  public static void checkConnection(final String host, final int port, final String login, final String password, final String protocolName, final int connectionTimeout, final int socketTimeout, final Entity sslKey, final _FunctionTypes._void_P1_E0<? super MessagingException> callback) {
    ((QuartzThreadExecutor) ServiceLocator.getBean("quartzThreadExecutor")).execute(new Runnable() {
      public void run() {
        // the SSL context reads the key and trust storages, so the check runs in a transaction, as a fetch does
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
        try {
          Store store = null;
          try {
            store = getStore(protocolName, connectionTimeout, socketTimeout, sslKey);
            store.connect(host, port, login, password);
          } finally {
            // The store is closed before the callback runs, so a close failure is reported as the
            // result, even after a successful connect.
            if (store != null) store.close();
          }
          callback.invoke(null);
        } catch (MessagingException e) {
          callback.invoke(e);
        }
          }
        });
      }
    });
  }
}
