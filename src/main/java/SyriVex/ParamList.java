package SyriVex;

import java.util.ArrayList;

/**
 * The values bound to a statement's parameters.
 */
public class ParamList extends ArrayList<ParamValue> {
}
