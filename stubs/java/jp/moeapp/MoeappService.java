package jp.moeapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

/**
 * Stand-in for the store app's service. The store app is another program (package jp.moeapp or
 * jp.moeapp_sp); this one only answers the request (what 10001) with what 20001 and a Bundle
 * whose "MOEAPP_ID" is this device's ANDROID_ID. The start command installs its package in
 * Robolectric's package manager and hands its binder to bindService.
 */
public class MoeappService extends Service {
	private static final int RequestId = 10001;
	private static final int ResponseId = 20001;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
		if (msg.what != RequestId || msg.replyTo == null) {
			return false;
		}
		Message reply = Message.obtain(null, ResponseId);
		Bundle data = new Bundle();
		data.putCharSequence("MOEAPP_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		reply.setData(data);
		try {
			msg.replyTo.send(reply);
		} catch (RemoteException e) {
			return false;
		}
		return true;
	}));

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
