package cz.dorvezo.softphone.widget;

/**
 * The bar on top of a screen whose back button leaves it.
 */
public final class TopBar
{
	private TopBar()
	{
	}

	public interface OnBackClickListener
	{
		void onBackClicked();
	}
}
