package SyriVex;

/**
 * What a value converter may know of the value's destination; null when nothing is known.
 */
public interface ConverterContext {
}
