package cz.dorvezo.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Plain named items, e.g. cipher suites, that are only dragged.
 */
public class ItemAdapter extends DraggableAdapter
{
	public ItemAdapter(@NonNull Context context, @NonNull OnStartDragListener dragStartListener, @NonNull String titleEnabled, @NonNull String titleDisabled, @Nullable ItemClickedListener listener)
	{
		super(context, dragStartListener, titleEnabled, titleDisabled, listener);
	}
}
