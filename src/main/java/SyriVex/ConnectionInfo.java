package SyriVex;

/**
 * The connection a query runs on: its session, settings and connection options.
 */
public interface ConnectionInfo extends SessionContext {

    ParsedConnectionString getOptions();
}
