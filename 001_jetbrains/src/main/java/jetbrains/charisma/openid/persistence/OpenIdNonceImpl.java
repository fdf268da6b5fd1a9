/*
 * Records OpenID nonces as persistent entities so that a nonce already seen for a provider
 * endpoint can be told apart from a new one, and deletes nonces past a given age.
 * checkAndCreateNonce calls findOrCreate, which builds a querying creator from getEntityCreator.
 * The creator's query narrows existing OpenIdNonce entities by the named fields, and its created
 * callback fills in a newly made one. Whether the returned entity is new is the answer, and the
 * flush under the shared lock stores the nonce before the next caller checks. run must register
 * the instance before the static constructor can look it up.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class OpenIdNonceImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "OpenIdNonce";
  /**
   * A single lock for all nonce checks in this JVM, so two threads cannot both find no match for
   * the same nonce and both report it as new.
   */
  private static final Object SYNC_OBJECT = new Object();

  public OpenIdNonceImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Long created, final Entity opUrl, final String nonce, final String _entityType_) {
    final Entity instance = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(instance, "created", created, Long.class);
    DirectedAssociationSemantics.setToOne(instance, "opUrl", opUrl);
    PrimitiveAssociationSemantics.set(instance, "nonce", nonce, String.class);
    return instance;
  }

  private static Entity constructor(final Long created, final Entity opUrl, final String nonce) {
    return (Entity)((OpenIdNonceImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(created, opUrl, nonce, __ENTITY_TYPE__);
  }

  /**
   * Returns true when no nonce with this opUrl and nonce string exists yet and one is created, and
   * false when a match already exists. The timestamp is not part of the match, so a repeated nonce
   * with a different timestamp still returns false; the timestamp is only stored as created on a
   * new entity. A null timestamp throws NullPointerException when the creator unboxes it.
   */
  public static boolean checkAndCreateNonce(final Long timestamp, final Entity opUrl, final String nonce) {

      synchronized (SYNC_OBJECT) {
          boolean isNew = EntityOperations.isNew(

                      findOrCreate(timestamp, opUrl, nonce,
                                    new String[]{"opUrl", "nonce"})
          );
          // stored before the lock is released, so a concurrent check sees the nonce
          DnqUtils.getCurrentTransientSession().flush();
          return isNew;
      }
  }

  /**
   * Deletes every nonce whose created value is strictly below now minus age seconds, comparing in
   * milliseconds. With age 60 and a clock of 1,000,000 ms, start is 940,000, so a nonce created at
   * 939,999 is removed while one created at 940,000 stays.
   */
  public static void cleanupExpired(final int age) {
  Long start = System.currentTimeMillis() - age * 1000;
  Iterable<Entity> nonces = QueryOperations.query(null, "OpenIdNonce", new PropertyRange("created", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess(start, Long.class)));
    Sequence.fromIterable(nonces).visitAll(new IVisitor<Entity>() {

      public void visit(Entity r) {
        EntityOperations.remove(r);
      }

    });
  }

  protected static QueryingEntityCreator getEntityCreator(final String entityType, final Long created, final Entity opUrl, final String nonce, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    // Unboxing here throws NullPointerException when created is null.
    final long createdValue = created;
    final Entity opUrlValue = opUrl;
    final String nonceValue = nonce;
    return new QueryingEntityCreator(entityType) {

      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // Each field named in queriedParams further narrows the parent's result; fields that are
        // not named are not compared.
        if (queriedParams.contains("created")) {
          result = QueryOperations.query(result, "OpenIdNonce", new PropertyEqual("created", createdValue));
        }
        if (queriedParams.contains("opUrl")) {
          result = QueryOperations.query(result, "OpenIdNonce", new LinkEqual("opUrl", opUrlValue));
        }
        if (queriedParams.contains("nonce")) {
          result = QueryOperations.query(result, "OpenIdNonce", new PropertyEqual("nonce", nonceValue));
        }
        return result;
      }

      // The parent callback runs first, then all three fields are set, whichever of them were
      // queried.
      public void created(@NotNull final Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "created", createdValue, Long.class);
        DirectedAssociationSemantics.setToOne(entity, "opUrl", opUrlValue);
        PrimitiveAssociationSemantics.set(entity, "nonce", nonceValue, String.class);
      }

    };
  }

  public static Entity findOrCreate(final Long created, final Entity opUrl, final String nonce, final String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, created, opUrl, nonce, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

}
