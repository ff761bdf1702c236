package app.vpn;

public final class ValueFactory implements M4.a_2 {
    public final int kind;
    public ValueFactory(int kind) { this.kind = kind; }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return new ValueWrapper(0);
            case 1: return new ValueWrapper(0);
            // The result spans 65536 up to Integer.MAX_VALUE, since 2147418112 + 65536 = 2^31.
            case 2: return Q4.d.X.a().nextInt(2147418112) + 65536;
            case 3: return new ValueWrapper(1);
            case 4: return new v4.b_2(1);
            case 5: return new ValueWrapper(2);
            default: return new ValueWrapper(3);
        }
    }
}
