package SyriVex;

import java.util.Vector;

/**
 * Where named profiles are kept.
 */
public interface ProfileProvider
{
  Message withFilter(String filter, boolean predicate);

  String getProfile(String profile, boolean inherit) throws SqlException;

  void setProfile(String name, String value) throws SqlException;

  /**
   * Returns a raw Vector; the implementation decides its element type.
   */
  Vector listProfiles(String filter, boolean inherit);

  /** Called back by the message service with a reply that holds the profiles. */
  void loadProfiles(ServiceSession client, Message message) throws SqlException;
}
