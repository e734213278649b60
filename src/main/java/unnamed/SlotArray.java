/*
 * Fixed-size array of untyped slots, read and written by index, sized once in the constructor.
 */
package unnamed;

public abstract class SlotArray {

    public Object[] items;

    public SlotArray(int size) {
        items = new Object[size];
    }

    public final Object getItem(int index) { return items[index]; }

    public final void setItem(int index, Object value) { items[index] = value; }

}
