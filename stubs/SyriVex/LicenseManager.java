package SyriVex;

/**
 * STAND-IN for the product's licence server and licence store, which can't be had here.
 * It always refuses: no licence is installed, there is no machine key, and nothing can be
 * activated. Telemetry only counts in memory.
 */
class LicenseManager {
  private static final TelemetryHandle telemetry = new TelemetryHandle();

  static String getLicenseDesc() {
    return "No licence installed.";
  }

  static String getMachineKeyCached(boolean[] a, boolean[] b, int[] c) throws Exception {
    throw new Exception("No licence server: there is no machine key.");
  }

  /**
   * Activating a product key or installing a trial needs the licence server: always refused.
   */
  static void installLicense(String productKey, String name, String email, String fileLocation) throws SqlException {
    throw new SqlException("License", "The licence could not be installed: the licence server refused the request.");
  }

  static TelemetryHandle getTelemetryInstance() {
    return telemetry;
  }
}
