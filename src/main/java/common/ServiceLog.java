package common;

// The lock under which onCreate installs the wg-go logger once per process.
public final class ServiceLog {
    public final int kind;
    public ServiceLog(int kind) {
        this.kind = kind;
    }
}
