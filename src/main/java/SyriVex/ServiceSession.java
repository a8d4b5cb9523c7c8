package SyriVex;

/**
 * A client of the host's message service, handed in by the host: it makes messages and sends
 * them to a named service, which answers through the provider's loadProfiles before send returns.
 */
public interface ServiceSession
{
  Message newMessage();

  /**
   * Failures of the call come back as SqlException.
   */
  void send(String service, Message request, ProfileProvider callback, Message reply, Message error) throws SqlException;
}
