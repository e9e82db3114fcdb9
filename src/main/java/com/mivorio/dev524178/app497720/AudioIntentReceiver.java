/*
 * Accepts any broadcast delivered to it and takes no action on it.
 */
package com.mivorio.dev524178.app497720;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
