/*
 * Callback that DataTask invokes on its context with the task's params and result.
 */
package at.mivelin.ecas;

public interface TaskListener {

	public void onTaskFinished(TaskParams params, boolean result);
}
