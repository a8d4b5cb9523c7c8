package SyriVex;

/**
 * Settings carried as a message, under a name prefix.
 */
public class ConfigBase extends Message
{
  protected String prefix = "";
}
