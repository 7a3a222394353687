package cz.dorvezo.softphone.widget;

/**
 * A popup menu of items with ids.
 */
public final class MenuPopup
{
	private MenuPopup()
	{
	}

	public interface OnMenuItemClickListener
	{
		void onMenuItemClick(int itemId);
	}
}
