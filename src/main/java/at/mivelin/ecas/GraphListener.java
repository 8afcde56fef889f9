/*
 * Callbacks a graph uses to report meter shifts, zoom changes and position changes.
 */
package at.mivelin.ecas;

public interface GraphListener {
	public void shiftMeterSelection(int direction);
	public void onZoomChanged(float zoom);
	public void onPosChanged(long pos);
}
