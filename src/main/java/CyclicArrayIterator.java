/**
 * Returns the array's values in an endless loop; isWrapped is true right after the last value is
 * returned and clears when the cycle restarts.
 */
public final class CyclicArrayIterator {

	private int[] values;
	
	private int index;
	
	private boolean wrapped;

	public CyclicArrayIterator(int[] values){
		this.values = values;
		this.index = 0;
	}
	
	public final boolean isWrapped() {
		return wrapped;
	}

	public final int next() {
		if (index == values.length - 1) {
			wrapped = true;
		}

		if (index > values.length - 1) {
			index = 0;
			wrapped = false;
		}

		return values[index++];
	}
}
