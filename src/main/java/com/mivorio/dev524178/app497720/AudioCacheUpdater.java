/*
 * Runs queued requests on a worker thread that mark one key in a saved audio cache map as
 * downloaded at a given file path, then write the map back under the named file. onStartCommand
 * counts each start and, on Android O and later, puts the service in the foreground with a
 * low-importance notification. A cancel action cancels whatever task cacheTask holds and stops the
 * service. onHandleIntent loads, updates and saves the map, then reports the result as a local
 * broadcast (saved, cancelled or error) carrying the request's extras. The pendingStarts counter,
 * shared by both methods under the service's lock, lets only the last finished request remove the
 * notification.
 */
package com.mivorio.dev524178.app497720;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * Local broadcasts reach only receivers in this app's process; the send helpers rely on
	 * onCreate having set this.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Task for the load or save now running on the worker thread, or null between steps;
	 * onStartCommand and onDestroy read it on the main thread to cancel it.
	 */
	private CacheTask cacheTask;

	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";

	/**
	 * Volatile because onStartCommand sets it on the main thread, while both threads clear it.
	 */
	private volatile boolean foreground;

	/**
	 * Starts that the worker has not finished yet, guarded by this, so only the last one removes
	 * the foreground notification.
	 */
	private int pendingStarts;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Copies the request's extras so receivers can tell which filename, key and path were
	 * cancelled.
	 */
	private void sendCancelled(Intent intent)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			cancelledIntent.putExtras(intent.getExtras());

		broadcaster.sendBroadcast(cancelledIntent);
	}

	private void sendError(Intent intent)
	{
		// Broadcast the error
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			errorIntent.putExtras(intent.getExtras());

		broadcaster.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; creating a channel again with the same id
		// does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel();
			cacheTask = null;
		}

		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The labeled block lets every outcome break out early and still reach the pendingStarts
		// bookkeeping at the end.
		handle:
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
				// Filename, key and path must each be non-null and non-empty; if any is missing,
				// control falls through to the error broadcast below.
				if((filename != null) && (filename.length() > 0))
				{
					final String key = intent.getStringExtra(EXTRA_KEY);
					if((key != null) && (key.length() > 0))
					{
						final String path = intent.getStringExtra(EXTRA_PATH);
						if((path != null) && (path.length() > 0))
						{
							AudioCacheMap cacheMap = new AudioCacheMap();

							// Kept locally too: onDestroy may clear the field while this runs.
							CacheTask loadTask = cacheTask = new CacheTaskState();
							try
							{
								// Load fills cacheMap and can stop early once onStartCommand
								// cancels the task.
								cacheMap.load(this, filename, loadTask);
								if(loadTask != null)
									if(loadTask.isCancelled())
									{
										sendCancelled(intent);

										cacheTask = null;

										break handle;
									}
								cacheTask = null;
							}
							catch (FileNotFoundException e)
							{
								// No saved map yet; continue with an empty one
							}
							catch (IOException e)
							{
								e.printStackTrace();
								sendError(intent);

								cacheTask = null;
								break handle;
							}

							// Sets the path, the downloaded flag and the state for the key,
							// whether or not the loaded map already had that key.
							cacheMap.setFilePath(key, path);
							cacheMap.setDownloaded(key, true);
							cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

							if((filename != null) && (filename.length() > 0))
							{
								CacheTask saveTask = cacheTask = new CacheTaskState();
								try
								{
									// A save cancelled part way through is reported as cancelled,
									// not saved.
									cacheMap.save(this, filename, saveTask);
									if(saveTask.isCancelled())
									{
										sendCancelled(intent);

										break handle;
									}
									cacheTask = null;

									// Broadcast that the map was saved
									Intent responseIntent = new Intent();
									responseIntent.setAction("com.mivorio.dev524178.app497720.AudioCacheUpdater.broadcast.SAVED");
									responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null)
										responseIntent.putExtras(intent.getExtras());

									broadcaster.sendBroadcast(responseIntent);

									// Success leaves through the label and skips the error
									// broadcast, while an IOException from save falls through to
									// it.
									break handle;
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}

				// Reached when any required extra is missing or when saving threw.
				sendError(intent);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand
			}
		}

		// Runs on every path, including after a cancel or an error, but keeps the foreground while
		// a later start is still queued.
		synchronized (this)
		{
			// Example: with two starts queued the counter is 2; the first finish drops it to 1 and
			// keeps the notification, and the second drops it to 0 and removes it.
			if ((--pendingStarts <= 0) && foreground)
			{
				stopForeground(true);
				foreground = false;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		synchronized (this)
		{
			// Counted for every start, including null and cancel intents, because
			// super.onStartCommand queues every intent for onHandleIntent, which decrements once
			// per run.
			pendingStarts++;
		}
		if(intent != null)
		{
			// The service enters the foreground on each start, so the notification stays up while
			// a request waits in the queue or runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				CharSequence contentTitle = getString(R.string.audio_notification_saving);
				CharSequence contentText = "";
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// Cancel is handled here on the main thread so it can reach a load or save already
			// running on the worker thread.
			if((action != null) && action.equals(ACTION_CANCEL))
			{
				if(cacheTask != null)
					cacheTask.cancel();

				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}

		// IntentService's default queues the intent for onHandleIntent and returns its redelivery
		// mode.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev524178.app497720.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_CANCEL = "com.mivorio.dev524178.app497720.AudioCacheUpdater.action.CANCEL";


	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev524178.app497720.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev524178.app497720.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev524178.app497720.extra.PATH";
}
