/*
 * createXID makes an id from a random UUID, and toXID and fromXID convert between UUIDs and XIDs.
 * 128 bits at 6 bits per character need 22 characters, since padding is turned off.
 */
package co.prisator.marcopolo.backend.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * An XID is a UUID's 16 bytes (most significant long first) as 22 characters of URL-safe base64.
 */
public class XIDUtils {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String createXID() {
        return toXID(UUID.randomUUID());
    }

    public static String toXID(UUID uuid) {
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        return Base64.encodeToString(bytes, FLAGS);
    }

    public static UUID fromXID(String xid) {
        // Base64.decode throws IllegalArgumentException on malformed input. Fewer than 16 decoded
        // bytes make getLong throw BufferUnderflowException, and bytes past the 16th are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(xid, FLAGS));
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
