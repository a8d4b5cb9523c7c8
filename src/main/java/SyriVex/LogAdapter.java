/*
 * Routes all LogSink calls to the connection's logger, tagging each entry with the connection's
 * option name, or an empty string when that name is null.
 */
package SyriVex;

/**
 * Adapter of LogSink
 */
public class LogAdapter implements LogSink {

	private ConfigModel connection;

	public LogAdapter(ConfigModel connection) {
		this.connection = connection;
	}

	@Override
	public void logError(Exception ex) {
		// The exception's message alone is logged, under the same "error" path as plain messages.
		log("error", ex.getMessage());
	}

	@Override
	public void log(String message) {
		log("error", message);
	}

	@Override
	public void log(String path, String info) {
		connection.logger.log((connection.options.name == null ? "" : connection.options.name), path, info);
	}
}
