/*
 * Receives the four timer events, each with a time.
 */
package Experience.Lib;

public interface ITimerListener {
	void Tick(long time);

	void EndReached(long time);

	void TimerStarted(long time);

	void TimerStopped(long time);
}
