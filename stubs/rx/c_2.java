// Stand-in for RxJava's obfuscated observable: wraps an rx.Observable.
package rx;

import java.util.ArrayList;
import java.util.List;

public final class c_2<T> {
    private final Observable<T> observable;

    private c_2(Observable<T> observable) {
        this.observable = observable;
    }

    public static <T> c_2<T> a(Observable.OnSubscribe<T> onSubscribe) {
        return new c_2<>(Observable.unsafeCreate(onSubscribe));
    }

    @SafeVarargs
    public static <T> c_2<T> a(c_2<? extends T>... parts) {
        List<Observable<? extends T>> list = new ArrayList<>();
        for (c_2<? extends T> part : parts) {
            list.add(part.observable);
        }
        return new c_2<>(Observable.concat(list));
    }

    public Subscription b(j<? super T> subscriber) {
        return observable.subscribe(subscriber);
    }
}
