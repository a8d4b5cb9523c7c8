package SyriVex;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The state of one script run: the attributes it set (names ignore case), its input item, the
 * current item, named objects and named items, and the output the pushed items go to.
 */
public class ExecutionContext implements ResultSink {

    private final ServiceRequest request;
    private final SqlString query;
    private Script script;
    private final ArrayValue input;
    private ScriptOutput output;
    /**
     * Attribute names ignore case, so "Name" and "name" are the same attribute.
     */
    private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Hashtable takes no null names or values; setObject with null throws NullPointerException.
     */
    private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
    private ArrayValue currentItem = new ArrayValue();

    public ExecutionContext(ServiceRequest request, SqlString query, Script script, ArrayValue input, ScriptOutput output) {
        this.request = request;
        this.query = query;
        this.script = script;
        this.input = input;
        this.output = output;
    }

    public ServiceRequest getRequest() {
        return request;
    }

    public SqlString getQuery() {
        return query;
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * The attributes the script set, as an item.
     */
    public ArrayValue getProperties() {
        ArrayValue item = new ArrayValue();
        // A new item on each call; changing it does not change the attributes.
        properties.forEach(item::setValue);
        return item;
    }

    public ArrayValue getInputItem() {
        return input;
    }

    public String getInput(String name) {
        return input.getValue(name);
    }

    /**
     * Gives an input the call left out the default its rsb:info declares (none when null).
     */
    public void bindDefault(String name, String value) {
        // An input already present keeps its value; only a missing one takes the default.
        if (input.getValue(name) == null && value != null) {
            input.setValue(name, value);
        }
    }

    public Object getObject(String name) {
        return objects.get(name);
    }

    public void setObject(String name, Object value) {
        objects.put(name, value);
    }

    public ArrayValue getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(ArrayValue item) {
        currentItem = item;
    }

    public void pushCurrentItem() {
        // Unlike pushItem, the current item stays in place after the push and can be changed and
        // pushed again.
        output.push(currentItem.copy());
    }

    public void setOutput(String name, String value) {
        currentItem.setValue(name, value);
    }

    public void setIndexedOutput(String name, String value, int index) {
        currentItem.put(name, value, index);
    }

    /**
     * Pushes the item (the current one when null) and starts a new current item; the title names
     * the item for a reader, rows carry only its attributes.
     */
    public void pushItem(String title, ArrayValue item) {
        // A fresh current item follows, so later setOutput calls do not reach the pushed item.
        output.push(item == null ? currentItem : item);
        currentItem = new ArrayValue();
    }

    public ScriptOutput getOutput() {
        return output;
    }

    public void setOutput(ScriptOutput output) {
        this.output = output;
    }

    @Override
    public ExecutionContext getContext() {
        return this;
    }
}
