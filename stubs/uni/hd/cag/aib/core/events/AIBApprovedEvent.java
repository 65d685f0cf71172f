/*
 * Stand-in for the maker's AIB bus library (uni.hd.cag.aib), which is not to
 * be had here: an event that listeners approve or not, and that the bus marks
 * finished once every listener has seen it.
 */
package uni.hd.cag.aib.core.events;

public class AIBApprovedEvent {

	private boolean approved = false;

	private boolean finished = false;

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public synchronized void finish() {
		this.finished = true;
		notifyAll();
	}

	/**
	 * Returns once the event is finished
	 */
	public synchronized void waitFinished() {
		while (!finished) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
	}

}
