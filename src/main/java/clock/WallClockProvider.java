/*
 * Supplies Clock objects from ClockModule.wallClock; each get call builds a new WallClock and
 * checks it is not null. The single provider is created on the first getInstance call through its
 * holder class.
 */
package clock;

import di.Preconditions;

import di.Supplier;

public final class WallClockProvider implements Supplier<Clock> {
  public static WallClockProvider getInstance() {
    return Holder.instance;
  }

  public static Clock provideWallClock() {
    return Preconditions.checkNotNull(ClockModule.wallClock(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Clock get() {
    return provideWallClock();
  }

  private static final class Holder {
    private static final WallClockProvider instance = new WallClockProvider();
  }
}
