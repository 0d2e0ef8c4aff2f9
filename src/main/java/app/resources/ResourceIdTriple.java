/*
 * Holds three fixed integer identifiers; because they are assigned in a static block, they are not
 * compile-time constants.
 */
package app.resources;

public abstract class ResourceIdTriple {

	public static final int resIdTripleA;
	public static final int resIdTripleB;
	public static final int resIdTripleC;
    
    static {
       resIdTripleA = 2131427333;
	   resIdTripleB = 2131427355;
	   resIdTripleC = 2131427371;
    }
	
}
