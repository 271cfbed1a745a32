public final class CountdownTimer {

	public CountdownTimer(int decrement, boolean isRunning, int mode) {
		this.decrement = decrement;
		this.remaining = TIMER_START;
		this.running = isRunning;
		this.mode = mode;
	}

	// counts the timer down by the current decrement
	public final int tick() {
        // Not clamped: from 130 with a decrement of 15, the ninth tick returns -5.
        remaining -= decrement;
        return remaining;
    }
    
    // when stopped, resets the timer and picks the next decrement (random in mode 1)
    public final void setRunning(boolean isRunning, int random) {
        this.running = isRunning;
        // Starting the timer leaves remaining and decrement as they were.
        if(isRunning == false){
            remaining = TIMER_START;
            if(mode == 1){
            	// A negative random gives a negative remainder, which falls to the default,
            	// largeDecrement.
            	switch(random % 3) {
					case 0:
						decrement = smallDecrement;
						break;
					case 1:
						decrement = mediumDecrement;
						break;
					case 2:
						decrement = largeDecrement;
						break;
					default:
						decrement = largeDecrement;
						break;
					}
            } else {
            	decrement = largeDecrement;
            }
        }
    }

	int smallDecrement;
	int mediumDecrement;
	int largeDecrement;
	int remaining;
	boolean finished;
	boolean running;
	static int TIMER_START = 130;
	static int iconY = 48;
	static int buttonX = 5;
	static int buttonWidth = 30;
	private int mode;
    private int decrement;
    
    {
        smallDecrement = 5;
        mediumDecrement = 10;
        largeDecrement = 15;
    }
}
