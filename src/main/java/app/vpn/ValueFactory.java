/*
 * Builds a new VpnMessageCodec on each call, choosing its constructor argument by kind, and is
 * used as a lazy initializer.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;

public final class ValueFactory implements Function0<Object> {
    public final int kind;
    public ValueFactory(int kind) { this.kind = kind; }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return new VpnMessageCodec(0);
            case 1: return new VpnMessageCodec(0);
            case 3: return new VpnMessageCodec(1);
            case 5: return new VpnMessageCodec(2);
            // Unlisted kinds, such as 2 or 4, get argument 3.
            default: return new VpnMessageCodec(3);
        }
    }
}
