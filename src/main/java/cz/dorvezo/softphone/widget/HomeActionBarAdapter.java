/*
 * Switches the toolbar's controls as the home screen's selected fragment changes:
 * onFragmentSelected hides the previous fragment's controls and then shows the new one's, with
 * mFragment holding the current fragment between calls. A single SearchView is created in the
 * constructor, added to the toolbar's parent frame, swapped with the toolbar by showSearchView,
 * and given the history or contacts fragment as its listener. The wifi map button depends on two
 * things: the showWifiFinder preference, cached in mShowWifiFinder and refreshed through
 * onKeyChanged, and whether the keypad fragment is selected.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.util.CheatSheet;

import lombok.NonNull;

/**
 * Manages the toolbar controls and the search view for the selected fragment.
 */
public class HomeActionBarAdapter
        implements SearchView.BackPressListener,
        GuiContext.OnKeyChanged {

    private FrameLayout  mToolbarFrame;                 // Contains Toolbar and SearchView

    private Toolbar      mToolbar;
    private View         mSearchButton;
    private SearchView   mSearchView;
    private TextView     mHistoryFilter;
    private TextView     mContactFilter;
    private Fragment     mFragment;
    private boolean      mSearchViewShowing = false;
    private View         mWifiMapButton;
    private boolean      mShowWifiFinder;

    public SearchView getSearchView() {
        return mSearchView;
    }

    /**
     * The toolbar's parent must be a FrameLayout, or the cast below throws. The search view fills
     * that frame on top of the toolbar and starts GONE until a search is opened.
     */
    public HomeActionBarAdapter(Context context, Toolbar toolbar) {

        mToolbar = toolbar;

        // Get the frame containing the toolbar so the search view can be added to it
        mToolbarFrame = (FrameLayout) mToolbar.getParent();

        mSearchButton = mToolbar.findViewById(R.id.search_icon);
        mSearchButton.setOnClickListener(mockV -> showSearchView(true));

        // Hook up search view
        mSearchView = new SearchView(context);
        mSearchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSearchView.setVisibility(View.GONE);
        mToolbarFrame.addView(mSearchView);
        mSearchView.setBackPressListener(this);

        // History and contact filter configuration
        mHistoryFilter = toolbar.findViewById(R.id.button_history_filter);
        mContactFilter = toolbar.findViewById(R.id.button_contact_filter);

        CheatSheet.setup(mContactFilter);
        CheatSheet.setup(mHistoryFilter);

        // The preference is read once here and then kept current only through onKeyChanged, which
        // the registration at the end of the constructor enables.
        mShowWifiFinder = SoftphoneGuiContext.instance().showWifiFinder.get();
        mWifiMapButton = toolbar.findViewById(R.id.wifi_map_btn);
        CheatSheet.setup(mWifiMapButton);

        // Register for showWifiFinder changes
        GuiContext.instance().register(this, GuiContext.instance().showWifiFinder);
    }

    public boolean isSearchViewShowing() {
        return mSearchViewShowing;
    }

    public View getWifiMapButton() {
        return mWifiMapButton;
    }

    @Override
    public void onKeyChanged(Preferences.Key<?> key) {
        GuiContext g = GuiContext.instance();

        // Only the showWifiFinder key is acted on. The button becomes visible only while the
        // keypad fragment is selected. If the preference is turned on while another tab is
        // showing, the button stays hidden until showTabControls runs for the keypad.
        if (key.equals(g.showWifiFinder)) {
            mShowWifiFinder = g.showWifiFinder.get();

            if (mShowWifiFinder && mFragment instanceof KeypadFragment) {
                mWifiMapButton.setVisibility(View.VISIBLE);
            } else {
                if (mWifiMapButton.getVisibility() == View.VISIBLE)
                    mWifiMapButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The search view and the toolbar always take opposite states. The hidden one becomes
     * INVISIBLE rather than GONE, so it keeps its space in the frame. Closing the search clears
     * its input, so reopening it starts empty.
     */
    public void showSearchView(boolean visible) {
        mSearchView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mToolbar.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);

        if (visible) {
            mSearchView.startInput();
        } else {
            mSearchView.clear();
        }

        mSearchViewShowing = visible;
    }


    /**
     * Selecting the fragment that is already current returns early, which leaves the search state
     * untouched. On the first call mFragment is null, so only showTabControls runs.
     */
    public void onFragmentSelected(@NonNull Fragment newFragment) {
        if (mFragment == newFragment)
            return;

        // Clear the controls of the previous fragment
        if (mFragment != null) {
            clearLastTabControls(newFragment);
        }

        mFragment = newFragment;
        showTabControls();
    }

    /**
     * newFragment is used only to keep the search button when moving between history and contacts,
     * because both show it. For example, history to contacts leaves the button visible, while
     * history to keypad hides it.
     */
    private void clearLastTabControls(@NonNull Fragment newFragment) {
        if (mFragment instanceof HistoryFragment) {
            showSearchView(false);
            mSearchView.setSearchViewListener(null);
            mHistoryFilter.setVisibility(View.GONE);

            if (!(newFragment instanceof ContactsFragment))
                mSearchButton.setVisibility(View.GONE);
        }

        else if (mFragment instanceof KeypadFragment) {
            mWifiMapButton.setVisibility(View.GONE);
        }

        else if (mFragment instanceof ContactsFragment) {
            showSearchView(false);
            mSearchView.setSearchViewListener(null);

            if (!(newFragment instanceof HistoryFragment))
                mSearchButton.setVisibility(View.GONE);

            mContactFilter.setVisibility(View.GONE);
        }
    }

    /**
     * The current fragment is cast to its own type and becomes the search view's listener. The
     * contact filter appears only when ContactsFragment reports multiple contact sources.
     */
    private void showTabControls() {
        if (mFragment instanceof HistoryFragment) {
            mSearchButton.setVisibility(View.VISIBLE);
            mHistoryFilter.setVisibility(View.VISIBLE);
            mSearchView.setSearchViewListener((HistoryFragment) mFragment);
        }

        else if (mFragment instanceof KeypadFragment) {
            if (mShowWifiFinder)
                mWifiMapButton.setVisibility(View.VISIBLE);
        }

        else if (mFragment instanceof ContactsFragment) {
            mSearchButton.setVisibility(View.VISIBLE);

            if (ContactsFragment.isMultipleContactSources())
                mContactFilter.setVisibility(View.VISIBLE);

            mSearchView.setSearchViewListener((ContactsFragment) mFragment);
        }
    }

    public TextView getContactFilter() {
        return mContactFilter;
    }

    public TextView getHistoryFilterTextView() {
        return mHistoryFilter;
    }

    /**
     * A back press from the search view closes the search and clears its input, with the same
     * effect as showSearchView(false).
     */
    @Override
    public void onBackPressed() {
        showSearchView(false);
    }

    public interface HomeActionBarActivity {
        HomeActionBarAdapter getHomeActionBarAdapter();
    }

}
