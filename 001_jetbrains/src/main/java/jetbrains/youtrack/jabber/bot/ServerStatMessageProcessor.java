/*
 * Answers the "/stat" chat command with a snapshot of server health for application
 * administrators. internalProcess first checks that the current resident user holds the
 * application-admin permission; if not, it sends a localized refusal and stops. Otherwise it
 * builds one reply and sends it through the "jabberListener" bean. The reply holds JVM memory
 * figures, the server start time in the user's time zone, the online user count, the text index
 * size and the pending asynchronous job count. Every service is looked up by bean name from
 * ServiceLocator at call time, so nothing is held between calls.
 */
package jetbrains.youtrack.jabber.bot;

import java.util.Locale;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

public class ServerStatMessageProcessor extends HardcodedMessageProcessor implements IMessageProcessor {
  public ServerStatMessageProcessor() {
  }

  /**
   * A one-element sequence, so "/stat" is the only text offered as a trigger for this processor.
   */
  public Iterable<String> getPossibleMssages() {
    return Sequence.fromArray(new String[]{"/stat"});
  }

  protected void internalProcess(String message) {
    // The resident user is both the receiver of the permission check and its argument; a false
    // result sends the refusal and returns before any statistic is gathered.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) == false) {
      JabberMessageListener listener = (JabberMessageListener) ServiceLocator.getBean("jabberListener");
      listener.sendMessageToUser(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.You_don_t_have_permissions_to_view_server_statistics", new Object[]{}));
      return;
    }

    JabberMessageListener listener = (JabberMessageListener) ServiceLocator.getBean("jabberListener");
    // The lines are joined with "<br/>". Used memory is allocated heap minus free heap, so 512 MB
    // allocated with 200 MB free reports 312 MB. The start time is converted to the user's own
    // time zone and printed in the short date-time style of the localizer's locale.
    listener.sendMessageToUser(((((((((((((((((((("" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.Available_memory", new Object[]{}) + MaintenanceUtil.formatMemorySize(Runtime.getRuntime().maxMemory())) + "<br/>") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.<br/>Allocated_memory", new Object[]{})) + MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory())) + "<br/>") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.<br/>Used_memory", new Object[]{})) + MaintenanceUtil.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) + "<br/>") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.<br/>Started_at", new Object[]{})) + DateTimeOperations.print(DateTimeOperations.convert(MaintenanceUtil.getStartTime(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())) + "<br/>") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.<br/>Online_users", new Object[]{})) + ((SessionManager) ServiceLocator.getBean("sessionManager")).getUsersCount()) + "<br/>") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.<br/>Text_index_size", new Object[]{})) + MaintenanceUtil.formatDiskSpace(((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getStoreSize())) + "<br/>") + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ServerStatMessageProcessor.<br/>Pending_asynchronous_jobs", new Object[]{})) + ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getAsyncProcessor().pendingJobs()));
  }
}
