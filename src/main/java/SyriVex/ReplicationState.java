/*
 * Holds the mutable settings of one replication entry: a counter, a priority, an enabled flag and
 * three text values kept in TextBuffer objects. reset restores zero, false and cleared buffers,
 * and the constructor runs it too.
 */
package SyriVex;

public class ReplicationState implements Cloneable
{
  private int counter;

  private TextBuffer name = new TextBuffer();

  private boolean enabled;

  private TextBuffer label = new TextBuffer();

  private TextBuffer description = new TextBuffer();

  private int priority;

  public ReplicationState()
  {
    reset();
  }

  public void reset()
  {
    counter = 0;
    enabled = false;
    priority = 0;
    name.clear();
    label.clear();
    description.clear();
  }

  public int getCounter()
  {
    return counter;
  }

  public void setCounter(int counter)
  {
    this.counter = counter;
  }

  public String getName()
  {
    return name.get();
  }

  public void setName(String name)
  {
    this.name.set(name);
  }

  public boolean getEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getLabel()
  {
    return label.get();
  }

  public void setLabel(String label)
  {
    this.label.set(label);
  }

  public String getDescription()
  {
    return description.get();
  }

  public void setDescription(String description)
  {
    this.description.set(description);
  }

  public int getPriority()
  {
    return priority;
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Object.clone copies fields shallowly, so a clone refers to the same TextBuffer objects as
    // its original.
    return super.clone();
  }
}
