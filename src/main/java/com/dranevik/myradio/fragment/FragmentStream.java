/*
 * Drives a streaming player service from one screen and mirrors what the service reports. The play
 * button toggles between starting the service, with an intent whose extras come from the
 * configured stream constants, and stopping it; the static PlayerService.isStartedPlay flag
 * decides which. The service answers with broadcasts that PlayerBroadcast turns into calls to
 * updateSong, which posts icon and text changes through mUIHandler. The receiver is registered in
 * onResume and unregistered in onDestroy. isAllowPressPlay is shared between the button and the
 * receiver and ignores presses from the moment a start is requested until the service broadcasts
 * play, stop or an exception.
 */
package com.dranevik.myradio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ypyproductions.abtractclass.fragment.DBFragment;
import com.ypyproductions.net.task.IDBConstantURL;
import com.ypyproductions.utils.ApplicationUtils;
import com.ypyproductions.utils.StringUtils;
import com.dranevik.myradio.MainActivity;
import com.dranevik.myradio.R;
import com.dranevik.myradio.constanst.IMyRadiosConstants;
import com.dranevik.stream.IStreamConstants;
import com.dranevik.stream.PlayerService;

public class FragmentStream extends DBFragment implements IMyRadiosConstants,IStreamConstants,IDBConstantURL
{
    public static final String TAG = FragmentStream.class.getSimpleName();
    private MainActivity mContext;
    private Handler       mUIHandler = new Handler();

