package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

public class DefaultNotificationTemplateImpl extends BasePersistentClassImpl {
}
