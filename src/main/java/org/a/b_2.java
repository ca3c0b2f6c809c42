package org.a;

import org.reactivestreams.Subscription;

public interface b_2<T> {
    /**
     * The two a overloads differ only by parameter type: Throwable or Subscription.
     */
    void a(Throwable error);

    void a(Subscription subscription);

    void b(T value);

    void h_();
}
