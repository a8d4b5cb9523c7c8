package SyriVex;

/**
 * The encoder of the data a stream source hands on; the source decides what it does.
 */
public interface ResultData {
}
