package com.beltabex.common;

public interface Selector<T> {
    boolean check(T item);
}
