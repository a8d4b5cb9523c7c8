package SyriVex;

/**
 * STAND-IN for the licence server's node service, which can't be had here: there is no node id.
 */
class LicenseService {
  static String LIC_GETNODEID() {
    return null;
  }
}
