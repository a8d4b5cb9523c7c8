package SyriVex;

public class PageProviderImpl implements PageProvider {

    private String next;
    private int page;
    private int pageIndex;

    @Override
    public void setNext(String next) {
        this.next = next;
    }

    @Override
    public String getNext() {
        return next;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * The page index a next value names: its digits, or def[0] (0 when def is empty) when it has
     * none.
     */
    public static int parsePageIndex(String next, int[] def) {
        String digits = next == null ? "" : next.replaceAll("\\D", "");
        return digits.isEmpty() ? (def.length > 0 ? def[0] : 0) : Integer.parseInt(digits);
    }
}
