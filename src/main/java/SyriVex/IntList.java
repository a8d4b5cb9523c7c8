/*
 * Int list stored as boxed Integer items. contains is a linear scan that calls get for each index.
 */
package SyriVex;

/**
 * The IntList class implements variable-sized list for int.
 */
class IntList extends IndexedList
{
    public int get(int index)
    {
        return ((Integer)items.get(index)).intValue();
    }

    public boolean contains(int value)
    {
        for (int i = 0; i < size(); i++)
        {
            if (get(i) == value)
            {
                return true;
            }
        }

        return false;
    }
}
