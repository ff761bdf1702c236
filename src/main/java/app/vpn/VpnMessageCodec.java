/*
 * Extends Flutter's standard codec so a ConnectionState can cross the channel as a marker byte
 * followed by its ordinal as a standard integer. Reading maps the ordinal back through values().
 */
package app.vpn;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The channels' codec: the standard values, plus a ConnectionState sent as type 129 and its
 * ordinal.
 */
public final class VpnMessageCodec extends StandardMessageCodec {
    public final int kind;
    public VpnMessageCodec(int kind) {
        this.kind = kind;
    }

    @Override
    protected final Object readValueOfType(byte type, ByteBuffer buffer) {
        // Bytes are signed, so the cast is needed for 129 to match. CONNECTED is written as 129
        // then 1, and values()[1] reads it back.
        if (type == (byte) 129) {
            return ConnectionState.values()[(Integer) readValue(buffer)];
        }
        return super.readValueOfType(type, buffer);
    }

    @Override
    protected final void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof ConnectionState) {
            stream.write(129);
            writeValue(stream, ((ConnectionState) value).ordinal());
        } else {
            super.writeValue(stream, value);
        }
    }
}
