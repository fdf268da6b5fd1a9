/*
 * Exposes the asynchronous job processor held by the EventsMultiplexer singleton, so callers can
 * queue work on it without holding the multiplexer itself.
 */
package jetbrains.teamsys.dnq.runtime.events;

import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.JobProcessor;

/**
 * Provides the asynchronous job processor of EventsMultiplexer.
 */
public class EventsMultiplexerJobProcessor {

    public static DelegatingJobProcessor<JobProcessor> getInstance() {
        return EventsMultiplexer.getInstance().getAsyncJobProcessor();
    }
}
