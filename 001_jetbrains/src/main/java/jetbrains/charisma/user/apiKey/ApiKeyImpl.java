/*
 * Creates, stores and looks up API key entities, each holding a key string and owned by a user.
 * The static constructor gets the instance that run registers under the type name and builds the
 * entity through it. A generated key is the current time in hex, padded with '0' to 16 characters,
 * followed by 32 hex characters from 16 SecureRandom bytes, so it is always 48 characters long.
 * find matches a key by exact equality.
 */
package jetbrains.charisma.user.apiKey;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.security.SecureRandom;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ApiKeyImpl extends BasePersistentClassImpl {
    /**
     * Type name used to register this instance and to construct and query ApiKey entities.
     */
    private static String __ENTITY_TYPE__ = "ApiKey";

    private static final SecureRandom API_KEY_RANDOM_GENERATOR = new SecureRandom();
    /**
     * Lowercase hex digits, indexed by nibble value 0 to 15.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    protected static Log log = LogFactory.getLog(ApiKeyImpl.class);

    @Override
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * Creates the raw entity, stores key as a String property, and makes currentUser its owner
     * through the many-to-one apiKeys/owner association.
     */
    protected Entity _constructor(String key, Entity currentUser, String _entityType_) {
        Entity __instance__ = super._constructor(_entityType_);
        PrimitiveAssociationSemantics.set(__instance__, "key", key, String.class);
        UndirectedAssociationSemantics.setManyToOne(currentUser, "apiKeys", "owner", __instance__);
        return __instance__;
    }
    static Entity constructor(String key, Entity currentUser) {
        return ((ApiKeyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(key, currentUser, __ENTITY_TYPE__);
    }

    public static Entity create(@NotNull Entity user) {
        final byte[] salt = new byte[16];
        API_KEY_RANDOM_GENERATOR.nextBytes(salt);

        // hex digits of the current time, lowest nibble first, padded to 16 characters
        long timeMillis = System.currentTimeMillis();
        StringBuilder saltBuilder = new StringBuilder(salt.length * 3);
        int timeSize = 0;
        // The do-while writes at least one digit, so a time of 0 gives "0". A long holds at most
        // 16 nibbles, so timeSize never exceeds 16. Example: 0x1A3 becomes "3a1".
        do {
            saltBuilder.append(DIGITS[(int) (timeMillis & 0x0f)]);
            ++timeSize;
            timeMillis >>>= 4;
        } while (timeMillis != 0);

        while (timeSize < salt.length) {
            ++timeSize;
            // append(int) adds the character '0'; three time digits get thirteen zeros, so the
            // time part is exactly 16 characters.
            saltBuilder.append(0);
        }

        for(int i = 0; i < salt.length; i++) {
            byte b = salt[i];
            // Masking happens before the shift, so negative bytes stay in range: byte 0xA7 gives
            // 'a' and then '7'.
            saltBuilder.append(DIGITS[(b & 0xf0) >> 4]);
            saltBuilder.append(DIGITS[b & 0x0f]);
        }

        String key = saltBuilder.toString();
        if (log.isInfoEnabled()) {
            // Only the event is logged, never the key value.
            log.info("Allocated an API key");
        }
        return constructor(key, user);
    }

    /**
     * Stores the caller's key as given, with no generation or check.
     */
    public static Entity create(@NotNull String key, @NotNull  Entity user) {
        return constructor(key, user);
    }

    public static Entity find(String key) {
        // Returns the first ApiKey whose key property equals the given string.
        return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("key", key)));
    }
}
