package hec2.fia.agriculture.nass;

/**
 * Reports progress of a long task and lets the task poll for cancellation.
 */
public interface ProgressPublisher
{
	/**
	 * Set the progress and note
	 * @param progress the progress (0-100)
	 * @param note the note
	 */
	public void setProgress(int progress, String note);
	/**
	 * Is the task cancelled
	 * @return is Cancelled
	 */
	public boolean isCanceled();

}
