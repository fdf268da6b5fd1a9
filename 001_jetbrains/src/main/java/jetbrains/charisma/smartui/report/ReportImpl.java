/*
 * Implements the persistent "Report" class as a state machine held in the "__state__" link, with
 * NEW, CALCULATING, READY and ERROR states. calculate, reset, exception and done move it between
 * states, and enter/exit hooks keep "lastCalculated", "error" and "errorMessage" in step.
 * Calculated results are Java-serialized, gzipped and kept in the "data" blob; saveData stores
 * them and then completes or fails the calculation, while toDataJaxb reads them back and restarts
 * stale calculations. Most instance methods call back through the instance registered by run()
 * rather than through this. The file also holds read and update checks and the query for reports a
 * user may see.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jetbrains.charisma.customfields.complex.user.MyFieldValue;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ErrorAnalyzer;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.QueryImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

@SuppressWarnings({"RawUseOfParameterizedType", "UnusedDeclaration"})
public class ReportImpl<T> extends BasePersistentClassImpl {

    // 10 * 60 * 1000 = 600000 ms; shouldInvalidate applies it to reports the settings do not mark
    // as slow.
    private static final long FAST_REPORTS_INVALIDATION_INTERVAL = 10 * 60 * 1000; // 10 minutes

    private static String __ENTITY_TYPE__ = "Report";

    protected static Log log = LogFactory.getLog(ReportImpl.class);

    // Lets the getPersistentClassInstance(..., "Report") lookups used throughout this class find
    // this instance.
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(String _entityType_) {
        Entity result = super._constructor(_entityType_);
        // Every newly constructed report starts in NEW, and only calculate moves it out of NEW.
        DirectedAssociationSemantics.setToOne(result, "__state__", ReportStateImpl.NEW.get());
        return result;
    }

    @Override
    public void executeBeforeFlushTrigger(Entity entity) {
        super.executeBeforeFlushTrigger(entity);

        // The name is trimmed and checked for forbidden path characters only when the report is
        // new or its name changed, so older names are not rechecked on unrelated edits.
        if (EntityOperations.isNew(entity) || EntityOperations.hasChanges((TransientEntity) entity, "name")) {
            PrimitiveAssociationSemantics.set(entity, "name", trimOrNull(PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), String.class);
            Constraints.assertNoForbiddenPathChars(entity, "name", ((Localizer) ( ServiceLocator.getBean("localizer"))).localizedMsg("Report.Name"));
        }

        // New reports are skipped and stay in NEW; an existing report whose query or projects
        // changed is reset, which puts it into CALCULATING and clears lastCalculated.
        if ((!EntityOperations.isNew(entity)) && ((ReportImpl) DnqUtils.getPersistentClassInstance(entity, "Report")).requiresRecalculation(entity)) {
            ((ReportImpl) DnqUtils.getPersistentClassInstance(entity, "Report")).reset(entity);
        }

    }


    // NEW is left untouched. Any other state goes to CALCULATING, and ERROR first clears the error
    // link and message through ERROR_exit.
    public void reset(Entity report) {
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.NEW.get()))) {
            if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.CALCULATING.get())) {
                // Even when already calculating, the enter hook runs again and clears
                // lastCalculated.
                DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.CALCULATING.get());
                CALCULATING_enter(report);
            } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.ERROR.get())) {
                ERROR_exit(report);
                DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.CALCULATING.get());
                CALCULATING_enter(report);
            } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.READY.get())) {
                DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.CALCULATING.get());
                CALCULATING_enter(report);
            }
        }
    }


    // Only NEW reacts; a report in any other state needs reset to be recalculated.
    public void calculate(Entity report) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.NEW.get())) {
            DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.CALCULATING.get());
            CALCULATING_enter(report);
        } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.CALCULATING.get())) {
        } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.ERROR.get())) {
        } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.READY.get())) {
        }
    }


    // CALCULATING goes to ERROR, READY goes back to CALCULATING, and NEW or ERROR stay as they
    // are.
    public void exception(Entity report) {
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.NEW.get()))) {
            if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.CALCULATING.get())) {
                DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.ERROR.get());
                // The state is switched before ERROR_enter checks the error link, so a missing
                // error throws after the link has changed.
                ERROR_enter(report);
            } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.ERROR.get())) {
            } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.READY.get())) {
                DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.CALCULATING.get());
                CALCULATING_enter(report);
            }
        }
    }


    // Only CALCULATING moves, to READY, which stamps lastCalculated with the current time.
    public void done(Entity report) {
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.NEW.get()))) {
            if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.CALCULATING.get())) {
                DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.READY.get());
                READY_enter(report);
            } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.ERROR.get())) {
            } else if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), ReportStateImpl.READY.get())) {
            }
        }
    }

    // Not a pure query: when the report is in CALCULATING it also hands it to
    // ReportCalculator.calculate with false before returning true.
    public boolean isCalculating(Entity report ) {
        if ( ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).isInState(ReportStateImpl.CALCULATING.get(),
                report )) {
            ReportCalculator.calculate( report, false );
            return true;
        }
        return false;
    }

    public void saveData(Object data, Entity report ) {
        ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).serialize(data, report);

        // Trace: if serialize fails while CALCULATING, it sets the INTERNAL error and calls
        // exception, moving to ERROR; the error link is then non-null, so exception runs again
        // here and does nothing in ERROR.
        if ( EntityOperations.equals( AssociationSemantics.getToOne(report, "error" ), null ) ) {
            ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).done(report);
        } else {
            ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).exception(report);
        }
    }

    public void invalidateData(Entity report ) {
          // With lastCalculated null, shouldInvalidate returns false until the next READY entry
          // stamps it again.
          PrimitiveAssociationSemantics.set(report, "lastCalculated", null);
    }

    public Object getSavedData(Entity report ) {
        // Returns null in every state but READY, even if an older blob is still stored.
        if ( ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).isInState(ReportStateImpl.READY.get(),
                report )) {
            return ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).deserialize(report);
        }
        return null;
    }

    public T getData( ReportCalculator calculator , Entity report ) throws ReportCalculationException {
        if ( EntityOperations.equals( report, null ) ) {
            // A null report gives a NullPointerException; any other report reaches the
            // UnsupportedOperationException unless a subclass overrides this.
            throw new NullPointerException( "Entity is null. May be it was removed? Ask support!" );
        }

        throw new UnsupportedOperationException( "Abstract method called." );
    }

    public ReportParameters getParameters(Entity report ) {
        if ( EntityOperations.equals( report, null ) ) {
            throw new NullPointerException( "Entity is null. May be it was removed? Ask support!" );
        }

        throw new UnsupportedOperationException( "Abstract method called." );
    }

    public ReportDataBean toDataJaxb(Entity report ) {
        // In ERROR this returns the error bean. In other states it returns null and may start or
        // restart a calculation as a side effect.
        ReportDataBean bean = ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).noDataWhenNotReady(report);
        if ( bean != null ) return bean ;

        // The data blob is not cleared on entering CALCULATING, so while a recalculation runs the
        // previous result is still deserialized and shown.
        Object data = PrimitiveAssociationSemantics.getBlob( report, "data" ) == null ? null : deserialize( report );
        if ( data == null ) {
            // Reached when there is no blob or deserialize failed; outside ERROR this returns
            // null, so the caller can get null.
            return ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).noDataWhenNotReady(report);
        }

        // Unchecked cast: no type check happens here, only where the override uses the value.
        return toDataJaxb( ( T ) data , report );
    }

    // Returns a bean only for ERROR; otherwise returns null after possibly starting a calculation
    // through isCalculating or resetting outdated data.
    private ReportDataBean noDataWhenNotReady(Entity report ) {
        if ( ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).isInState(ReportStateImpl.ERROR.get(), report )) {
            return new ReportDataError( report );
        } else if (!( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).isCalculating(report)) {
            // not calculating and not in error: restart calculation if the data is outdated
            if( ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).shouldInvalidate(System.currentTimeMillis(), report)){
                ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).reset(report);
            }
        }
        return null;
    }

    // originalValue is the current time in ms. Example: lastCalculated 700000 ms ago gives an
    // interval of 700000 > 600000, so a fast report is invalidated.
    protected boolean shouldInvalidate(Long originalValue, Entity report ) {
        // A null lastCalculated means no finished calculation, so nothing is invalidated.
        if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(report, "lastCalculated",
                null),
                CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
            // no calculation time recorded
            return false;
        }
        long interval = originalValue - (Long) PrimitiveAssociationSemantics.get(report,
                "lastCalculated",
                null);
        if ((!(((ReportsSettings) ( ServiceLocator.getBean("youtrackReportSettingsList"))).getByReport(report).isSlow(report))) && (interval > FAST_REPORTS_INVALIDATION_INTERVAL)) {
            return true;
        }
        // 0 and -1 both disable the per-report interval. This check also runs for fast reports
        // within ten minutes: an interval of 300000 with invalidationInterval 60000 still returns
        // true.
        return (PrimitiveAssociationSemantics.get(report, "invalidationInterval", Long.class, null) != 0) && (PrimitiveAssociationSemantics.get(report, "invalidationInterval", Long.class, null) != -1) && (interval > PrimitiveAssociationSemantics.get(report, "invalidationInterval", Long.class, null));
    }


    public ReportDataBean toDataJaxb( T data , Entity report ) {
        if ( EntityOperations.equals( report, null ) ) {
            throw new NullPointerException( "Entity is null. May be it was removed? Ask support!" );
        }

        throw new UnsupportedOperationException( "Abstract method called." );
    }

    public Iterable<Entity> getIssues( ParseResult pr ,  Context context , Entity report ) {
        // A missing parse result is produced from the report's own query and projects, using the
        // given or a fresh context.
        if ( context == null ) context = new Context();
        if ( pr == null ) pr = (  ( Parser ) ServiceLocator.getBean("parser") ).parse( AssociationSemantics.getToMany (report, "projects" ),  PrimitiveAssociationSemantics.get( report, "query", String.class, null ), context );
        if ( Sequence.fromIterable( ErrorAnalyzer.getParseErrors( pr.getAST() ) ).isNotEmpty() ) {
            // Any parse error marks the report INCORRECT_QUERY and yields null instead of issues.
            DirectedAssociationSemantics.setToOne(report, "error", ReportErrorImpl.INCORRECT_QUERY.get());
            return null;
        }
        Entity user = AssociationSemantics.getToOne(report, "owner");
        // Issues are filtered by the owner's permissions, not by those of whoever views the
        // report.
        return ( ( UserImpl ) DnqUtils.getPersistentClassInstance(user, "User" ) ).applyPermissions(pr.getIssues(context, user),
                user );
    }

    protected void serialize(Object data , Entity report ) {
        // Serialization happens fully in memory before anything is written to the entity.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new GZIPOutputStream(byteOut));
            out.writeObject(data);
            out.flush();
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Report " + PrimitiveAssociationSemantics.get(report, "name", String.class, null) + "Exception while serializing a report", e);
            }
            DirectedAssociationSemantics.setToOne(report, "error", ReportErrorImpl.INTERNAL.get());
            ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).exception( report );
            // On failure the blob keeps its old content; only the error link and the state change.
            return;
        } finally {
            ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).close(out, report);
        }
        // Runs after the finally block, so the stream is closed and the GZIP trailer is written
        // before the bytes are stored.
        PrimitiveAssociationSemantics.setBlob(report, "data", new ByteArrayInputStream(byteOut.toByteArray()));
    }

    protected Object deserialize(Entity report ) {
        InputStream input = PrimitiveAssociationSemantics.getBlob(report, "data");
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new GZIPInputStream(input));
            return in.readObject();
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Report " + PrimitiveAssociationSemantics.get(report, "name", String.class, null) + ". Exception while deserializing previously calculated data. Will recalculate", e);
            }
            PrimitiveAssociationSemantics.setBlob(report, "data", (InputStream) null);
            ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).calculate(report);
            return null;
        } finally {
            ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(report, "Report" ) ).close(in, report);
        }
    }

    private void close(Closeable stream, Entity report ) {
        // The stream is null when its construction threw, so there is nothing to close; close
        // errors are ignored.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    protected boolean requiresRecalculation(Entity report ) {
        // Used by the flush trigger to decide on reset, and by ReportListener as the flag passed
        // to ReportCalculator.
        return EntityOperations.hasChanges((TransientEntity) report, "query") || EntityOperations.hasChanges((TransientEntity) report, "projects");
    }


    // Spelled so by its callers. An empty query shows the same placeholder as a saved query.
    public String getQueryPresenatation(Entity report ) {
        String query = PrimitiveAssociationSemantics.get(report, "query", String.class, null);
        return ( QueryImpl.isEmpty(query) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Query.<empty>", new Object[0]) : query );
    }

    public String getType(Entity report ) {
        // Returns the entity type without its "Report" suffix, with a lowercase first letter.
        return ReportImpl.toShortType(report.getType());
    }

    public boolean canRead(Entity user , Entity report ) {
        // && binds tighter than ||, so the owner can always read; anyone else needs a non-null
        // visibleTo group they belong to.
        return nullSafeEquals(AssociationSemantics.getToOne(report, "owner"), user) ||
                (!(EntityOperations.equals(AssociationSemantics.getToOne(report, "visibleTo"), null))) && ( ( UserImpl ) DnqUtils.getPersistentClassInstance(user, "User" ) ).isInGroup( AssociationSemantics.getToOne(report, "visibleTo" ), user );
    }

    public boolean canUpdate(Entity user , Entity report ) {
        // Only the owner may update; a report without an owner matches only a null user.
        return nullSafeEqualsAlt(AssociationSemantics.getToOne(report, "owner"), user);
    }

    public boolean canRecalculate(Entity user , Entity report ) {
        // Same owner-only rule as update.
        return canUpdate(user, report);
    }

    public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity report ) {
        // Returns an empty set unless overridden.
        return QueryOperations.empty("CustomFieldPrototype");
    }

    public String getDisplayNameWithoutMe( FilterParam fp ,  Entity target ) {
        IFieldValue filterField = fp.getFilterField();
        // instanceof is already false for null; a MyFieldValue shows the full name of its value
        // entity instead of the generic display name.
        if (filterField != null && filterField instanceof MyFieldValue) {
            return PrimitiveAssociationSemantics.get(((MyFieldValue) filterField).getFieldValue(),
                    "fullName", String.class, null);
        }
        return fp.getDisplayName();
    }

    public static Entity constructor() {
        // Created through the registered instance, so the new report gets the NEW state from
        // _constructor.
        return ( ( ReportImpl ) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__ ) )._constructor(__ENTITY_TYPE__);
    }

    private void CALCULATING_enter(Entity report ) {
        // Only lastCalculated is cleared; the stored data blob stays.
        invalidateData( report );
    }

    private void ERROR_enter(Entity report ) {
        // Entering ERROR requires the error link to be set first, otherwise a localized
        // IllegalArgumentException is thrown.
        if ( EntityOperations.equals( AssociationSemantics.getToOne(report, "error" ), null ) ) {
            throw new IllegalArgumentException( ( ( Localizer ) ServiceLocator.getBean("localizer") ).localizedMsg("Report state machine.Exception_type_was_not_specified") );
        }
    }

    private void ERROR_exit(Entity report ) {
        // Leaving ERROR clears both the error kind and its message, so a later failure starts
        // clean.
        DirectedAssociationSemantics.setToOne(report, "error", null);
        PrimitiveAssociationSemantics.set(report, "errorMessage", null, String.class);
    }

    private void READY_enter(Entity report ) {
        // The timestamp that shouldInvalidate measures staleness from.
        PrimitiveAssociationSemantics.set(report, "lastCalculated", System.currentTimeMillis());
    }

    public boolean isInState(Entity __state__, Entity report ) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(report, "__state__"), __state__)) {
            return true;
        }

        return false;
    }

    public Entity _state(Entity report) {
        return AssociationSemantics.getToOne(report, "__state__");
    }


    public static String toShortType(String type) {
        // Example: "TimeReport" becomes "time". "Report" alone becomes "r", because the substring
        // from 1 to 0 is empty. A type without "Report" is returned unchanged, and the last
        // occurrence is the one cut.
        return (type.lastIndexOf("Report") > -1 ? Character.toLowerCase(type.charAt(0)) + StringUtils.substring(type, 1, type.lastIndexOf("Report")) : type);
    }

    public static Iterable<Entity> getAccessible(Entity user) {
        // Reports owned by others, narrowed below to those shared with the all-users group or with
        // one of the user's other groups.
        Iterable<Entity> notOwn = QueryOperations.query(null, "Report", new UnaryNot(new LinkEqual("owner", user)));
        Entity allGroup = ( Entity ) ServiceLocator.getBean("allUsersGroup");
        Iterable<Entity> result = QueryOperations.query(notOwn, "Report", new LinkEqual("visibleTo", allGroup));
        for (Entity group : Sequence.fromIterable(( ( UserImpl ) DnqUtils.getPersistentClassInstance(user, "User" ) ).getUserGroupsExcludingAllUsersGroup(user))) {
            result = QueryOperations.union(result, QueryOperations.query(notOwn, "Report", new LinkEqual("visibleTo", group)));
        }

        // Own reports are added whatever their visibleTo. Then hidden reports are removed,
        // including the user's own.
        result = QueryOperations.union(result, QueryOperations.query(null, "Report", new LinkEqual("owner", user)));
        result = QueryOperations.query(result, "Report", new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)));


        return result;
    }

    public static String trimOrNull(String value) {
        // Only null becomes null; "  " becomes "", not null.
        return value == null ? null : value.trim();
    }

    private static boolean nullSafeEquals(Object o1, Object o2) {
        // Two nulls count as equal.
        return o1 != null ? o1.equals(o2) : o2 == null;
    }

    private static boolean nullSafeEqualsAlt(Object o1, Object o2) {
        return o1 != null ? o1.equals(o2) : o2 == null;
    }

}
