package com.facebook.common.internal;

/**
 * A source of values of one type (the type of Suppliers' constants and of Suppliers.of).
 */
public interface Supplier<T> {
    T get();
}
