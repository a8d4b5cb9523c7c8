/*
 * Declares a Listener callback taking a numeric status and string array response.
 */
package SyriVex;

public interface StatusListener extends Listener {
	public void onStatus(int status, String[] response);
}
