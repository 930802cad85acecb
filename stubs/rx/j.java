// Stand-in for RxJava's obfuscated subscriber: an rx.Subscriber.
package rx;

public abstract class j<T> extends Subscriber<T> {
}
