/*
 * The codec sends each state as its ordinal, so declaration order is the wire value.
 */
package app.vpn;

// Connection states reported to Dart through getStatus.
public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    ERROR
}
