/**
 *  Fixed-point arithmetic in 16.16 format: the high 16 bits hold the whole part and the low 16
 *  bits the fraction, so 1 is 0x10000 and 0.5 is 0x8000.
 */
public class FP {

	private static final int FRACTION_BITS = 16;

	public static int intToFP(int i) {
		return i << FRACTION_BITS;
	}

	/**
	 *  Divides two fixed-point values; the dividend is widened first so that no fraction is lost.
	 */
	public static int Div(int a, int b) {
		return (int) (((long) a << FRACTION_BITS) / b);
	}
}
