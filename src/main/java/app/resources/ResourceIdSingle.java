/*
 * Holds one fixed integer identifier, assigned once when the class initializes.
 */
package app.resources;

public abstract class ResourceIdSingle {

	public static final int resIdSingle;
    
    static {
        resIdSingle = 2130903070;
    }
		
}
