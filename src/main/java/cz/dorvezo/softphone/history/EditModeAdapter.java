package cz.dorvezo.softphone.history;

import android.support.annotation.NonNull;

/**
 * A list whose rows can be checked for deletion in edit mode.
 */
public interface EditModeAdapter
{
	/**
	 * Told the number of checked rows whenever a row is checked or unchecked.
	 */
	interface OnCheckedChanged
	{
		void onCheckedChanged(int checkedCount);
	}

	/**
	 * @return the positions of the checked rows
	 */
	@NonNull
	int[] getEventsToDelete();

	void clearChecked();
}
