/*
 * Plays an internet radio stream through the BASS native library inside a foreground Android
 * service. onStartCommand reads the play URL, stream type and source type from the intent and
 * calls startStream, which initializes the audio device, opens an AAC or MP3 URL stream and polls
 * its buffer every 50 ms until playback can begin. onLoadTitleSong then reads the stream's
 * metadata through a DBTask, refreshes the notification, broadcasts the title and reschedules
 * itself every 10 seconds on the shared Handler. Call listeners mute the channel during phone
 * calls, and each state change goes out as a broadcast. onDestroy tears down in order: stopStream,
 * cancel the title task and pending runnables, then free BASS.
 */
package com.dranevik.stream;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_AAC;
import com.ypyproductions.net.task.DBTask;
import com.ypyproductions.net.task.IDBTaskListener;
import com.ypyproductions.utils.ApplicationUtils;
import com.ypyproductions.utils.DBLog;
import com.ypyproductions.utils.StringUtils;
import com.dranevik.myradio.MainActivity;
import com.dranevik.myradio.R;
import com.dranevik.myradio.SplashActivity;
import com.dranevik.myradio.setting.SettingManager;

public class PlayerService extends Service implements IStreamConstants 
{
	public static final String 		TAG 					= PlayerService.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance: it blocks a second startStream, and onPostExcute
	 * checks it before publishing a fresh title.
	 */
	public static boolean			isStartedPlay					= false;
	/**
	 * Last non-empty title published; the fallback when a later poll yields no title.
	 */
	public String 					mOldSong				= "";

	/**
	 * Title parsed from the stream tags; the offline notification also passes it to
	 * SplashActivity.
	 */
	public String mDataSong = "";

	

	/**
	 * BASS channel handle, where 0 means no stream; setVolume, the call listeners and
	 * onLoadTitleSong do nothing to the channel while it is 0.
	 */
	private int 					mChannelHandle;
	private NotificationManager 	mNotificationManager;

	private String 			mPlayUrl;

	private String mRootStreamUrl;

	/**
	 * One Handler serves both the buffering poll and the title refresh, so destroyStream can
	 * cancel both through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Holds the latest title refresh so destroyStream can remove it before it runs.
	 */
	private Runnable mUpdateRunnable;

	/**
	 * Chooses between ShoutCast meta tags and IceCast OGG tags; -1 when the extra is absent, in
	 * which case no tags are read.
	 */
	private int mSourceStream;
	private DBTask mDoBaoTask;

	protected boolean isAllowResuming;

	/**
	 * Set when a call mutes the channel; the idle handler restores volume only while it is set.
	 * startStream clears it.
	 */
	protected boolean isPauseStreaming=true;

	/**
	 * Shown when no title has been read yet; the intent extra overwrites it and may leave it null.
	 */
	private String mDefaultInfo="XLFM Radio";

	private OutgoingReceiver mOutgoingReceiver;

	private PhoneStateListener mPhoneStateListener;

	private Runnable mPlayRunnable;

