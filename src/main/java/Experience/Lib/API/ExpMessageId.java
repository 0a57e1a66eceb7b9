/*
 * Message kinds whose ordinal is the numeric message id.
 */
package Experience.Lib.API;

public enum ExpMessageId {
	MovieTick, ModifyMovieStatus, TimerTick, TimerEndReached, TimerStarted, TimerStopped;

	public int GetId() {
		return ordinal();
	}
}
