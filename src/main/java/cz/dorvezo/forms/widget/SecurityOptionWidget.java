/*
 * Shows the cipher suites or elliptic curves that the engine registers for SDES, DTLS or TLS as
 * two draggable lists, enabled and disabled. The widget's stored value is a comma-separated list
 * of enabled names. loadItems splits the engine's registered names into the two lists by matching
 * them against that value. A reorder in the adapter stores the new order as the value. save first
 * writes the comma-joined disabled names into the GuiContext setting for the protocol and type,
 * then runs the base save.
 */
package cz.dorvezo.forms.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.ItemAdapter;
import cz.dorvezo.util.Types;

public class SecurityOptionWidget extends Item {
	private static final Log LOG = createLog(SecurityOptionWidget.class);
	
	public static class Type {
		public static final String CIPHER_SUITES = "cipher";
		public static final String ELLIPTIC_CURVES = "elliptic";
	}

	public static class Protocol {
		public static final String SDES = "sdes";
		public static final String DTLS = "dtls";
		public static final String TLS = "tls";
	}

	public static class Attributes extends Item.Attributes {
		public static final String PROTOCOL = "protocol";
		public static final String TYPE = "type";
	}
	
	protected String mProtocol;
	protected String mType;

	/**
	 * A protocol is required, so a null dictionary or one without a protocol throws. The type
	 * defaults to cipher suites when it is absent.
	 */
	public SecurityOptionWidget(@Nullable Json.Dict o) {
		super(LOG, o);
		
		if (o != null) {
			mProtocol = Types.getString(o.get(Attributes.PROTOCOL));
		}
		
		if (o != null)
			mType = Types.getString(o.get(Attributes.TYPE), Type.CIPHER_SUITES);

		if (mProtocol == null) 
			throw new IllegalArgumentException("Protocol type required");
	}
	
	/**
	 * The order string becomes the widget's value, which loadItems later reads back as the enabled
	 * names.
	 */
	@Override
	public void onOrderChanged(@NonNull String order) {
		valueChanged(order);
	}
	
    @Override
    protected void loadItems() {
    	// sort the registered items into enabled and disabled lists
    	mEnabledItems.clear();
    	mDisabledItems.clear();
		String[] registeredItems = new String[0];

		// An unknown protocol leaves the array empty, so both lists end up empty.
		switch (mProtocol) {
			case Protocol.SDES:
				registeredItems = Instance.Security.SDES.getAllCipherSuites().split(",");
				break;
			case Protocol.DTLS:
				registeredItems = Instance.Security.DTLS.getAllCipherSuites().split(",");
				break;
			case Protocol.TLS:
				// Only TLS looks at the type. For SDES and DTLS an elliptic type still loads
				// cipher suites.
				if (mType.equals(Type.ELLIPTIC_CURVES)) {
					registeredItems = Instance.Security.TLS.getAllNamedEllipticCurves().split(",");
				} else {
					registeredItems = Instance.Security.TLS.getAllCipherSuites().split(",");
				}
				break;
		}

		// An empty value splits to one empty string, which matches no registered name, so every
		// item is disabled. With a value of "A,B" and registered "A,C,B", the enabled list is A,B
		// in registered order and the disabled list is C.
		String[] enabledItems = Types.toString(getValue(), "").split(",");
		for (String item : registeredItems) {
			boolean enabled = false;
			for (String keyword : enabledItems) {
				if (item.equals(keyword)) {
					enabled = true;
					break;
				}
			}
			if (enabled) {
				mEnabledItems.add(new ItemData<>(item, item, false));
			} else {
				mDisabledItems.add(new ItemData<>(item, item, false));
			}
		}
    }

	// when user saves - get disabled items string and save it to preferences
	private void disablePrefKeysUpdate() {
		// join the items to a comma-separated string
		StringBuilder orderValue = new StringBuilder();
		// Every name gets a trailing comma, so disabled C and D give "C,D,", and no disabled items
		// give an empty string.
		for (ItemData data : mDisabledItems) {
			orderValue.append(data.getValue());
			orderValue.append(",");
		}
		String order = orderValue.toString();
		switch (mProtocol) {
			case Protocol.SDES:
				GuiContext.instance().sdesDisabledCipherSuites.set(order);
				break;
			case Protocol.DTLS:
				GuiContext.instance().dtlsDisabledCipherSuites.set(order);
				break;
			case Protocol.TLS:
				if (mType.equals(Type.ELLIPTIC_CURVES)) {
					GuiContext.instance().tlsDisabledNamedEllipticCurves.set(order);
				} else {
					GuiContext.instance().tlsDisabledCipherSuites.set(order);
				}
				break;
		}
	}
	
    @Override
    public void save(@NonNull Storage storage) {
		// The disabled setting is written before the base save stores the value.
		disablePrefKeysUpdate();
    	super.save(storage);
    }

    @Override
    @NonNull
    protected DraggableAdapter getAdapter() {
        final ItemAdapter adapter = new ItemAdapter(AndroidUtil.getContext(), mDragStartListener, getTitleEnabled(), getTitleDisabled(), null);
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }

}