	/**
	 * Only TYPE_STREAM_AAC and TYPE_STREAM_MP3 lead to a stream being created.
	 */
	private int mTypeStream;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so the service can only be started, never bound.
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Kept for stopStream, which cancels NOTIFICATION_ID through it.
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// A restarted service may receive a null intent; then nothing is played.
		if(intent != null) 
		{
		  try 
		  {
			  mPlayUrl = intent.getStringExtra(KEY_URL_PLAY);
			  mDefaultInfo=intent.getStringExtra(KEY_DEFAULT_INFO);
			  mSourceStream=intent.getIntExtra(KEY_SOURCE_STREAM, -1);
			  mRootStreamUrl=intent.getStringExtra(KEY_URL_ROOT_STREAM);
			  mTypeStream=intent.getIntExtra(KEY_TYPE_STREAM, -1);
			  DBLog.d(TAG, "=============>mTypeStream="+mTypeStream);
			  DBLog.d(TAG, "=============>mPlayUrl="+mPlayUrl);
			  DBLog.d(TAG, "=============>mRootStreamUrl="+mRootStreamUrl);
			  DBLog.d(TAG, "=============>mSourceStream="+mSourceStream);
			  // Returns early, without going foreground, when the play URL or root stream URL is
			  // empty or the stream type is not positive.
			  if(StringUtils.isEmptyString(mPlayUrl)||StringUtils.isEmptyString(mRootStreamUrl)||mTypeStream<=0)
			  {
				  return super.onStartCommand(intent, flags, startId);
			  }
			  //create default notification for this service
			  startForeground(android.os.Process.myPid(), new Notification());
			  startStream();
		  } catch (Exception e)
		  {
			  e.printStackTrace();
			  // Any failure while starting is reported to the UI as STATUS_ERROR on
			  // INTENT_EXCEPTION.
			  Intent mIntent = new Intent(INTENT_EXCEPTION); 
			  mIntent.putExtra(KEY_INFO, STATUS_ERROR); 
			  sendBroadcast(mIntent);
		  }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void onInitAudioDevice()
	{
		// Asks for the default device at 44100 Hz. A failure is only logged, and startStream goes
		// on to create the stream anyway.
		if (!BASS.BASS_Init(-1, 44100, 0))
		{
			Exception e=new Exception(TAG+" Can't initialize device");
			e.printStackTrace();
		}else
		{
			BASS.BASS_SetConfig(21, 1);
			BASS.BASS_SetConfig(15, 0);
			String libPath = getApplicationInfo().nativeLibraryDir;
			DBLog.d(TAG, "=============>plugin path="+libPath);
			// The returned plugin handle is not kept; onDestroyAudioDevice releases plugins with
			// BASS_PluginFree(0).
			int aacplugin = BASS.BASS_PluginLoad(libPath + "/libbass_aac.so", 0);
		    if (aacplugin != 0)
		    	DBLog.d(TAG, "=============>plugin loaded");
		}
	}
	
	private void startStream()
	{
		// isStartedPlay is static, so a second start command while playing is ignored; only
		// stopStream, or a stream that can't be created, clears it.
		if(isStartedPlay)
		{
			Exception e=new Exception(TAG+" Streaming is playing");
			e.printStackTrace();
		}else
		{
			try
			{
				// The flag is set before any BASS work and cleared again only when no channel
				// could be created.
				isStartedPlay=true;
				onInitAudioDevice();
				// Frees a channel left from an earlier start on this instance before a new one is
				// opened.
				if (mChannelHandle != 0)
				{
					BASS.BASS_StreamFree(mChannelHandle);
				}
				mPlayRunnable = new Runnable()
				{
					
					@Override
					public void run()
					{
						// Multiplying before dividing keeps the integer percentage: 300000 bytes
						// buffered of 400000 gives 100*300000/400000 = 75, where dividing first
						// would give 0.
						long progress= 100 *BASS.BASS_StreamGetFilePosition(mChannelHandle, BASS.BASS_FILEPOS_BUFFER)
								/ BASS.BASS_StreamGetFilePosition(mChannelHandle, BASS.BASS_FILEPOS_END); // percentage of buffer filled
						
						// A connected position of 0 means the download has ended, so playback
						// starts even below the threshold.
						if (progress > MAX_PERCENT_BUFFERRING || BASS.BASS_StreamGetFilePosition(mChannelHandle, BASS.BASS_FILEPOS_CONNECTED) == 0) // over 75% full (or end of download)
						{
							     BASS.BASS_ChannelSetSync(mChannelHandle, BASS.BASS_SYNC_END, 0, mEndSync, 0); // set a sync to detect when the channel stops/ends									
								BASS.BASS_ChannelPlay(mChannelHandle, false); // start playing
								//sendBroadcast play status
								Intent mIntent = new Intent(INTENT_PLAY); 
								mIntent.putExtra(KEY_INFO, STATUS_PLAY); 
								sendBroadcast(mIntent);
								// The incoming-call listener is registered only once audio is
								// actually playing, while the outgoing receiver is registered as
								// soon as the channel exists.
								registerIncomingCall();
						}  else
						{
							//sendBroadcast buffering
							Intent mIntent = new Intent(INTENT_BUFFERING); 
							mIntent.putExtra(KEY_INFO, String.valueOf(progress) + "%"); 
							sendBroadcast(mIntent);
							mHandler.postDelayed(this,50);
						}
					}
				};
				if(mTypeStream==TYPE_STREAM_AAC)
				{
					mChannelHandle = BASS_AAC.BASS_AAC_StreamCreateURL(mPlayUrl, 0, 9699328, null, 0);	
				}else if(mTypeStream==TYPE_STREAM_MP3)
				{
					mChannelHandle = BASS.BASS_StreamCreateURL(mPlayUrl, 0, 9699328, null, 0);
				}
				DBLog.d(TAG, "=============>mChannelHandle="+mChannelHandle);
				// A handle of 0 means the stream could not be created; the play flag is cleared and
				// the UI is told to show the stopped state.
				if (mChannelHandle == 0)
				{
					isStartedPlay=false;
					Intent mIntent = new Intent(INTENT_EXCEPTION); 
					mIntent.putExtra(KEY_INFO, STATUS_STOP); 
					sendBroadcast(mIntent);		
				}else
				{
						isPauseStreaming=false;
						// The first buffer check runs 50 ms later; title loading starts right away
						// alongside it.
						mHandler.postDelayed(mPlayRunnable,50);
						onLoadTitleSong();
						//keep wifi awake while streaming
						 Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
						registerOutgoingCall();			
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Creates a new receiver on each call and keeps only the latest in mOutgoingReceiver, which
	 * stopStream unregisters.
	 */
	public void registerOutgoingCall()
	{
		try
		{
			IntentFilter intentFilter=new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
			mOutgoingReceiver = new OutgoingReceiver();
			registerReceiver(mOutgoingReceiver, intentFilter);	
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void registerIncomingCall()
	{
		mPhoneStateListener = new PhoneStateListener()
		{

			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				// mute while ringing, restore volume when the phone is idle again
				if (state == TelephonyManager.CALL_STATE_RINGING)
				{
					if (mChannelHandle != 0)
					{
						isPauseStreaming = true;
						setVolume(0);
					}
				} else if(state==TelephonyManager.CALL_STATE_IDLE)
				{
					// OutgoingReceiver sets isPauseStreaming too, so the idle state after an
					// outgoing call also restores the volume.
					if (mChannelHandle != 0&&isPauseStreaming)
					{
						isPauseStreaming = false;
						setVolume(1);
					}
				}
				super.onCallStateChanged(state, incomingNumber);
			
		}};
		try
		{
			TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null)
			{
				mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Unregisters both call listeners, resets the flags, drops the notifications and broadcasts
	 * STATUS_STOP. The BASS channel and device are left to destroyStream and onLoadTitleSong.
	 */
	private void stopStream()
	{
		stopForeground(true);
		try
		{
			DBLog.d(TAG, "===========>unregister outgoing call");
			if(mOutgoingReceiver!=null)
			{
				unregisterReceiver(mOutgoingReceiver);
				// Cleared so a second stopStream, as destroyStream runs after an offline stop,
				// skips unregistering.
				mOutgoingReceiver=null;
			}
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			try
			{
				TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (mgr != null&&mPhoneStateListener!=null)
				{
					mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Clearing the static flag lets a later start command play again.
			isStartedPlay=false;
			isPauseStreaming=false;
			mNotificationManager.cancel(NOTIFICATION_ID);
			Intent mIntent = new Intent(INTENT_STOP); 
			mIntent.putExtra(KEY_INFO, STATUS_STOP); 
			sendBroadcast(mIntent);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void destroyStream()
	{
		// The title task, the pending refresh and the buffering poll are cancelled before the audio
		// device is freed, so none reads mChannelHandle after BASS_Free.
		try
		{
			stopStream();
			stopForeground(true);
			if(mDoBaoTask!=null)
			{
				mDoBaoTask.cancel(true);
				mDoBaoTask=null;
			}
			if(mUpdateRunnable!=null)
			{
				mHandler.removeCallbacks(mUpdateRunnable);
				mUpdateRunnable=null;
			}
			mHandler.removeCallbacks(mPlayRunnable);
			onDestroyAudioDevice();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy()
	{
		destroyStream();
		super.onDestroy();
	}
	
	/**
	 * Frees the device first, then the loaded plugins.
	 */
	public void onDestroyAudioDevice()
	{
		BASS.BASS_Free();
		BASS.BASS_PluginFree(0);
	}
	
	/**
	 * BASS calls this when the channel ends; it only broadcasts, leaving the flags and listeners
	 * as they are until stopStream runs.
	 */
	private BASS.SYNCPROC mEndSync = new BASS.SYNCPROC() {
		
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			//sendBroadcast stop status to main app
			Intent mIntent = new Intent(INTENT_STOP); 
			mIntent.putExtra(KEY_INFO, STATUS_STOP); 
			sendBroadcast(mIntent);
		}
	};
	

	/**
	 * Formats the title into the notification text. The tap target depends on
	 * SettingManager.getOnline, and FLAG_UPDATE_CURRENT with request code 0 replaces the extras of
	 * the existing PendingIntent, so the offline path carries the current mDataSong.
	 */
	public void createNotificationPlay(String mCurrentSong)
	{
		int iconNottify=R.drawable.ic_launcher;
		String title=getString(R.string.app_name);
		String message=String.format(getString(R.string.format_info_default_note),mCurrentSong);
		final NotificationCompat.Builder mBuilder = createNotificationCompatBuilder(iconNottify, title, message);
		Intent notificationIntent;
		if(SettingManager.getOnline(this))
		{
			notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}else
		{
			notificationIntent = new Intent(this, SplashActivity.class);
			notificationIntent.putExtra(KEY_DATA_SONG, mDataSong);
			notificationIntent.setAction(SERVICE_SHOW_NOTIFICATION);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(intent);
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Repeated calls with the same NOTIFICATION_ID replace the foreground notification's
		// content.
		startForeground(NOTIFICATION_ID, notification);
	}
	
	public void onLoadTitleSong()
	{
		// When offline the channel is freed and the stream stops, and since nothing is rescheduled
		// the title loop ends here.
		if(!ApplicationUtils.isOnline(this))
		{
			BASS.BASS_StreamFree(mChannelHandle);
			stopStream();
		}else
		{
			// With no channel, no task runs and nothing is rescheduled.
			if (mChannelHandle != 0)
			{
				// Loop: the task reads tags, onPostExcute publishes and calls scheduleUpdateSong,
				// which calls onLoadTitleSong again after 10 seconds.
				mDoBaoTask = new DBTask(new IDBTaskListener() {
					
					@Override
					public void onPreExcute() {
						
					}
					
					@Override
					public void onDoInBackground() {
						if (mSourceStream == TYPE_SHOUT_CAST)
						{
							// by shoutcast
							String mData = (String) BASS.BASS_ChannelGetTags(mChannelHandle, BASS.BASS_TAG_META);
							if (!StringUtils.isEmptyString(mData))
							{
								int i=mData.indexOf("StreamTitle='");
								if(i>=0)
								{
									// For "StreamTitle='Artist - Song';StreamUrl='';" i is 0, the
									// title starts at index 13 and ends at the following "';",
									// giving "Artist - Song".
									mDataSong = mData.substring(i+"StreamTitle='".length(),mData.indexOf("';", i+"StreamTitle='".length()));
								}
							}
						} else if (mSourceStream == TYPE_ICE_CAST) 
						{
							// by icecast
							String[] mDataOgg = (String[]) BASS.BASS_ChannelGetTags(mChannelHandle, BASS.BASS_TAG_OGG);
							// When no OGG tags come back, mDataSong keeps its previous value.
							if (mDataOgg != null && mDataOgg.length > 0)
							{
								mDataSong="";
								for(String ogg:mDataOgg)
								{
									// Matches are case-insensitive: {"ARTIST=Foo","TITLE=Bar"}
									// gives "Foo-Bar", and a title alone gives "-Bar".
									if(ogg.regionMatches(true, 0, "artist=", 0, 7))
									{
										mDataSong+=ogg.substring(7);
									}else if(ogg.regionMatches(true, 0, "title=", 0, 6))
									{
										mDataSong+="-" + ogg.substring(6);
									}
								}
							}
						}
					}
					
					@Override
					public void onPostExcute() {
						String message;
						if (!StringUtils.isEmptyString(mDataSong)&&isStartedPlay)
						{
							mOldSong=mDataSong;
							createNotificationPlay(mDataSong);
							Intent mIntent = new Intent(INTENT_UPDATE_SONG); 
							mIntent.putExtra(KEY_INFO, mDataSong); 
							sendBroadcast(mIntent);
						} else
						{
							// Falls back first to the last published title, then to the default
							// info text.
							message=mOldSong;
							if(StringUtils.isEmptyString(message))
							{
								message=mDefaultInfo;
							}
							createNotificationPlay(message);
							Intent mIntent = new Intent(INTENT_UPDATE_SONG); 
							mIntent.putExtra(KEY_INFO, message); 
							sendBroadcast(mIntent);
						}
						// Reschedules on both branches, so the refresh continues until the channel
						// is gone or the device is offline.
						scheduleUpdateSong();
					}
				});
				mDoBaoTask.execute();
			}
		}
	}
	
	public void scheduleUpdateSong()
	{
		mUpdateRunnable=new Runnable()
		{
			
			@Override
			public void run()
			{
				onLoadTitleSong();
				
			}
		};
		// Each call replaces mUpdateRunnable. Each runnable runs once, so the latest is the only
		// one still pending.
		mHandler.postDelayed(mUpdateRunnable, 10000);
	}
	
	public NotificationCompat.Builder createNotificationCompatBuilder(int iconId, String title, String message) {
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	    .setSmallIcon(iconId)
	    .setContentTitle(title)
	    .setContentText(message);
	    return mBuilder;
	}
	
	/**
	 * 0 mutes and 1 restores full volume through the channel's volume attribute.
	 */
	public void setVolume(float volume)
	{
		if (mChannelHandle != 0)
		{
			BASS.BASS_ChannelSetAttribute(mChannelHandle, BASS.BASS_ATTRIB_VOL, volume);
		}
	}
	
	
	
	/**
	 * Mutes on any new outgoing call; the phone-state idle handler later restores the volume.
	 */
	public class OutgoingReceiver extends BroadcastReceiver
	{
		public OutgoingReceiver()
		{
			super();
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DBLog.d(TAG, "==============>cancel streaming");
			try
			{
				if (mChannelHandle != 0)
				{
					isPauseStreaming = true;
					setVolume(0);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
}
