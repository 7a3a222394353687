/*
 * A record button and elapsed-time label for voice messages. A click does not record by itself: it
 * asks the listener to start or stop, depending on Instance.Recording.isRecording, and the host
 * then calls startVoiceRecording or stopVoiceRecording. Starting writes an opus file at a new path
 * and shows the timer. A runnable on the shared main handler advances the timer every 200 ms until
 * recording stops.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.DateTimeUtils;

import java.io.File;

public class VoiceRecorderView extends RelativeLayout
{

    /**
     * Milliseconds counted by timer ticks, not read from the recorder; the label shows whole
     * seconds, so after seven ticks 1400 / 1000 = 1 shows one second.
     */
    private int mCurrentProgress;

    interface OnVoiceRecordingClickListener
    {
        void onVoiceRecordingStartClicked();
        void onVoiceRecordingStopClicked();
    }

    private FloatActionButton mRecordView;
    private TextView mTimerView;
    OnVoiceRecordingClickListener mOnVoiceRecordingClickListener;
    File mRecordingPath;

    /**
     * Kept in one field so removeCallbacks can match the same Runnable that postDelayed queued.
     */
    Runnable mRecorderRunnable = this::updateRecordingTimer;

    public void setOnVoiceRecordingClickListener(
            OnVoiceRecordingClickListener onVoiceRecordingClickListener )
    {
        mOnVoiceRecordingClickListener = onVoiceRecordingClickListener;
    }

    public File getRecordingPath()
    {
        return mRecordingPath;
    }

    public void setRecordingPath( File recordingPath )
    {
        mRecordingPath = recordingPath;
    }

    /** Cached DateTimeUtils */
    private DateTimeUtils  mDateTimeUtils;

    public VoiceRecorderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate( R.layout.voice_recorder_view, this );
        mRecordView = findViewById( R.id.record_view );
        mTimerView = findViewById( R.id.timer_view );

        mRecordView.setOnClickListener( v -> this.onRecordClicked() );

        mRecordView.setVisibility( View.VISIBLE );
        Drawable expandingButtonDrawable = AndroidUtil.getDrawable( R.drawable.ic_record_48dp );
        // The button is sized to the icon's intrinsic width and height.
        mRecordView.setLayoutDimensions( expandingButtonDrawable.getIntrinsicWidth(),
                                         expandingButtonDrawable.getIntrinsicHeight() );
        mRecordView.setIconDrawable( expandingButtonDrawable );
        mRecordView.setButtonBackground( AndroidUtil.getColor( R.color.call_action_button_circle_pressed_bg ) );

        mDateTimeUtils = new DateTimeUtils();
    }

    public void startVoiceRecording()
    {
        mRecordingPath = MediaUtils.getRecordingFilePath();
        // On success the counter restarts at zero, and the first tick is queued 200 ms later.
        if( Instance.Recording.start( mRecordingPath, "opus" ))
        {
            mTimerView.setVisibility( View.VISIBLE );
            mRecordView.playBackgroundAnimation( AndroidUtil.getColor( R.color.record_color ) );
            mCurrentProgress = 0;
            mTimerView.setText( DateTimeUtils.formatDuration( mCurrentProgress / 1000 ) );
            AndroidUtil.handler.postDelayed( mRecorderRunnable, 200 );
        }
        else
        {
            // If starting fails, the listener gets the stop callback, as if the user had stopped;
            // with no listener the failure goes unreported.
            if ( mOnVoiceRecordingClickListener != null )
            {
                mOnVoiceRecordingClickListener.onVoiceRecordingStopClicked();
            }
        }
    }

    public void stopVoiceRecording()
    {
        mTimerView.setVisibility( View.GONE );
        mRecordView.stopBackgroundAnimation();
        // The pending tick is removed, so a recording started within its delay runs one loop.
        AndroidUtil.handler.removeCallbacks( mRecorderRunnable );
        Instance.Recording.stop();

    }

    private void onRecordClicked()
    {
        if( mOnVoiceRecordingClickListener != null)
        {
            // The recorder's own state picks the action, so the view keeps no started flag of its
            // own.
            if( !Instance.Recording.isRecording() )
            {
                mOnVoiceRecordingClickListener.onVoiceRecordingStartClicked();
            }
            else
            {
                mOnVoiceRecordingClickListener.onVoiceRecordingStopClicked();
            }
        }
    }

    public void updateRecordingTimer()
    {
        // Once recording has stopped, the tick returns without rescheduling, which ends the loop.
        if (!Instance.Recording.isRecording())
        {
            return;
        }
        mCurrentProgress += 200;
        mTimerView.setText( DateTimeUtils.formatDuration( mCurrentProgress / 1000 ) );
        AndroidUtil.handler.postDelayed( mRecorderRunnable, 200 );
    }

}
