package it.sephiroth.android.library.bottomnavigation;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the bottom navigation bar library. Maven Central serves only its 2.x, whose
 * listener methods take a third argument that MainActivity's callbacks don't have. Its items are
 * the child views given in the layout, one per page; the first is selected at start. Selecting an
 * item calls onMenuItemSelect(itemId, position), selecting the current one again calls
 * onMenuItemReselect(itemId, position). The selected item is kept in the view's saved state, so it
 * survives recreation.
 */
public class BottomNavigation extends LinearLayout implements View.OnClickListener
{
	public interface OnMenuItemSelectionListener
	{
		void onMenuItemSelect(int itemId, int position);

		void onMenuItemReselect(int itemId, int position);
	}

	private OnMenuItemSelectionListener listener;
	private int selectedId = View.NO_ID;

	public BottomNavigation(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(this);
		}
		if (getChildCount() > 0) {
			select(getChildAt(0));
		}
	}

	public void setOnMenuItemClickListener(OnMenuItemSelectionListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		state.putInt("selected", selectedId);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		select(findViewById(bundle.getInt("selected")));
	}

	private void select(View item)
	{
		selectedId = item.getId();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(getChildAt(i) == item);
		}
	}

	@Override
	public void onClick(View item)
	{
		int previousId = selectedId;

		select(item);
		if (listener == null) {
			return;
		}
		if (previousId == selectedId) {
			listener.onMenuItemReselect(selectedId, indexOfChild(item));
		} else {
			listener.onMenuItemSelect(selectedId, indexOfChild(item));
		}
	}
}
