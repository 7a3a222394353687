/*
 * Draggable list widget that lets the user choose and order contact sources. Options from the JSON
 * spec become Item entries keyed by their value. The widget's stored value is a comma-separated
 * list of enabled values, and loadItems splits the entries into enabled and disabled groups from
 * it. A reorder reported by the adapter writes a new list back and rebuilds the groups. Tapping an
 * enabled source that names a form opens that form in PreferencesActivity.
 */
package cz.dorvezo.forms.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Util;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.settings.ContactSourceAdapter;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.HashMap;

public class ContactSourcesWidget extends cz.dorvezo.forms.widget.Item {

    public static class Attributes extends DraggableList.Attributes {
        public static final String OPTIONS = "options";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String VALUE = "value";
        public static final String FORM = "form";
    }

    /**
     * Keyed by option value, so a later option with the same value replaces an earlier one;
     * HashMap iteration does not keep the order of the spec.
     */
    private HashMap<String, Item> mContactSources = new HashMap<>();
    private static final Log LOG = Widget.createLog(ContactSourcesWidget.class);

    /**
     * One contact source: the base data holds title, description and value, and mForm names an
     * optional settings form for it.
     */
    public static class Item extends ItemData<String> {
        private String mForm;

        public String getForm() {
            return mForm;
        }

        public Item(String title, String description, String value, String form) {
            super(title, description, value, false, true);
            this.mForm = form;
        }

    }

    public ContactSourcesWidget(@Nullable Json.Dict dict) {
        super(LOG, dict);
        if (dict != null) {
            Json.Array options = Types.asArray(dict.get(Attributes.OPTIONS));
            if (options != null) {
                for (Json option : options) {
                    Json.Dict optionDict = option.asDict();
                    if (optionDict != null) {
                        // The value is both the map key and the token matched against the stored
                        // comma list.
                        final String value = Types.toString(optionDict.get(Attributes.VALUE));
                        mContactSources.put(value, new Item(Theme.getString(optionDict.get(Attributes.TITLE)),
                                Theme.getString(optionDict.get(Attributes.DESCRIPTION)), value, Types.toString(optionDict.get(Attributes.FORM))));
                    }
                }
            }

        }
    }

    @Override
    protected void loadItems() {
        mEnabledItems.clear();
        mDisabledItems.clear();
        // Example: a stored "a,b" gives ["a","b"]; an unset value becomes "" and splits to [""],
        // so no source is enabled unless its value is empty.
        String[] enabledItems = Types.toString(getValue(), "").split(",");
        for (Item item : mContactSources.values()) {
            // Enabled entries show their description and disabled ones hide it.
            if (Util.contains(enabledItems, item.getValue())) {
                mEnabledItems.add(item);
                item.setShowDescription(true);
            }
            else {
                mDisabledItems.add(item);
                item.setShowDescription(false);
            }
        }
    }

    @Override
    public void onOrderChanged(@NonNull String order) {
        // The adapter's order string may end in a comma, which is dropped; for example "a,b," is
        // stored as "a,b".
        valueChanged(order.endsWith(",") ? order.substring(0, order.length() - 1) : order);
        // The groups are rebuilt from the new value before the list on screen is told to redraw.
        loadItems();
        mAdapter.notifyDataSetChanged();
    }

    @NonNull
    @Override
    protected DraggableAdapter getAdapter() {
        // The adapter reports reorders back to this widget through onOrderChanged, and clicks
        // through mItemClickedListener.
        ContactSourceAdapter adapter = new ContactSourceAdapter(AndroidUtil.getContext(), mDragStartListener, getTitleEnabled(), getTitleDisabled(), mItemClickedListener);
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }

    /**
     * The primary and secondary actions behave the same: both go through
     * onItemSecondaryActionClicked.
     */
    DraggableAdapter.ItemClickedListener mItemClickedListener = new DraggableAdapter.ItemClickedListener() {
        @Override
        public void onItemPrimaryActionClicked(@NonNull final String item) {
            onItemSecondaryActionClicked(item);
        }

        @Override
        public void onItemSecondaryActionClicked(@NonNull final String item) {
            Item contactSource = mContactSources.get(item);
            String[] enabledItems = Types.toString(getValue(), "").split(",");
            // Only a source that is currently enabled and has a non-empty form opens a settings
            // screen; a tap on any other source does nothing.
            if (Util.contains(enabledItems, item) && !TextUtils.isEmpty(contactSource.getForm())) {
                // The screen is started from the application context and receives the form name,
                // with the source's title as its label.
                AndroidUtil.getContext().startActivity(new Intent(AndroidUtil.getContext(), PreferencesActivity.class)
                        .putExtra(PreferencesActivity.FORM_NAME, contactSource.getForm())
                        .putExtra(PreferencesActivity.LABEL, contactSource.getTitle()));
            }
        }
    };
}
