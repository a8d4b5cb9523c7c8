package SyriVex;

import java.util.Properties;

/**
 * Process-wide settings applied as "Key=Value" strings.
 */
class ConfigBuilder {
  static final Properties settings = new Properties();

  void applySettings(String setting) {
    int eq = setting.indexOf('=');
    if (eq > 0) {
      settings.setProperty(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
    }
  }
}
