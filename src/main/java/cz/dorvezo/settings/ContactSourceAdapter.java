package cz.dorvezo.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The contact sources: a tap on an enabled source is told to the listener.
 */
public class ContactSourceAdapter extends DraggableAdapter
{
	public ContactSourceAdapter(@NonNull Context context, @NonNull OnStartDragListener dragStartListener, @NonNull String titleEnabled, @NonNull String titleDisabled, @Nullable ItemClickedListener listener)
	{
		super(context, dragStartListener, titleEnabled, titleDisabled, listener);
	}
}
