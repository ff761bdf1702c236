package app.vpn;

// Callback functions, selected by kind.
public final class ResultMapper implements M4.l_2 {
    public final int kind;
    public ResultMapper(int kind) {
        this.kind = kind;
    }
    @Override
    public final Object g(Object result) {
        switch (kind) {
            case 0: {
                return A4.i_2.a;
            }
            case 1: {
                return A4.i_2.a;
            }
            case 2: {
                // The cast expects a String. A null result throws NullPointerException at
                // startsWith, and another type throws ClassCastException.
                String it = (String) result;
                return it.startsWith("allowed_ip=");
            }
            case 3: {
                return T.f_2.b;
            }
            case 4: {
                // Unlike case 2, a result of the wrong type yields null instead of throwing.
                return result instanceof W4.q_2 ? (W4.q_2) result : null;
            }
            case 5: {
                return null;
            }
            case 6: {
                return null;
            }
            case 7: {
                return null;
            }
            default: {
                return null;
            }
        }
    }
}
