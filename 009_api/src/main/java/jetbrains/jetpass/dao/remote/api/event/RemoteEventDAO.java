/*
 * Event DAO that reads from the remote side and never deletes, because delete always throws. It
 * keeps the highest event id seen so far in lastFetchedEventId. init seeds that value from the
 * first event in the id ordering, and onNewItem raises it for each fetched event. syncDelta asks
 * the server for events after that id and stores each one. It then merges events that share a
 * target id into MergedEvent chains and passes one value per target to fireEvents in a single
 * call. init should run before the first syncDelta; otherwise the query starts after -1.
 */
package jetbrains.jetpass.dao.remote.api.event;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.EventClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.event.EventDAO;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.EventJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteEventDAO extends RemoteDAO<Event, EventJSON, Partial.Event> implements EventDAO {

    protected static Log log = LogFactory.getLog(RemoteEventDAO.class);

    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * -1 means no event has been seen yet. Ids are parsed as numbers with Long.parseLong.
     */
    private final AtomicLong lastFetchedEventId = new AtomicLong(-1);

    private EventClient myClient;

    private int myPollingInterval;

    public RemoteEventDAO() {
        // The default partial fetches only the id, target type, target id and type of each event.
        super((FieldPartial) Partial.event(Partial.Event.ID, Partial.Event.TARGET_TYPE, Partial.Event.TARGET_ID, Partial.Event.TYPE));
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    protected Page<EventJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Event> partial) {
        return (Page) getClient().getEventPage(filter, partial);
    }

    @Override
    protected EventJSON fetchItem(String id, FieldPartial<Partial.Event> partial) {
        return getClient().getEvent(id, partial);
    }

    @Override
    protected FieldPartial<Partial.Event> createPartial(String fieldName) {
        return (FieldPartial)Partial.event(new Partial.Event(fieldName));
    }

    public void delete(String id) throws DataAccessException {
        throw new UnsupportedOperationException("Event deletion is prohibited!");
    }

    public void syncDelta() {
        doSyncNewEvents(lastFetchedEventId.get());
    }

    public void init() {
        final Event first = (Event) getAllItems().orderBy("id", false).first();
        if (first == null || first.getId() == null) {
            if (log.isDebugEnabled()) log.debug("No events yet");
        }
        else {
            if (log.isDebugEnabled()) log.debug("First seen event id was: " + first.getId());
            // A non-numeric id makes parseLong throw NumberFormatException.
            lastFetchedEventId.set(Long.parseLong(first.getId()));
        }
    }

    @Override
    protected void onNewItem(EventJSON dto) {
        long newId = Long.parseLong(dto.getId());
        long oldId = lastFetchedEventId.get();
        // The marker only moves forward. With old 41 and new 40 it stays at 41, and with new 45 it
        // becomes 45.
        if(newId > oldId) {
            lastFetchedEventId.set(newId);
        }
    }

    private void doSyncNewEvents(long afterEventId) {
        final FieldPartial<Partial.Event> partial = this._partial;

        // For afterEventId 57 the query is "afterId: {57}".
        String query = String.format("afterId: {%s}", String.valueOf(afterEventId));
        if (log.isInfoEnabled()) log.info("Getting new events for query: " + query);
        final BaseFilter filter = filter().query(query);
        Iterator<EventJSON> iter = createIterator(filter, partial);

        // events are merged per target id, keeping arrival order
        Map<String, Event> newEvents = new LinkedHashMap<String, Event>(1);
        while (iter.hasNext()) {
            EventJSON dto = iter.next();
            // The marker is raised before the event is stored, so every iterated event counts
            // toward the next delta.
            onNewItem(dto);
            Event event = (Event) putRemoteItem(this.store, dto, partial).getItem();
            final String id = event.getTargetId();
            Event existent = newEvents.get(id);
            if (log.isDebugEnabled()) log.debug("New Event: " + printEvent(event));
            // Events that arrive in the order A, B, C for one target become
            // MergedEvent(MergedEvent(A,B),C). Putting the value back under an existing key keeps
            // that key's first position in the LinkedHashMap.
            if(existent != null) {
                event = new MergedEvent(existent, event);
            }
            newEvents.put(id, event);
        }
        // The count is the number of distinct targets, not the number of raw events fetched.
        if (log.isInfoEnabled()) log.info("New Events recieved: " + newEvents.size());
        if (log.isInfoEnabled()) log.info("New merged Events: \n\t" + dumpEvents(newEvents.values()));

        // This is called even when no new events arrived, and then it gets an empty collection.
        getRemoteAPI().fireEvents(newEvents.values());
    }

    public EventClient getClient() {
        return myClient;
    }

    public void setClient(EventClient value) {
        myClient = value;
    }

    public int getPollingInterval() {
        return myPollingInterval;
    }

    public void setPollingInterval(int value) {
        myPollingInterval = value;
    }

    /**
     * Joins the descriptions with a newline and a tab between them, and puts no separator before
     * the first one.
     */
    private static String dumpEvents(Iterable<Event> events) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Event evt : events) {
            if(!first) {
                builder.append("\n\t");
            }
            first = false;
            builder.append(printEvent(evt));
        }
        return builder.toString();
    }

    private static String printEvent(Event event) {
        // Gives type:targetType:targetId. For a MergedEvent the type is the value from its merge
        // table.
        return event.getType() + ":" + event.getTargetType() + ":" + event.getTargetId();
    }
}
