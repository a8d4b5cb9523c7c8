package SyriVex;

/**
 * Carries the page to read next between the runs of a paged table; null or empty for none.
 */
public interface PageProvider {

    void setNext(String next);

    String getNext();
}
