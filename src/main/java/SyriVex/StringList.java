package SyriVex;

import java.util.ArrayList;

/**
 * A list of strings, filled by the API client's split().
 */
public class StringList extends ArrayList<String> {
}
