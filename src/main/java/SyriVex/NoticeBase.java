package SyriVex;

/**
 * The base of a notice class; Notice adds nothing to it.
 */
public class NoticeBase {
}
