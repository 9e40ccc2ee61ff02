/*
 * Binds to an external service found under one of two package names and asks it for an identifier
 * string. connect binds; the system then calls onServiceConnected, which sends the request with a
 * reply messenger wrapping the supplied Handler. That Handler must pass incoming messages to
 * serviceMessage, which stores the returned string. availableSsaid reports true only while both
 * messengers exist and the string is non-empty. disconnect unbinds and drops the messengers but
 * keeps the last string, which getSsaid still returns.
 */
package jp.garrerix.shogunfd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class TConnectStore implements ServiceConnection {
	/* サービスとの接続 */
	private Context context;// コンテキスト
	private Handler handler;// クライアント端末での返信メッセージ処理のハンドラ

	/* サービスとのメッセージハンドラー */
	private Messenger serviceMessenger;// サービスへのメッセージング
	private Messenger replyMessenger;// サービスからのメッセージング

	// MessageのID
	private static final int MOEAPP_REQUEST_ID = 10001;
	private static final int MOEAPP_RESPONSE_ID = 20001;
	/**
	 * Bundle key under which the reply carries the identifier.
	 */
	private static final String MOEAPP_SSAID = "MOEAPP_ID";

	/* moeappのパッケージ */
	private static final String PACKAGE_NAME1 = "jp.moeapp";
	private static final String PACKAGE_NAME2 = "jp.moeapp_sp";

	private String ssaid;// moeappから取得したSSAID
	/**
	 * Guards disconnect so that unbindService is called only after a bind that returned true.
	 */
	private boolean bound;// bindServiceが成功したか

	public TConnectStore(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;

		this.serviceMessenger = null;
		this.replyMessenger = null;
		this.ssaid = null;
	}

	// サービス接続（このクラスがbindServiceに渡したServiceConnectionインターフェイスの引数として渡す）
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {

		// サービスのログ表示
		Log.v("Avg.moeapp:Service", "サービスに接続しました");

		// サービスへのメッセージングを取得
		this.serviceMessenger = new Messenger(service);

		// サービスからの返信メッセージ処理をこのクラスのハンドラに変更
		this.replyMessenger = new Messenger(handler);

		// SSAID取得の要求をサービスに送信
		sendServiceMessage(MOEAPP_REQUEST_ID);
	}

	// サービス切断時に呼ばれるメソッド
	@Override
	public void onServiceDisconnected(ComponentName className) {

		// サービスのログ表示
		Log.v("Avg.moeapp:Service", "サービスから切断されました");

		// サービスへのメッセージ送信・返信受信不可
		this.serviceMessenger = null;
		this.replyMessenger = null;
	}

	// SSAIDが利用可能な状態か否かを返す
	public boolean availableSsaid() {
		// All four conditions must hold, so a null or empty reply after connection still reports
		// false.
		if (serviceMessenger == null || replyMessenger == null || ssaid == null || ssaid.length() <= 0) {
			return false;
		} else {
			return true;
		}

	}

	// サービスからのメッセージをこのクラスのハンドラで処理
	public boolean serviceMessage(Message msg) {

		// Before connection or after disconnection, messages are left for the caller to handle.
		if (serviceMessenger == null || replyMessenger == null) {
			return false;
		}

		// サービスからの受信メッセージをチェック
		if (msg.what == MOEAPP_RESPONSE_ID) {
			String data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				try {
					String obj = (String)msg.obj;
					// The bundle string wins when it is non-empty; an empty one falls back to
					// msg.obj as a String. A missing key or a non-String obj throws, the exception
					// is caught, and data stays null.
					StringBuffer sb = new StringBuffer(bundle.getCharSequence(MOEAPP_SSAID));
					if (sb.length() > 0) {
						data = sb.substring(0);
					} else {
						data = obj;
					}
				} catch (Exception e) {
					// データの変換に失敗
				}
			}

			LogUtil.log("Avg.moeapp:Service メッセージ:wath=" + msg.what + ":id=" + data);
			// 値をセットする
			this.ssaid = data;
			return true;
		}
		return false;
	}

	// サービスに接続し、適切なメッセージを受信するためにこのハンドラを登録する
	public void connect() {
		LogUtil.log("Avg.moeapp:Service コネクトを開始します");
		// Below API 29 (Q) nothing is bound, so the identifier stays unavailable and disconnect
		// returns at once because bound is false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return;
		}
		// 念のためクリーンにする
		serviceMessenger = null;
		replyMessenger = null;
		ssaid = null;
		// moeapp または moeapp_sp がインストールされているか確認
		String pkg = PACKAGE_NAME1;
		// The first package name is tried first; the second is used only when the first is not
		// installed.
		boolean installed = isInstallPackage(pkg);
		if (!installed) {
			pkg = PACKAGE_NAME2;
			installed = isInstallPackage(pkg);
		}
		if (installed) {
			// サービスにバインドする
			try {
				Intent intent = new Intent();
				intent.setClassName(pkg, pkg + ".MoeappService");
				// Binding is asynchronous: the messengers are set later in onServiceConnected, not
				// here.
				bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				Log.v("Avg.moeapp:Service", "connect err");
				e.printStackTrace();
			}
		}
	}

	// サービスからの切断
	public void disconnect() {
		if (!bound) {
			return;
		}
		LogUtil.log("Avg.moeapp:Service コネクトを終了します");
		// サービスとの切断を依頼
		try {

			// サービスから切断
			context.unbindService(this);
			bound = false;

			// サービスのログ表示
			Log.v("Avg.moeapp:Service", "サービスを切断しました");

		} catch (Exception e) {
			Log.v("Avg.moeapp:Service", "disconnect err");
			e.printStackTrace();

		}

		// サービスへの参照を解除
		serviceMessenger = null;
		replyMessenger = null;
	}

	// サービスにInteger型のメッセージを送信するメソッド
	private void sendServiceMessage(int what) {
		try {
			// メッセージオブジェクトを取得・設定
			Message msg = Message.obtain(null, what);
			msg.replyTo = replyMessenger;

			// サービスにメッセージ送信
			if (serviceMessenger != null && replyMessenger != null) {
				serviceMessenger.send(msg);
			}
			LogUtil.log("Avg.moeapp:Service サービスにメッセージを送信しました");

		} catch (RemoteException e) {
			Log.v("Avg.moeapp:Service", "サービスへのメッセージ送信に失敗しました");
		} catch (Exception e) {
			Log.v("Avg.moeapp:Service", "メッセージ送信に失敗しました");
		}
	}

	/*
	 * パッケージの存在チェック
	 */
	private boolean isInstallPackage(String pkg) {
		// インストール確認
		if (pkg != null && pkg.length() > 0) {
			try {
				// getApplicationInfo throws NameNotFoundException for an absent package, and that
				// is the only failure treated as not installed.
				context.getPackageManager().getApplicationInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public String getSsaid() {
		return ssaid;
	}

}
