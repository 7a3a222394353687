/*
 * Lets the user build a list of message recipients as bubbles in an address bar, by typing
 * addresses separated by ", " or by picking numbers from a contact list that is filtered by the
 * typed text. Each accepted address is resolved to a canonical form, which goes into one list,
 * while its display name goes into a parallel list at the same index, and a bubble is added to the
 * bar. The bar's first child is not a bubble, so list entry i is bar child i+1. Adding an address
 * already in the list removes it instead. A delete press on an empty input first highlights the
 * last bubble, then focuses or removes it, with mDelCount carrying the step between presses. The
 * view can collapse to one text line of display names and expand back.
 */
package cz.dorvezo.softphone.message;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.contact.Contact;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.PhoneNumberAdapter;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.softphone.widget.TopBar;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also receives taps from the embedded contact list through onContactClicked, so a chosen number
 * goes through the same addNumberToListRecipients path as typed input.
 */
public class AddressView extends RelativeLayout implements ContactAdapter.OnContactClicked {

    /**
     * Typed input is split on this separator to find where one address ends, and display names are
     * joined with it for the collapsed text line, so changing it changes both parsing and display.
     */
    public static final String RECIPIENT_SEPARATE_SHOW = ", ";

    private Activity mActivity;
    Permission mContactPermission = Permission.fromStrings(Manifest.permission.READ_CONTACTS);
    /**
     * Canonical addresses, one per bubble, in bubble order; getRecipientsList hands out this list.
     */
    private List<String> mListCanonical;
    /**
     * Display names at the same indexes as mListCanonical; removeChild drops one index from both
     * lists, so the two must stay the same length.
     */
    private List<String> mListHumanReadable;
    private int mColor;
    private View mAddressView;
    private AddressLayout mAddressLayout;
    private AddressEditText mAddressInput;
    private ImageButton mBackButton;
    private FloatActionButton mDeleteButton;
    private ContactListView mContactList;
    private TextView mRecipientsView;
    private InputMethodManager mInputMethodManager;

    private TopBar.OnBackClickListener mOnBackClickListener;

    /**
     * Counts delete presses made while the input is empty. At 1 the last bubble is only
     * highlighted; at 2 it has focus. It goes back to 0 when a bubble is removed or added.
     */
    private int mDelCount;

    private OnAddressListener mOnAddressListener;

    public interface OnAddressListener {
        void onAddressClicked();
    }

