import java.util.Random;

public final class RandomSource extends Random{

	public final int nextBelow(int i) {
		// Random.next yields i random bits, so nextBelow(3) returns 0 to 7.
		return next(i);
	}
}
