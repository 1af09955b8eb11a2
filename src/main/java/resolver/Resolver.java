/*
 * Declares resolution of a deferred value; implementations decide how Deferred.get is run.
 */
package resolver;

public interface Resolver {

    interface Deferred<T> {
        T get();
    }

    <T> T resolve(Deferred<T> deferred);
}
