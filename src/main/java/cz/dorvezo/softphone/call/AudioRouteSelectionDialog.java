/*
 * Shows a dialog without a title that lists the call audio routes reported by Instance.Audio.
 * Tapping a route makes it the call audio route and closes the dialog.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.util.Util;

import java.util.ArrayList;

public class AudioRouteSelectionDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched once for each created view. A tapped list position is used directly as an index
        // into this same array, so the names must be added in array order.
        final AudioRoute[] audioRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        ArrayList<CharSequence> showName = new ArrayList<CharSequence>();
        for (AudioRoute audioRoute : audioRoutes){
            showName.add(Util.getFontSpannableString(Util.getAudioRouteName(audioRoute)));
        }
        ArrayAdapter<CharSequence> adapter =  new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_list_item_1,
                showName);
        ListView lv = new ListView(getActivity());
        lv.setAdapter(adapter);
        // The dialog closes after every tap, whichever route was chosen.
        lv.setOnItemClickListener((parent, v, position, id) -> {
            Instance.Audio.setCallAudioRoute(audioRoutes[position]);
            dismiss();
        });
        return lv;
    }
}
