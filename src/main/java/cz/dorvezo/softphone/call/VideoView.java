/*
 * Inflates the video_screen_bg layout into this LinearLayout and keeps its incoming video view.
 * setIncomingCall passes the call event straight to that view, which must exist in the layout for
 * the forward to work.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;

public class VideoView extends LinearLayout {
    private IncomingVideoCallView mIncomingVideoCallView;
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_screen_bg, this);
        this.mIncomingVideoCallView = findViewById(R.id.incoming_video_view);
    }

    public void setIncomingCall(@NonNull CallEvent callEvent){
        mIncomingVideoCallView.setCall( callEvent );
    }
}
