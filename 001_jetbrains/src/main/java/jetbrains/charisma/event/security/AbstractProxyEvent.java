package jetbrains.charisma.event.security;

public abstract class AbstractProxyEvent {
}
