/*
 * Random subclass; nextBelow(i) returns nextInt(i), a value from 0 to i-1.
 */
import java.util.Random;

public final class RandomSource extends Random{

	public final int nextBelow(int i) {
		return nextInt(i);
	}
}
