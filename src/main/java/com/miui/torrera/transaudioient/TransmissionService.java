/*
 * Runs as a foreground service that starts or stops the audio transmission and turns Bluetooth
 * broadcasts and audio focus loss into messages for a client-supplied Handler. A client binds,
 * takes the service from TransmissionBinder, calls setHandler, and then toggles playback with
 * playOrStopTransmission. onCreate registers the Bluetooth receiver, creates the
 * WirelessTransmissionImpl and posts the ongoing notification. onDestroy abandons audio focus,
 * unregisters the receiver and stops the transmission. The service never acts on these messages
 * itself, so the Handler owner decides what to do about focus loss or a Bluetooth change.
 */
package com.miui.torrera.transaudioient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.miui.torrera.R;

public class TransmissionService extends Service {
    private static final String TAG = "TransmissionService";
    /**
     * Message code posted for any of the four registered Bluetooth broadcasts.
     */
    private static final int BLUETOOTH_STATE_CHANGED = 1;
    /**
     * This literal is registered in onCreate and matched again in the receiver's switch, so both
     * places must change together.
     */
    private static final String ACTION_ACTIVE_DEVICE_ACTION = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED";
    /**
     * Message code posted with no delay when focus is lost while transmitting.
     */
    private static final int STOP_TRANSMISSION = 5;

    private AudioManager mAudioManager;
    private WirelessTransmissionImpl mWirelessTransmissionImpl;
    /**
     * Set only by playOrStopTransmission; the focus listener reads it to decide whether a stop
     * message is needed.
     */
    private boolean mIsStarted;
    private Handler mHandler;
    private BtConnectStateReceiver mBtConnectStateReceiver;

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only permanent or transient loss counts, and only while started; a duck-type loss or
            // any gain is ignored.
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) && mIsStarted) {
                sendStateChangeMessage(STOP_TRANSMISSION, 0);
            }
        }
    };

    /**
     * A single request object is built once so that onDestroy can abandon the same request that
     * playOrStopTransmission made.
     */
    private AudioFocusRequest mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .build();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service instance.
        return new TransmissionBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBtConnectStateReceiver = new BtConnectStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(ACTION_ACTIVE_DEVICE_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(mBtConnectStateReceiver, filter);
        mWirelessTransmissionImpl = new WirelessTransmissionImpl(getApplicationContext());
        mAudioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);

        String id = "TransmissionService";
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
        // The channel is created before the notification that names its id is built and posted.
        notificationManager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, id)
                .setSmallIcon(R.drawable.ic_miui_volume_media_hide)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();

        //开启前台服务
        startForeground(998, notification);
    }

    class BtConnectStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays -1 for any action outside the four cases, and the check below then drops it.
            int what = -1;
            if (null != action) {
                switch (action) {
                    case "android.bluetooth.adapter.action.STATE_CHANGED":
                        what = 0;
                        break;
                    case "android.bluetooth.device.action.ACL_DISCONNECTED":
                        what = 1;
                        break;
                    case "android.bluetooth.device.action.ACL_CONNECTED":
                        what = 2;
                        break;
                    case "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED":
                        what = 3;
                        break;
                }
                if (what == 0 || what == 1 || what == 2 || what == 3) {
                    // All four actions share one code with a 500 ms delay, so a burst of
                    // broadcasts within that window collapses into a single message.
                    sendStateChangeMessage(BLUETOOTH_STATE_CHANGED, 500);
                }
            }
        }
    }

    /**
     * Until this is called, sendStateChangeMessage drops every message.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public boolean getIsStarted() {
        return mIsStarted;
    }

    /**
     * The argument is the current state, not the wanted one: false starts and true stops, and the
     * new state is returned. For example, passing getIsStarted() of false requests focus, starts
     * the transmission and returns true. The focus request's result is not checked before
     * starting.
     */
    public boolean playOrStopTransmission(boolean isStarted) {
        if (!isStarted) {
            mAudioManager.requestAudioFocus(mAudioFocusRequest);
            if (mWirelessTransmissionImpl != null) {
                mWirelessTransmissionImpl.startRecordAndPlay();
            }
            mIsStarted = true;
        } else {
            // Audio focus is kept on this path; it is abandoned only in onDestroy.
            mWirelessTransmissionImpl.stop();
            mIsStarted = false;
        }
        return mIsStarted;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAudioFocusRequest != null) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        }
        unregisterReceiver(mBtConnectStateReceiver);
        if (mWirelessTransmissionImpl != null) {
            mWirelessTransmissionImpl.stop();
            mWirelessTransmissionImpl = null;
        }
    }

    /**
     * A local binder: getTransmissionService returns the service object itself, so a bound client
     * calls its methods directly.
     */
    public class TransmissionBinder extends Binder {
        public TransmissionService getTransmissionService() {
            return TransmissionService.this;
        }
    }

    /**
     * Messages are dropped until setHandler has been called. Removing
     * first keeps at most one pending message per code, and each new call restarts its delay.
     */
    private void sendStateChangeMessage(int what, int delayTime) {
        if (mHandler == null) {
            return;
        }
        mHandler.removeMessages(what);
        Message msg = mHandler.obtainMessage(what);
        mHandler.sendMessageDelayed(msg, delayTime);
    }
}
