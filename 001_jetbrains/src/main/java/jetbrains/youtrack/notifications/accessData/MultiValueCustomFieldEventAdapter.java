package jetbrains.youtrack.notifications.accessData;

public class MultiValueCustomFieldEventAdapter {
}
