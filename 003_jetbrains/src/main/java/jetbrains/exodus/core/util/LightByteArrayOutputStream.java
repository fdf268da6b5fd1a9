/*
 * toByteArray returns the internal buffer without copying it, and only its first size() bytes hold
 * data.
 */
package jetbrains.exodus.core.util;

import java.io.ByteArrayOutputStream;

public class LightByteArrayOutputStream extends ByteArrayOutputStream {
    public byte[] toByteArray() {
        return buf;
    }

    public int size() {
        return count;
    }
}
