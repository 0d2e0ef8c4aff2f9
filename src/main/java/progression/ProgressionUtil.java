package progression;

public abstract class ProgressionUtil {

	static private final int modularDistance(
		final int first,
		final int last,
		final int modulus)
	{
		final int firstMod = floorMod(first, modulus);
		final int lastMod  = floorMod(last, modulus);
		
		// Both operands lie in [0, modulus), so the difference cannot overflow, and the result
		// also lies in [0, modulus).
		final int dist = floorMod(firstMod - lastMod, modulus);
		
		return dist;
	}

	static private final int floorMod(final int a, final int b)
	{
		final int r = a % b;
		return (r >= 0) ? r : r + b;
	}

	/**
	 * Returns the last value reached from fi by repeated step without passing li. For example,
	 * fi=0, li=10, step=3 gives 9. A zero step throws.
	 */
	static public final int getProgressionLastElement(final int fi, final int li, final int step)
	{
		if (step > 0)
		{
			/* Need to obtain the last element covered by iterating with steps.
			 * Obtain the modular distance of (li, fi); traverse back that many units.
			 */
			if (fi < li)
			{
				final int dist = modularDistance(li, fi, step);
				return li - dist;
			}
			else {
				return li;
			}
		}
		else if (step < 0)
		{
			/* Need to obtain the last element covered by iterating with steps.
			 * Obtain the modular distance of (fi, li); traverse forward that many units.
			 */
			if (fi > li)
			{
				final int dist = modularDistance(fi, li, -step);
				return li + dist;
			}
			else {
				return li;
			}
		}
		else {
			throw new IllegalArgumentException("Step is zero.");
		}
	}
}
