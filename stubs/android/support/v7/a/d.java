package android.support.v7.a;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's activity base under its shortened name, which no package
 * serves; it hands on to AppCompatActivity.
 */
public class d extends AppCompatActivity
{
	/**
	 * Makes the toolbar the action bar.
	 */
	public void a(Toolbar toolbar)
	{
		setSupportActionBar(toolbar);
	}

	/**
	 * The action bar set with a(Toolbar).
	 */
	public a_2 f()
	{
		return new a_2(getSupportActionBar());
	}
}
