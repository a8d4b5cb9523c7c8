/*
 * A callback given an address, a port and an array of SSL flags.
 */
package SyriVex;

interface SecurityListener
{
    void onAccess(String address, int port, boolean[] ssl);
}
