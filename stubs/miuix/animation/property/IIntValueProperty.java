// Stand-in for the vendor's miuix animation library: a property whose value is an int.
package miuix.animation.property;

public interface IIntValueProperty<T> {

    int getIntValue(T object);

    void setIntValue(T object, int value);
}
