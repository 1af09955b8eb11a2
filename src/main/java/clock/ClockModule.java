/*
 * Creates the wall-time and elapsed-time clocks that the providers return.
 */
package clock;

public abstract class ClockModule {

    static Clock wallClock() {
        return new WallClock();
    }

    static Clock elapsedClock() {
        return new ElapsedClock();
    }
}
