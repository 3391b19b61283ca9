// Stand-in for DataFixerUpper's DynamicOps<T>: how a codec builds and reads values of one data format T.
// Only strings, ints, lists and string-keyed maps, which is all the item codec writes.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    /**
     * These return Optional, where DataFixerUpper returns DataResult.
     */
    Optional<String> getStringValue(T input);

    Optional<Number> getNumberValue(T input);

    Optional<List<T>> getList(T input);

    Optional<Map<String, T>> getMap(T input);
}