    View.OnClickListener mBackClickListener = view -> {
        if (mOnBackClickListener != null) {
            mOnBackClickListener.onBackClicked();
        }
    };
    /**
     * Handles the on-screen delete button. If handleDelKey declines because text is present or
     * there are no bubbles, a DEL down and up pair is sent to the input to erase one character.
     * Otherwise, starting from mDelCount 0, the first press sets it to 1 and highlights the last
     * bubble, and the second raises it to 2, which passes the check below and removes that bubble
     * at once.
     */
    View.OnClickListener mDeleteKeyClickListener = view -> {
        if (!handleDelKey()) {
            mAddressInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
            mAddressInput.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
        } else {
            if (mDelCount > 1) {
                // The last child is the newest bubble. Its tag holds its canonical address, and
                // its list index is its child index minus one.
                View child = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
                String myTag = (String) child.getTag();
                removeChild(mAddressLayout.indexOfChild(child) - 1, myTag);
                mDelCount = 0;
            }
        }
    };

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.address_layout, this);

        // The view must be inflated in a context of the app's Activity class; any other context
        // fails this cast.
        mActivity = (Activity) getContext();
        mListCanonical = new ArrayList<>();
        mListHumanReadable = new ArrayList<>();
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mAddressView = findViewById(R.id.address_layout);
        mBackButton = findViewById(R.id.back_btn);
        mDeleteButton = findViewById(R.id.delete_btn);
        mAddressInput = findViewById(R.id.address_input);
        mAddressLayout = findViewById(R.id.addressbar);
        mContactList = findViewById(R.id.contactListView);
        mRecipientsView = findViewById(R.id.address_text);
        mColor = AndroidUtil.getColor(R.color.address_bubble_bg);
        int colorPressedBg = AndroidUtil.getColor(R.color.call_action_button_pressed_bg);

        mBackButton.setButtonBackground(Color.TRANSPARENT);
        mBackButton.setBackgroundRippleColor(colorPressedBg, 1);
        Drawable icon = DrawableUtil.getRtlMirroredDrawable(AndroidUtil.getDrawable(R.drawable.ic_arrow_back_24dp));
        mBackButton.setLayoutDimensions(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        mBackButton.setIconDrawable(icon);

        mDeleteButton.setBackgroundRippleColor(colorPressedBg, 1);
        Drawable deleteIcon = AndroidUtil.getDrawable(R.drawable.ic_close_24dp);
        mDeleteButton.setLayoutDimensions(deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
        mDeleteButton.setIconDrawable(deleteIcon);

        mBackButton.setOnClickListener(mBackClickListener);
        mDeleteButton.setOnClickListener(mDeleteKeyClickListener);

        Util.setEditTextCursorColor(mAddressInput, AndroidUtil.getColor(R.color.address_hint_color));

        mRecipientsView.setOnClickListener(view -> showRecipientsInBubble());

        // Leaving the input commits whatever text remains: it is split on the separator, each part
        // is added as its own recipient, and the input is cleared.
        mAddressInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                String input = getInputAddress();
                if (!TextUtils.isEmpty(input)) {
                    String[] array = input.split(RECIPIENT_SEPARATE_SHOW);
                    for (String address : array) {
                        addNumberToListRecipients(address);
                    }
                    mAddressInput.setText("");
                }
            } else {
                // Posted so that the keyboard request runs after the focus change has been
                // processed.
                mAddressInput.post(() -> mInputMethodManager.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT));
            }
        });
        mAddressInput.requestFocus();

        mActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // DEL presses on the input only advance the highlight and focus steps. Removal happens in
        // the focused bubble's own key listener on the next DEL.
        mAddressInput.setOnSoftKeyListener(event -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                handleDelKey();
            }
        });

        mAddressInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Typing the separator commits an address: in "alice, " the last separator is at
                // index 5, so "alice" is added. Without a separator, the text filters the contact
                // list.
                int index = s.toString().lastIndexOf(RECIPIENT_SEPARATE_SHOW);
                if (index == -1) {
                    mContactList.updateQueryString(s.toString());
                } else {
                    String input = s.toString().substring(0, index);
                    if (!TextUtils.isEmpty(input)) {
                        addNumberToListRecipients(input);
                    }
                    // Clearing the text runs this watcher again with an empty string, which has no
                    // separator and so resets the contact list filter.
                    mAddressInput.setText("");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignored.
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignored.
            }
        });
        mContactList.setOnContactClicked(this);
    }

    public void setOnAddressListener(OnAddressListener listener) {
        mOnAddressListener = listener;
    }

    /**
     * Builds one recipient bubble labelled with the name. It shows the contact photo when a
     * contact id is known; otherwise the drawable is built from the name and the canonical
     * address.
     */
    private View createRecipientsBubble(ContactId contactId, String displayName, String canonical,
                                        int handle) {
        // Inflated without a parent; the bubble gets its layout params when it is added to the
        // address layout.
        View view = mActivity.getLayoutInflater().inflate(R.layout.address_bubble, null);
        TextView name = view.findViewById(R.id.name_view);
        ImageView thumbnail = view.findViewById(R.id.photo_view);
        view.setBackground(DrawableUtil.getRoundRect(mColor, Units.dp(15.0F)));

        thumbnail.setImageDrawable(ContactDrawable.getContactDrawable(
                contactId != null ? DrawableUtil.getContactPhoto(contactId) : null, displayName, canonical));
        name.setText(displayName);
        // The tag lets the delete button find this bubble's canonical address.
        view.setTag(canonical);
        //Check delete action
        view.setOnKeyListener((v, keyCode, event) -> {
            // Every DEL event is consumed, down and up, but removal happens only on ACTION_DOWN
            // while this bubble has focus.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (v.isFocused()) {
                    // The child index minus one gives the list index, because the layout's first
                    // child is not a bubble.
                    int index = mAddressLayout.indexOfChild(v) - 1;
                    removeChild(index, canonical);
                    mDelCount = 0;
                }
                return true;
            }
            return false;
        });

        view.setClickable(true);

        return view;
    }

    /**
     * Turns one typed or picked address into a recipient. If the canonical form is already listed,
     * that entry is removed rather than added again, so picking the same contact twice toggles it
     * off. A new entry gets a bubble, both lists grow by one, and the address listener is told.
     */
    public void addNumberToListRecipients(String input) {

        final String uri = input.trim();
        // Returns here when nothing usable is left after stripping, so input made only of spaces
        // adds nothing.
        final String number = Utils.stripNumber(input.trim(), uri);
        //check empty number
        if (TextUtils.isEmpty(number)) {
            return; //not add number
        }

        // The raw input is matched here. The displayName and contactId fields are read below, and
        // a match with no name falls back to the input text.
        StreamParty streamParty = new StreamParty();
        streamParty.setCurrentTransportUri(input);
        streamParty.match(null);

        String displayName;
        if (!TextUtils.isEmpty(streamParty.displayName)) {
            //contact.displayName
            displayName = streamParty.displayName;
        } else {
            //input
            displayName = input;
        }
        // Resolves the stripped number to the canonical form that is used for the duplicate check
        // and returned to callers.
        ResolvedPeerAddress address = new ResolvedPeerAddress(number);
        try {
            final String canonical = address.get();
            // The loop finds the first matching index, which is also the bubble's child position
            // minus one.
            if (mListCanonical.contains(canonical)) {
                int indexRemove = -1;
                for (int i = 0; i < mListCanonical.size(); i++) {
                    if (mListCanonical.get(i).equals(canonical)) {
                        indexRemove = i;
                        break;
                    }
                }
                removeChild(indexRemove, canonical);
            } else {
                if (TextUtils.isEmpty(displayName)) {
                    displayName = address.getHumanReadable();
                }
                // A delete press before this marked the bubble that was last; it is unmarked, so
                // the new one takes two presses of its own.
                if (mDelCount > 0 && mAddressLayout.getChildCount() > 1) {
                    mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1).setBackground(
                            DrawableUtil.getRoundRect(mColor, Units.dp(15.0F)));
                }
                mDelCount = 0;
                mAddressLayout.addView(createRecipientsBubble(streamParty.contactId, displayName, canonical,
                        streamParty.hashCode()));
                final ContactId contactId = streamParty.contactId;
                // Once any bubble exists the hint is cleared; removeChild sets the lbl_to hint
                // back when the last bubble goes.
                if (mAddressLayout.getChildCount() > 1) {
                    mAddressInput.setHint("");
                }
                mListCanonical.add(canonical);
                mListHumanReadable.add(displayName);

                if (mOnAddressListener != null) {
                    mOnAddressListener.onAddressClicked();
                }
            }
        } finally {
            // Closing in finally releases the resolved address even when get() throws.
            if (Collections.singletonList(address).get(0) != null) {
                address.close();
            }
        }
    }

    private void showRecipientsInBubble() {
        mAddressLayout.setVisibility(VISIBLE);
        mAddressInput.requestFocus();
        mRecipientsView.setVisibility(GONE);
        mContactList.setVisibility(VISIBLE);
    }

    /**
     * Collapses the bar into one text line. The line shows the display names joined by the
     * separator as its hint, or the lbl_to string when there are none, and the contact list is
     * hidden.
     */
    public void showRecipientsInText() {
        mAddressLayout.setVisibility(GONE);
        String listRecipients = getRecipients();
        mRecipientsView.setHint(TextUtils.isEmpty(listRecipients) ?
                mActivity.getString(R.string.lbl_to) : listRecipients);
        mRecipientsView.setVisibility(VISIBLE);
        mContactList.setVisibility(GONE);
    }

    public void onDestroy() {
    }

    private String getInputAddress() {
        return mAddressInput.getText().toString().trim();
    }

    public void setAddressViewBackgroundColor(int color) {
        mAddressView.setBackgroundColor(color);
    }

    /**
     * childIndex is a list index, and the matching bubble sits one child further on. A child count
     * of one afterwards means no bubbles remain.
     */
    private void removeChild(int childIndex, String canonical) {
        mListCanonical.remove(childIndex);
        mListHumanReadable.remove(childIndex);
        mAddressLayout.removeView(mAddressLayout.getChildAt(childIndex + 1));
        if (mAddressLayout.getChildCount() == 1) {
            mAddressInput.setHint(mActivity.getString(R.string.lbl_to));

        }
    }

    //Focus on the last remove bubble
    private boolean handleDelKey() {
        // Acts only when the input is empty and at least one bubble exists, and then returns true
        // so callers skip normal character deletion. At mDelCount 0 it paints the last bubble with
        // the delete colour. A later press, or any press while that bubble already has focus,
        // moves focus to the bubble so its key listener can remove it.
        View lastChild = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
        if (TextUtils.isEmpty(getInputAddress()) && mAddressLayout.getChildCount() > 1) {
            if (mDelCount == 1 || lastChild.hasFocus()) {
                lastChild.requestFocus();
            } else {
                lastChild.setBackground(DrawableUtil.getRoundRect(
                        AndroidUtil.getColor(R.color.address_bubble_del_bg),
                        Units.dp(15.0F)));
            }
            mDelCount++;
            return true;
        }

        return false;
    }

    /**
     * Joins the display names with the separator and trims the trailing one. For example, ["Ann",
     * "Bob"] builds "Ann, Bob, " (10 chars); that is longer than 2, so the last 2 are cut to give
     * "Ann, Bob". An empty list yields an empty string.
     */
    private String getRecipients() {
        StringBuilder output = new StringBuilder();
        for (String recipient : mListHumanReadable) {
            output.append(recipient);
            output.append(RECIPIENT_SEPARATE_SHOW);
        }
        if (output.length() > RECIPIENT_SEPARATE_SHOW.length()) {
            output.delete(output.length() - RECIPIENT_SEPARATE_SHOW.length(), output.length());
        }

        return output.toString();
    }

    public void setOnBackClickListener(TopBar.OnBackClickListener onBackClickListener) {
        mOnBackClickListener = onBackClickListener;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes alter this view's recipients.
     */
    public List<String> getRecipientsList() {
        return mListCanonical;
    }

    /**
     * Replaces only the canonical list; the display-name list and the bubbles are left as they
     * are.
     */
    public void setRecipientsList(List<String> listRecipients) {
        mListCanonical = listRecipients;
    }

    public void setNextFocusDown(int viewId) {
        mAddressInput.setNextFocusDownId(viewId);
    }

    /**
     * Contacts without phones are ignored. A contact with one phone is added directly, and one
     * with several opens a chooser dialog. The input is then cleared and refocused so typing can
     * continue.
     */
    @Override
    public void onContactClicked(@NonNull Contact contact, @NonNull ContactAdapter.ClickType clickType) {
        if (contact == null)
            return;
        if (contact.getPhones() == null || contact.getPhones().size() == 0)
            return;
        if (contact.getPhones().size() > 1) {
            displayContactListDialog(contact);
        } else {
            addNumberToListRecipients(contact.getPhones().get(0).uri);
            mAddressInput.setText("");
            mAddressInput.requestFocus();
        }
    }

    /**
     * Lists the contact's numbers in a dialog. Tapping one adds it in the same way as a
     * single-phone contact and closes the dialog.
     */
    private void displayContactListDialog(@NonNull Contact contact) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        final View root = mActivity.getLayoutInflater().inflate(R.layout.contact_select, null);
        dialogBuilder.setView(root);
        final ListView phoneList = root.findViewById(R.id.phone_list);
        final TextView contactName = root.findViewById(R.id.contact_name);
        contactName.setText(contact.getDisplayName());
        phoneList.setAdapter(new PhoneNumberAdapter(mActivity, contact));
        final AlertDialog dialog = dialogBuilder.create();
        phoneList.setOnItemClickListener((parent, view, position, id) -> {
            addNumberToListRecipients(contact.getPhones().get(position).uri);
            mAddressInput.setText("");
            mAddressInput.requestFocus();
            dialog.dismiss();
        });
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }
}
