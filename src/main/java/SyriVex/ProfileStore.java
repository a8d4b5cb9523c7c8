/*
 * Keeps named profile strings in a local table and exchanges them with a remote service named
 * rsbProfile through a ServiceSession. Reads send a get request and then answer from the table,
 * which only loadProfiles fills; writes send update or delete requests. A store may carry its own
 * wildcard filter that limits which names listProfiles returns.
 */
package SyriVex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ProfileStore extends ConfigBase implements ProfileProvider
{
  public static String DEFAULT_PROFILE = "_profile";

  public String filter = "*";

  private static final String SERVICE_NAME = "rsbProfile";

  private ServiceSession client = null;

  private SqlFunction listener = null;

  private Hashtable profiles = new Hashtable();

  public ProfileStore(ServiceSession client)
  {
    this.client = client;
    this.prefix = DEFAULT_PROFILE;
  }

  @Override
  public Message withFilter(String filter, boolean predicate)
  {
    // The new store shares the session but starts with an empty table of its own.
    ProfileStore store = new ProfileStore(client);
    store.filter = filter;
    return store;
  }

  @Override
  public String getProfile(String profile, boolean inherit) throws SqlException
  {
    // Get
    Message request = client.newMessage();
    request.put("action", "get");
    Message reply = client.newMessage();
    Message error = client.newMessage();
    client.send(SERVICE_NAME, request, this, reply, error);

    return (String)profiles.get(profile);
  }

  @Override
  public void setProfile(String name, String value) throws SqlException
  {
    // Update
    Message request = client.newMessage();
    // A null value becomes a delete request for that name, sent with an empty value.
    if(value == null)
    {
      request.put("action", "delete");
      request.put("profile:" + name, "");
    }
    else
    {
      request.put("action", "update");
      request.put("profile:" + name, value);
    }

    Message reply = client.newMessage();
    Message error = client.newMessage();
    client.send(SERVICE_NAME, request, this, reply, error);
  }

  @Override
  public Vector listProfiles(String filter, boolean inherit)
  {
    Vector matches = new Vector();
    if(filter == null)
    {
      filter = "*";
    }

    // Keys must match both filters, so a store filter other than * always applies. For example,
    // store filter db* with argument x* lists only db* names.
    if(!this.filter.equals("*"))
    {
      filter = this.filter;
    }

    try
    {
      // Get
      Message request = client.newMessage();
      request.put("action", "get");
      Message reply = client.newMessage();
      Message error = client.newMessage();
      client.send(SERVICE_NAME, request, this, reply, error);
    }
    catch(Exception x) {}

    Enumeration names = profiles.keys();
    while(names.hasMoreElements())
    {
      String key = (String)names.nextElement();
      if(WildcardMatcher.matches(key, filter, false) && WildcardMatcher.matches(key, this.filter, false))
      {
        matches.add(key);
      }
    }

    return matches;
  }

  @Override
  public void loadProfiles(ServiceSession client, Message message) throws SqlException
  {
    Vector settings = message.keys("profile:*");
    // The table is cleared first, so names absent from the message disappear; the key profile:main
    // is stored as main.
    profiles.clear();
    for(int i=0; i<settings.size(); i++)
    {
      String key = (String)settings.elementAt(i);
      String value = message.getString(key);
      String name = key.substring("profile:".length());
      profiles.put(name, value);
    }
  }
}
