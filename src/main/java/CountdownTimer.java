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
        int i = 0;
        this.running = isRunning;
        // Starting the timer leaves remaining and decrement as they were.
        if(isRunning == false){
            remaining = TIMER_START;
            if(mode == 1){
            	// A negative random gives a negative remainder, which falls to the default,
            	// longDelay.
            	switch(random % 3) {
					case 0:
						i = shortDelay;
						break;
					case 1:
						i = mediumDelay;
						break;
					case 2:
						i = longDelay;
						break;
					default:
						i = longDelay;
						break;
					}
            	decrement = i;
            } else {
            	decrement = longDelay;
            }
        }
    }

	int shortDelay;
	int mediumDelay;
	int longDelay;
	int remaining;
	boolean finished;
	boolean running;
	static int TIMER_START = 130;
	static int defaultValue = 48;
	static int smallStep = 5;
	static int largeStep = 30;
	private int mode;
    private int decrement;
    
    {
        shortDelay = 5;
        mediumDelay = 10;
        longDelay = 15;
    }
}
