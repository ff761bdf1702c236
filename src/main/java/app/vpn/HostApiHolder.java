/*
 * Exposes the shared VpnHostApi instance as a constant to implementing classes.
 */
package app.vpn;

public interface HostApiHolder {
    VpnHostApi HOST_API = VpnHostApi.INSTANCE;
}
