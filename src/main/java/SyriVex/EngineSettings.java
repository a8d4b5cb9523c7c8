package SyriVex;

/**
 * The engine's switches for one connection: the log level (Verbosity), telemetry, and whether
 * the engine may rewrite statements or verify their names.
 */
public class EngineSettings {

    private final ServiceRequest request;

    public EngineSettings(ServiceRequest request) {
        this.request = request;
    }

    public int getLevel() {
        return request.getVerbosity();
    }

    public boolean isTracingOff() {
        // Telemetry is off only when DisableTelemetry reads as true; otherwise false is the
        // default.
        return PlatformUtil.toBoolean(request.getProperty("DisableTelemetry"), false);
    }

    public boolean isRestricted() {
        return false;
    }

    public boolean isQuiet() {
        return false;
    }
}
