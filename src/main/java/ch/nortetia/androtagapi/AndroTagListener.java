/*
 * Callbacks that AndroTag sends to each registered listener: position and status changes, server
 * message lines, section updates and the end of each server call.
 */
package ch.nortetia.androtagapi;

/*
 * Interface to be implemented by AT listeners.
 */
public interface AndroTagListener {
	public abstract void positionChanged();
	public abstract void statusChanged();
	public abstract void msgServer(String lastCall, String server_answerCode, String err);
	public abstract void sectionUpdated(String speed, int timer);
	/**
	 * ok is false when the request or the parsing of its reply failed.
	 */
	public abstract void serverAnswer(boolean ok, String lastCall);
}
