package app.core;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * TaskRunner's listeners: add tells whether the listener was new, and iterating works on a snapshot,
 * so listeners may come and go while results are dispatched.
 */
public class ListenerSet<T> extends CopyOnWriteArraySet<T> {
}
