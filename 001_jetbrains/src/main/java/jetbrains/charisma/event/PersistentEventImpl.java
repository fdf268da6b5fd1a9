package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

public class PersistentEventImpl extends BasePersistentClassImpl {
}
