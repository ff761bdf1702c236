package app.vpn;

import kotlin.jvm.functions.Function0;

public final class ValueFactory implements Function0<Object> {
    public final int kind;
    public ValueFactory(int kind) { this.kind = kind; }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return new ValueWrapper(0);
            case 1: return new ValueWrapper(0);
            case 3: return new ValueWrapper(1);
            case 5: return new ValueWrapper(2);
            default: return new ValueWrapper(3);
        }
    }
}
