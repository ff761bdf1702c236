/*
 * Serves as a Kotlin one-argument function whose result depends on kind. Kind 2 tests a string
 * prefix. Every other kind returns Unit or null.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Callback functions, selected by kind.
public final class ResultMapper implements Function1<Object, Object> {
    public final int kind;
    public ResultMapper(int kind) {
        this.kind = kind;
    }
    @Override
    public final Object invoke(Object result) {
        switch (kind) {
            case 0: {
                return Unit.INSTANCE;
            }
            case 1: {
                return Unit.INSTANCE;
            }
            case 2: {
                // Kind 2 requires a String input: "allowed_ip=x" yields true and "endpoint=x"
                // false, while a non-String result fails the cast.
                String it = (String) result;
                return it.startsWith("allowed_ip=");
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