    private TextView    mTvSongs;
    private TextView    mTvStatus;
    private PlayerBroadcast  mPlayerBroadcast;
    private Button      mBtnPlay;
    private SeekBar mSeekBar;
    private AudioManager mAudioManager;
    /**
     * Cleared by onActionPlay when a start is requested and set again by the receiver, so a second
     * tap cannot start the service twice while it connects.
     */
    private boolean isAllowPressPlay=true;





    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_stream, container, false);
    }

    @Override
    public void findView()
    {
        mContext= (MainActivity)getActivity();
        mTvStatus=mRootView.findViewById(R.id.tv_status);
        mTvSongs=mRootView.findViewById(R.id.tv_song);
        mBtnPlay=mRootView.findViewById(R.id.btn_play);
        mSeekBar=mRootView.findViewById(R.id.seek_volumne);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);


        // Only a move by the user changes the stream volume; a programmatic setProgress does not.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser)
                {
                    setVolumne(progress);
                }
            }
        });

        // Runs after the listener is attached; this initial setProgress is not from the user, so
        // it leaves the stream volume as it is.
        updateVolumne();

        mBtnPlay.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onActionPlay();

            }
        });
        mTvStatus.setText("");
        mTvSongs.setText("");
        if(PlayerService.isStartedPlay)
        {
            // If the service is already playing when the view is rebuilt, STATUS_STOP as the
            // button argument shows the pause icon and the status reads "State: Play" instead of
            // auto-playing again.
            updateSong(STATUS_STOP,String.format(FORMAT_INFO_STATE, STATUS_PLAY),"");
        }
        else
        {
            if( AUTO_PLAY)
            {
                onActionPlay();
            }
        }
    }

    /**
     * Converts the current music-stream volume into a 0–100 seek bar percentage, e.g. volume 7 of
     * max 15 gives 100*7/15 = 46.67, truncated to 46.
     */
    private void updateVolumne()
    {
        int currentVolumne = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int mMaxVolumne = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        int percent = (int) (100.0F * currentVolumne / mMaxVolumne);
        mSeekBar.setProgress(percent);

    }

    /**
     * Offline taps show the activity's dialog with id 1 and change nothing; online taps start or
     * stop according to PlayerService.isStartedPlay, swapping the button icon before the service
     * reports back.
     */
    public void onActionPlay()
    {

        if(isAllowPressPlay)
        {
            if(!ApplicationUtils.isOnline(mContext))
            {
                mContext.showDialogFragment(1);
            }
            else
            {
                if(!PlayerService.isStartedPlay)
                {
                    this.isAllowPressPlay=false;
                    mBtnPlay.setBackgroundResource(R.drawable.icon_pause);
                    onPlayStream();
                }
                else
                {
                    this.isAllowPressPlay=true;
                    mBtnPlay.setBackgroundResource(R.drawable.icon_play);
                    onStopStream();
                }
            }
        }
    }



    @Override
    public void onResume()
    {
        super.onResume();
        // mContext is only set in findView, so this guard skips the work if the view has not been
        // built yet.
        if(mContext!=null)
        {
            if (!ApplicationUtils.isOnline(mContext))
            {
                mContext.showDialogFragment(1);
                Intent mIntent=new Intent(mContext, PlayerService.class);
                // Going offline while away also stops any running playback.
                mContext.stopService(mIntent);

            }
            else
            {
                registerBroadcastReceiver();
            }
        }

    }

    public void registerBroadcastReceiver()
    {
        // The null check keeps repeated resumes from registering a second receiver; onDestroy
        // clears the field so a new instance can be registered later.
        if(mPlayerBroadcast==null)
        {
            mPlayerBroadcast=new PlayerBroadcast();
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(INTENT_EXCEPTION);
            mIntentFilter.addAction(INTENT_PLAY);
            mIntentFilter.addAction(INTENT_STOP);
            mIntentFilter.addAction(INTENT_BUFFERING);
            mIntentFilter.addAction(INTENT_UPDATE_SONG);
            mContext.registerReceiver(mPlayerBroadcast, mIntentFilter);
        }
    }

    /**
     * Maps a 0–100 percentage back to a stream volume step, e.g. 46 with max 15 gives 0.46*15 =
     * 6.9, truncated to 6.
     */
    public void setVolumne(int volumne)
    {
        int mMaxVolumne = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        double factor = volumne/100.0;
        double mSettingVolumne = factor*mMaxVolumne;
        mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, (int)(mSettingVolumne), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

    }

    public void onPlayStream()
    {
        // Only MP3 or AAC, compared ignoring case, lets playback start; any other or empty value
        // shows a toast, stops the service and resets the icon to play.
        if(StringUtils.isEmptyString(TYPE_AUDIO_STREAM)||(!TYPE_AUDIO_STREAM.equalsIgnoreCase("MP3")&&!TYPE_AUDIO_STREAM.equalsIgnoreCase("AAC")))
        {
            mContext.showToast("Please enter TYPE_SOURCE_STREAM from IMyRadiosConstants.java.Please note that : TYPE_SOURCE_STREAM is only MP3 or AAC");
            onStopStream();
            mBtnPlay.setBackgroundResource(R.drawable.icon_play);

        }
        else
        {

            Intent mIntent=new Intent(mContext, PlayerService.class);
            mIntent.putExtra(KEY_URL_PLAY,URL_STREAM);
            mIntent.putExtra(KEY_URL_ROOT_STREAM,URL_ROOT_STREAM);
            if(TYPE_AUDIO_STREAM.equalsIgnoreCase("MP3"))
            {
                mIntent.putExtra(KEY_TYPE_STREAM,TYPE_STREAM_MP3);
            }
            else
            {
                if(TYPE_AUDIO_STREAM.equalsIgnoreCase("AAC"))
                {
                    mIntent.putExtra(KEY_TYPE_STREAM,TYPE_STREAM_AAC);
                }
            }
            // A source type other than Shoutcast or Icecast adds no KEY_SOURCE_STREAM extra at
            // all.
            if(TYPE_SOURCE_STREAM.equalsIgnoreCase("Shoutcast"))
            {
                mIntent.putExtra(KEY_SOURCE_STREAM,TYPE_SHOUT_CAST);
            }
            else
            {
                if(TYPE_SOURCE_STREAM.equalsIgnoreCase("Icecast"))
                {
                    mIntent.putExtra(KEY_SOURCE_STREAM,TYPE_ICE_CAST);
                }
            }
            // The default info text is also compared against song updates in PlayerBroadcast, so
            // both places must build it the same way.
            mIntent.putExtra(KEY_DEFAULT_INFO,getDefaultInfo());
            mContext.startService(mIntent);
        }


    }

    /**
     * Fills the format_info_default string resource with the app name.
     */
    private String getDefaultInfo()
    {
        return String.format(getString(R.string.format_info_default),getString(R.string.app_name));
    }

    /**
     * Clears the song line and shows "State: Stop" before asking the system to stop the service.
     */
    public void onStopStream()
    {
        mTvSongs.setText("");
        mTvStatus.setText(String.format(FORMAT_INFO_STATE, STATUS_STOP));
        Intent mIntent=new Intent(mContext, PlayerService.class);
        mContext.stopService(mIntent);

    }


    /**
     * statusBt chooses the icon: STATUS_STOP shows the pause icon, any other value shows play.
     * Work is queued on mUIHandler, whose queued runnables onDestroy removes.
     */
    public void updateSong(final String statusBt,final String status,final String songTitle)
    {
        mUIHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if(statusBt.equals(STATUS_STOP))
                {
                    mBtnPlay.setBackgroundResource(R.drawable.icon_pause);
                }
                else
                {
                    mBtnPlay.setBackgroundResource(R.drawable.icon_play);
                }
                mTvSongs.setText(songTitle);
                mTvStatus.setText(status);

            }
        });

    }



    /**
     * Translates each service broadcast into a UI update; play, stop and exception also re-enable
     * the play button, and stop and exception additionally stop the service.
     */
    private class PlayerBroadcast extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent!=null)
            {
                try
                {
                    String action=intent.getAction();
                    if(action.equals(INTENT_PLAY))
                    {
                        isAllowPressPlay=true;
                        String keyInfo=intent.getStringExtra(KEY_INFO);
                        updateSong(STATUS_STOP,String.format(FORMAT_INFO_STATE, keyInfo),"");

                    }
                    else
                    {
                        if(action.equals(INTENT_STOP))
                        {
                            String keyInfo=intent.getStringExtra(KEY_INFO);
                            updateSong(STATUS_PLAY,String.format(FORMAT_INFO_STATE, keyInfo),"");
                            isAllowPressPlay=true;

                            // Stopping the service here as well as in the service's own shutdown
                            // keeps isStartedPlay and the button consistent after a stream ends.
                            Intent mIntent=new Intent(mContext, PlayerService.class);
                            mContext.stopService(mIntent);

                        }
                        else
                        {
                            if(action.equals(INTENT_EXCEPTION))
                            {
                                String keyInfo=intent.getStringExtra(KEY_INFO);

                                updateSong(STATUS_PLAY,String.format(FORMAT_INFO_STATE, keyInfo),"");
                                isAllowPressPlay=true;
                                // Shows an error toast in addition to the state line, which
                                // carries the service's KEY_INFO text.
                                mContext.showToast(R.string.title_channel_error);
                                Intent mIntent=new Intent(mContext, PlayerService.class);
                                mContext.stopService(mIntent);
                            }
                            else
                            {
                                if(action.equals(INTENT_UPDATE_SONG))
                                {
                                    String keyInfo=intent.getStringExtra(KEY_INFO);

                                    // When KEY_INFO equals the default info that onPlayStream sends,
                                    // the song line stays empty.
                                    if(keyInfo.equals(getDefaultInfo()))
                                    {
                                        updateSong(STATUS_STOP,String.format(FORMAT_INFO_STATE, STATUS_PLAY),"");
                                    }
                                    else
                                    {
                                        updateSong(STATUS_STOP,String.format(FORMAT_INFO_STATE, STATUS_PLAY),keyInfo);
                                    }

                                }

                                else
                                {
                                    if(action.equals(INTENT_BUFFERING))
                                    {
                                        String keyInfo=intent.getStringExtra(KEY_INFO);
                                        // The status line shows the service's buffering text, e.g.
                                        // "Buffering: 40%" if KEY_INFO were "40%", while the pause
                                        // icon stays visible.
                                        updateSong(STATUS_STOP,String.format(FORMAT_INFO_BUFFERING, keyInfo),"");

                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops pending updateSong runnables so none reach the views after the fragment is
        // destroyed.
        mUIHandler.removeCallbacksAndMessages(null);
        if(mPlayerBroadcast!=null)
        {
            mContext.unregisterReceiver(mPlayerBroadcast);
            mPlayerBroadcast=null;
        }

    }

}
