/*
 * The two states of a session's connection; a Session starts Ready.
 */
package SyriVex;

enum SessionState
{
    Ready,
    Busy
}
