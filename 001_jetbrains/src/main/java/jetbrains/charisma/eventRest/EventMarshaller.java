/*
 * Turns a domain event into the Change element that describes it.
 */
package jetbrains.charisma.eventRest;

public interface EventMarshaller {
  Change marshall(jetbrains.charisma.event.Event event);
}
