/*
 * Maps keys to child ObjectMap nodes; get on a missing key returns this node instead of null.
 */
import java.util.Hashtable;

public final class ObjectMap {
    private Hashtable table = new Hashtable();

    public final void put(Object key, ObjectMap value) {
        table.put(key, value);
    }

    public final ObjectMap get(Object key) {
        ObjectMap value;
        return (value = (ObjectMap) table.get(key)) == null ? this : value;
    }
}
