/*
 * Holds four fixed integer identifiers, set once in the static initializer; the class is abstract,
 * so it cannot be instantiated directly.
 */
package app.resources;

public abstract class ResourceIdQuad {

	public static final int resIdQuadA;
	public static final int resIdQuadB;
	public static final int resIdQuadC;
	public static final int resIdQuadD;
    
    static {
       resIdQuadA = 2131034113;
	   resIdQuadB = 2131034115;
	   resIdQuadC = 2131034116;
	   resIdQuadD = 2131034131;
    }
	
}
