/*
 * Stack of names, each paired with an int that starts at zero and can be read or changed at the
 * top or by index, plus one independent flag. The two parallel arrays start at 16 slots and double
 * together when full; the 17th push grows both to 32.
 */
package SyriVex;

// NOT thread safe!
class StringStack
{
	private String[] names = new String[16];  private int[] values = new int[16];  private int capacity = 16;
	private int size = 0;  private int flag = 0;

	public void clear()
	{
		size = 0;
	}
	
	public void push(String name)
	{
		if (size == capacity)
		{
			capacity *= 2;
			
			String[] newNames = new String[capacity];
			System.arraycopy(names, 0, newNames, 0, size);
			names = newNames;
			
			int[] newValues = new int[capacity];
			System.arraycopy(values, 0, newValues, 0, size);
			values = newValues;
		}
	
		names[size] = name;
		values[size] = 0;
		  
		++size;
	}
	
	/**
	 * There is no emptiness check: callers must not pop or read the top of an empty stack. A
	 * popped name stays in the array until a later push overwrites it.
	 */
	public void pop()
	{
		--size;
	}
	
	public void setFlag(int flag)
	{
		this.flag = flag;
	}
	
	public int getFlag()
	{
		return flag;
	}
	
	public String peek()
	{
		return names[size - 1];
	}
	
	public String nameAt(int index)
	{
		return names[index];
	}
	
	public void setTopValue(int value)
	{
		values[size - 1] = value;
	}
	
	public int topValue()
	{
		return values[size - 1];
	}
	
	public int valueAt(int index)
	{
		return values[index];
	}
	
	public void incrementTop()
	{
		++values[size - 1];
	}
	
	public int depth()
	{
	   return size;
	}
	
}
