/*
 * Adds no members of its own to NoticeBase, and is public and not abstract.
 */
package SyriVex;

public class Notice extends NoticeBase
{
}
