/*
 * Adds nothing, so it behaves exactly as BaseHandler.
 */
package SyriVex;

public class DefaultHandler extends BaseHandler
{

}
