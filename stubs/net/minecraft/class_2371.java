// Stand-in for Minecraft's DefaultedList (class_2371): a list (here a plain growable one).
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> items = new ArrayList<>();

    /** of(): an empty list. */
    public static <E> class_2371<E> method_10211() {
        return new class_2371<>();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        // Nulls go in here; Minecraft's DefaultedList rejects them.
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        items.add(index, element);
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }
}
