package org.a;

public interface b_2<T> {
    /**
     * The two a overloads differ only by parameter type: Throwable or c.
     */
    void a(Throwable error);

    void a(c subscription);

    void b(T value);

    void h_();
}
