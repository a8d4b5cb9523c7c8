package SyriVex;

/**
 * The base of a handler class; DefaultHandler adds nothing to it.
 */
public class BaseHandler {
}
