package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items by index; subclasses read the items as their own type.
 */
class IndexedList
{
    /**
     * Held as Object so that each subclass casts items to its own type.
     */
    protected final List<Object> items = new ArrayList<Object>();

    public int size()
    {
        return items.size();
    }
}
