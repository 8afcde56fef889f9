package android.support.v7.a;

import android.support.v7.app.ActionBar;

/**
 * Stand-in for the support library's action bar under its shortened name, which no package
 * serves; it hands on to ActionBar.
 */
public class a_2
{
	private final ActionBar bar;

	a_2(ActionBar bar)
	{
		this.bar = bar;
	}

	/**
	 * Shows the bar.
	 */
	public void b()
	{
		bar.show();
	}

	/**
	 * Hides the bar.
	 */
	public void c()
	{
		bar.hide();
	}
}
