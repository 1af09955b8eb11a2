/*
 * Supplies Clock objects from ClockModule.elapsedClock; each get call builds a new ElapsedClock
 * and checks it is not null. The single provider is created on the first getInstance call, when
 * the holder class is loaded.
 */
package clock;

import di.Preconditions;

import di.Supplier;

public final class ElapsedClockProvider implements Supplier<Clock> {
  public static ElapsedClockProvider getInstance() {
    return Holder.instance;
  }

  public static Clock provideElapsedClock() {
    return Preconditions.checkNotNull(ClockModule.elapsedClock(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Clock get() {
    return provideElapsedClock();
  }

  private static final class Holder {
    private static final ElapsedClockProvider instance = new ElapsedClockProvider();
  }
}
