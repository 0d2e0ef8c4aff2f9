/*
 * Contract for objects that report an integer level through one getter.
 */
package model;

public interface Leveled {

    public int getLevel();
}
