package SyriVex;

/**
 * Where an inflater's compressed bytes come from, when that is told apart from the input stream.
 */
public interface ByteSource {
}
