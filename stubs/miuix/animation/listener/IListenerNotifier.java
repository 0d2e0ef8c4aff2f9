// Stand-in for the vendor's miuix animation library: one notification handed to each listener.
package miuix.animation.listener;

public interface IListenerNotifier<T> {

    void doNotify(T listener);
}
