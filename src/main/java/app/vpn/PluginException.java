package app.vpn;

/**
 * Error carrying a code, a message and optional details.
 */
public final class PluginException extends Throwable {
    public final String code;
    public final String message;
    public final Object details;

    public PluginException(String code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /**
     * This class extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
     */
    @Override
    public final String getMessage() { return this.message; }
}
