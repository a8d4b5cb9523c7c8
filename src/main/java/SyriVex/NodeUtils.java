package SyriVex;

public class NodeUtils {

    public static boolean hasMultipleSources(SelectNode node) {
        return node.getElements() != null && node.getElements().size() > 1;
    }
}
