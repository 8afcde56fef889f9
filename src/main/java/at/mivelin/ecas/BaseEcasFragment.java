package at.mivelin.ecas;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the four pages. MainActivity hands the selected meter, the graph position and the zoom
 * to the page shown, which takes them under its own method names; the ones a page does not
 * override do nothing.
 */
public abstract class BaseEcasFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every page adjusts the options menu in onPrepareOptionsMenu.
		setHasOptionsMenu(true);
	}

	public void setMeterId(long id) {
		setSelectedMeterId(id);
	}

	public void setGraphPos(long pos) {
		setSelectedPos(pos);
	}

	public void setZoom(float zoom) {
	}

	public void setSelectedMeterId(long id) {
		onMeterSelected(id);
	}

	public void setSelectedPos(long pos) {
	}

	public void onMeterSelected(long id) {
	}

	public void onReadingSelected(long id) {
	}

	public void onCostChanged(float cost) {
	}
}
