/*
 * An ElapsedTimer that reads time from a Clock; it starts with nest count zero and measures from
 * construction.
 */
package app.timing;

import timing2.Clock;

public class ClockTimer
extends ElapsedTimer
{
  private final Clock clock;
  
  public ClockTimer(Clock clock) {
    super(clock.now(), false);
    this.clock = clock;
  }
  
  @Override
  protected long currentTime() {
    return clock.now();
  }

}
