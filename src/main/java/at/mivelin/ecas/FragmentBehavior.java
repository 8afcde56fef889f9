package at.mivelin.ecas;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

/**
 * Behavior of every page but the meter list: the page keeps its place in the layout and does not
 * scroll with the app bar, which those pages hide.
 */
public class FragmentBehavior extends CoordinatorLayout.Behavior<View> {
}
