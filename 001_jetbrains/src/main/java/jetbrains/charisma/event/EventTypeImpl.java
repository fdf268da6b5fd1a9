package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

public class EventTypeImpl extends BasePersistentClassImpl {
}
