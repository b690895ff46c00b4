/*
 * Lets the user connect to a USB serial device and control it with buttons, spinners and three
 * memory slots. connectDevice picks an attached device and asks once for USB permission if it is
 * missing. It then opens the driver's first port at the saved baud rate and, on success, starts a
 * ControllerThread that is given this activity. Most UI handlers never touch the port: they set
 * volatile request flags on this shared activity object for other code holding it to act on.
 * Memory recall instead posts a packed BCD frequency write on the main handler. Pausing
 * disconnects, and resuming retries the connection unless permission was refused.
 */
package lt.symelin.a817catcontrol;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.touch.ControllerThread;
import app.touch.PreferenceReader;
import app.touch.RepeatTouchListener;
import app.touch.SetFlagRunnable;
import app.touch.UpdateStatusRunnable;
import app.touch.WriteBytesRunnable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Nearly all state is public because the listeners, runnables and controller thread created here
 * are all handed this activity and reach it through that reference.
 */
public class MainActivity extends Activity {
    /**
     * Volatile because connectDevice and disconnect replace it on the main thread while a started
     * controller thread holds the same activity. It is assigned before the port is opened and
     * reset to null by disconnect.
     */
    public volatile UsbSerialPort port;
    public UsbDeviceConnection connection;
    public Handler handler;
    public AdView adView;

    /**
     * Flags shared across threads; volatile makes a write on the UI thread visible to other
     * threads without taking the lock.
     */
    public volatile boolean polling,  sending, sendingCommand, modeChanged;
    /**
     * Display order for the mode spinner only; the codes behind these names live in the mode
     * listener's map and are not list positions.
     */
    public String[] modeNames = new String[]{"LSB", "USB", "CW", "CWR", "AM", "FM", "FMN", "DIG", "PKT"};
    public volatile int modeCode;
    /**
     * Raised by the repeat-touch listeners of the four step buttons; nothing in this class clears
     * them.
     */
    public volatile boolean pendingUp50;
    public volatile boolean pendingDown50;
    public volatile boolean pendingUp10;
    public volatile boolean pendingDown10;

    public enum PermissionState {
        Unknown,
        Requested,
        Granted,
        Denied
    }

    public BroadcastReceiver permissionReceiver;
    /**
     * connectDevice moves Unknown to Requested, the receiver sets Granted or Denied, and onResume
     * retries only from Unknown or Granted. A denial therefore stops automatic reconnects for this
     * activity instance.
     */
    public PermissionState permissionState;

    public volatile boolean connected;
    /**
     * Read by the memory long-click handlers, which store this value into a slot and show it on
     * the button.
     */
    public volatile long frequency;
    public volatile boolean busy;
    public volatile boolean readVfoRequested;

    /**
     * Raised by disconnect and lowered again by connectDevice just before it creates the
     * controller thread.
     */
    public volatile boolean closing;

    /**
     * Every flag starts false, frequency and mode code start at zero, permission starts Unknown,
     * and a single lock is created for the lifetime of the activity.
     */
    public MainActivity() {
        this.polling = false;
        this.sending = false;
        this.sendingCommand = false;
        this.modeChanged = false;
        this.modeCode = 0;
        this.pendingUp50 = false;
        this.pendingDown50 = false;
        this.pendingUp10 = false;
        this.pendingDown10 = false;
        this.permissionState = PermissionState.Unknown;
        this.connected = false;
        this.frequency = 0L;
        this.busy = false;
        this.readVfoRequested = false;
        this.closing = false;
        this.lock = new ReentrantLock();
    }

    public Lock lock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);

        // Each entry must parse as an int, because entries are compared with the stored rate
        // through Integer.valueOf and saved the same way.
        String[] speeds = new String[]{"4800", "9600", "38400"};

        final Button readVFOButton = findViewById(R.id.readVFO);
        readVFOButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clicks while disconnected are dropped, so no read request is raised before a
                // port is open.
                if (!connected)
                    return;
                // The flag is raised one message later on the click thread's looper, not inside
                // the click callback itself.
                new Handler().post(new Runnable() {
                    public void run() {
                        readVfoRequested = true;
                    }
                });
            }
        });

        final PreferenceReader reader = new PreferenceReader(this);

        final Button mem0Button = findViewById(R.id.mem0);
        // A stored 0 marks an empty slot, so the button shows its label instead of a frequency.
        long mem0 = reader.getMem0();
        if (mem0 == 0l)
            mem0Button.setText("MEM0");
        else
            mem0Button.setText(String.valueOf(mem0));
        mem0Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Read again at click time so that a value saved by a long press after creation is
                // the one recalled.
                long mem0 = reader.getMem0();
                if (mem0 != 0l && connected) {
                    try {
                        // sendFrequency only queues the write 200 ms later on the main handler,
                        // while showFrequency updates the display straight away.
                        sendFrequency(MainActivity.this, mem0);
                        showFrequency(MainActivity.this, mem0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mem0Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (connected) {
                        reader.setMem0(frequency);
                    mem0Button.setText(String.valueOf(frequency));
                }
                // Returning true consumes the long press, so the short-click recall does not also
                // run on release.
                return true;
            }
        });

        // Same empty-slot, recall and store rules as the first slot, using the second stored
        // value.
        final Button mem1Button = findViewById(R.id.mem1);
        long mem1 = reader.getMem1();
        if (mem1 == 0l)
            mem1Button.setText("MEM1");
        else
            mem1Button.setText(String.valueOf(mem1));
        mem1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                long mem1 = reader.getMem1();
                if (mem1 != 0l && connected) {
                    try {
                        sendFrequency(MainActivity.this, mem1);
                        showFrequency(MainActivity.this, mem1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mem1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (connected) {
                    reader.setMem1(frequency);
                    mem1Button.setText(String.valueOf(frequency));
                }
                return true;
            }
        });

        // Same rules again for the third slot.
        final Button mem2Button = findViewById(R.id.mem2);
        long mem2 = reader.getMem2();
        if (mem2 == 0l)
            mem2Button.setText("MEM2");
        else
            mem2Button.setText(String.valueOf(mem2));
        mem2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                long mem2 = reader.getMem2();
                if (mem2 != 0l && connected) {
                    try {
                        sendFrequency(MainActivity.this, mem2);
                        showFrequency(MainActivity.this, mem2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mem2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (connected) {
                    reader.setMem2(frequency);
                    mem2Button.setText(String.valueOf(frequency));
                }
                return true;
            }
        });

        Spinner baudRateSpinner = findViewById(R.id.speeds);
        ArrayAdapter<CharSequence> baudRatesAdapter = new ArrayAdapter(this, R.layout.list_item, speeds);
        baudRatesAdapter.setDropDownViewResource(R.layout.dropdown_item);
        baudRateSpinner.setAdapter(baudRatesAdapter);

        Spinner modeSpinner = findViewById(R.id.modes);
        ArrayAdapter<CharSequence> modesAdapter = new ArrayAdapter(this, R.layout.list_item, this.modeNames);
        modesAdapter.setDropDownViewResource(R.layout.dropdown_item);
        modeSpinner.setAdapter(modesAdapter);

        // Pre-selects the saved rate; if it matches no entry, the spinner stays at position 0,
        // which is 4800.
        for (int i = 0; i < speeds.length; i++)
            if (Integer.valueOf(speeds[i]).intValue() == reader.getBaudrate())
                baudRateSpinner.setSelection(i);

        baudRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Captured after the pre-selection above, so the selection callback Android sends when
            // the spinner is first laid out matches this position and writes nothing.
            public int position = baudRateSpinner.getSelectedItemPosition();

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (this.position != position) {
                    this.position = position;
                    String baudrate = baudRateSpinner.getSelectedItem().toString();
                    Activity activity = MainActivity.this;
                    // Saved under the key that connectDevice reads, so a new rate takes effect on
                    // the next connect and is not applied to a port that is already open.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit();
                    editor.putInt(activity.getString(R.string.baudrate), Integer.valueOf(baudrate));
                    editor.apply();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Captured before any user choice, so the initial layout callback at position 0
            // changes nothing.
            public int position = modeSpinner.getSelectedItemPosition();

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (this.position != position) {
                    this.position = position;
                    String mode = modeSpinner.getSelectedItem().toString();
                    // The values are the codes stored in modeCode, not positions in modeNames;
                    // for instance, FMN is 136. A mode picked while disconnected is dropped.
                    // Because position has already been updated, reselecting the same item does
                    // not retry it.
                    HashMap<String, Integer> modeByName = new HashMap<String, Integer>();
                    modeByName.put("LSB", 0);
                    modeByName.put("USB", 1);
                    modeByName.put("CW", 2);
                    modeByName.put("CWR", 3);
                    modeByName.put("AM", 4);
                    modeByName.put("FM", 8);
                    modeByName.put("FMN", 136);
                    modeByName.put("DIG", 10);
                    modeByName.put("PKT", 12);
                    if (modeByName.containsKey(mode)) {
                        if (connected) {
                            // modeCode is written before modeChanged, so a thread that sees the
                            // volatile flag true also sees the new code.
                            modeCode = modeByName.get(mode);
                            modeChanged = true;
                        }
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button connect = findViewById(R.id.connectButton);
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                connectDevice(MainActivity.this);
            }
        });

        // The receiver only records the outcome of the request made in connectDevice, taking it
        // from the intent's boolean "permission" extra with false as the default. It does not
        // reconnect; onResume does that once the state is Granted.
        this.permissionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("lt.symelin.a817catcontrol.GRANT_USB")) {
                    MainActivity.this.permissionState = intent.getBooleanExtra("permission", false) ? PermissionState.Granted : PermissionState.Denied;
                }
            }
        };

        Button up50 = findViewById(R.id.up50);
        // Each repeat only raises a boolean, so repeats that arrive before another reader clears
        // it merge into a single pending step.
        up50.setOnTouchListener(new RepeatTouchListener(400) {
            @Override
            public void onRepeat() {
                pendingUp50 = true;
            }
        });

        Button down50 = findViewById(R.id.down50);
        down50.setOnTouchListener(new RepeatTouchListener(400) {
            @Override
            public void onRepeat() {
                pendingDown50 = true;
            }
        });

        Button up10 = findViewById(R.id.up10);
        up10.setOnTouchListener(new RepeatTouchListener(400) {
            @Override
            public void onRepeat() {
                pendingUp10 = true;
            }
        });

        Button down10 = findViewById(R.id.down10);
        down10.setOnTouchListener(new RepeatTouchListener(400) {
            @Override
            public void onRepeat() {
                pendingDown10 = true;
            }
        });

        // Main-looper handler used by sendFrequency to delay writes and by onResume to defer
        // connecting. It is assigned near the end of onCreate, before any click can reach
        // sendFrequency.
        this.handler = new Handler(Looper.getMainLooper());

        OnInitializationCompleteListener listener = new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {}
        };
        MobileAds.initialize(this, listener);
        this.adView = findViewById(R.id.adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest request = builder.build();
        this.adView.loadAd(request);
    }

    @Override
    public void onPause() {
        // The port is closed whenever the activity leaves the foreground; onResume is what
        // reconnects.
        disconnect();
        unregisterReceiver(permissionReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registered on every resume to balance the unregister in onPause.
        IntentFilter filter = new IntentFilter("lt.symelin.a817catcontrol.GRANT_USB");
        registerReceiver(permissionReceiver, filter);
        if (permissionState == PermissionState.Unknown || permissionState == PermissionState.Granted) {
            // Posted rather than called, so connectDevice runs only after onResume has finished.
            handler.post(new Runnable() {
                public void run() {
                    connectDevice(MainActivity.this);
                }
            });
        }
        super.onResume();
    }

    public final void disconnect() {
        // closing is raised before connected drops and the port closes, so other threads see the
        // shutdown signal first.
        closing = true;
        connected = false;
        if (port != null)
            try {
                // Close failures are ignored, and the reference is dropped either way.
                port.close();
            } catch (IOException ignore) {
            }
        port = null;
    }

    /**
     * Packs the lowest 8 decimal digits into bytes 0–3 and sets byte 4 to 1, then hands the 5
     * bytes to a WriteBytesRunnable posted 200 ms later. For 14250000 the bytes are 0x14 0x25 0x00
     * 0x00 0x01. Any digits above the eighth are lost.
     */
    public static void sendFrequency(MainActivity activity, long frequency) throws IOException {
        byte[] buffer = new byte[5];
        activity.encodeBcd(buffer, frequency, 8);
        buffer[4] = 1;
        activity.handler.postDelayed(new WriteBytesRunnable(activity, buffer), 200);
    }

    public static void showFrequency(MainActivity activity, long frequency) {
        activity.runOnUiThread(new UpdateStatusRunnable(activity, frequency));
    }

    public static void connectDevice(final MainActivity activity) {
        // Closing any earlier port first means repeated calls, from the button or from onResume,
        // always start with no port open.
        activity.disconnect();
        final UsbManager usbManager = (UsbManager)activity.getSystemService(USB_SERVICE);
        UsbDevice device = null;
        // Keeps whichever device the iteration reaches last, so when several are attached, the one
        // used depends on the map's order.
        for (UsbDevice v : usbManager.getDeviceList().values())
            device = v;
        if (device == null) {
            TextView result = activity.findViewById(R.id.status);
            result.setText("connection failed: device not found");
            return;
        }
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            TextView result = activity.findViewById(R.id.status);
            result.setText("connection failed: no driver for device");
            return;
        }
        // Only the driver's first port is used.
        activity.port = driver.getPorts().get(0);
        activity.connection = usbManager.openDevice(driver.getDevice());
        // Permission is requested at most once per activity instance. The request happens only
        // from Unknown, and the state moves to Requested before returning, so later failed opens
        // fall through to the messages below.
        if (activity.connection == null && activity.permissionState == PermissionState.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            activity.permissionState = PermissionState.Requested;
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent("lt.symelin.a817catcontrol.GRANT_USB"), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        if (activity.connection == null) {
            TextView result = activity.findViewById(R.id.status);
            // Tells a missing permission apart from an open that failed even though permission
            // exists.
            if (!usbManager.hasPermission(driver.getDevice())) {
                result.setText("connection failed: permission denied");
                return;
            }
            result.setText("connection failed: open failed");
            return;
        }
        try {
            activity.port.open(activity.connection);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            // Falls back to 9600 when no rate has been saved; the baud-rate spinner writes this
            // key.
            int defaultBaudrate = prefs.getInt(activity.getString(R.string.baudrate), 9600);
            // 8 data bits, 2 stop bits, no parity.
            activity.port.setParameters(defaultBaudrate, 8, 2, UsbSerialPort.PARITY_NONE);
            activity.connected = true;
        } catch (Exception e) {
            TextView result = activity.findViewById(R.id.status);
            result.setText("connection failed: " + e.getMessage());
            // disconnect clears connected here, so the controller thread below is created but
            // never started.
            activity.disconnect();
        }

        // Lowered even after a failure; connected alone decides whether the controller starts.
        activity.closing = false;
        Thread controller = new ControllerThread(activity);
        if (activity.connected) {
            controller.start();
            // SetFlagRunnable is posted 200 ms later on a handler bound to the calling thread's
            // looper.
            new Handler().postDelayed(new SetFlagRunnable(activity), 200);
        }
    }

    // Reads 8 BCD digits from the first 4 bytes, most significant digit first.
    public long decodeBcd(byte[] buffer) {
        long f = 0;
        for (int i = 0; i < 4; i++) {
            // Masking to 0–255 keeps a negative byte from dragging sign bits into the high nibble.
            int digitPair = (buffer[i] & 0xff);
            // For example, bytes 0x14 0x25 0x00 0x00 build f as 1, 14, 142, 1425, 14250, 142500,
            // 1425000 and finally 14250000.
            f = 10 * f + (digitPair >> 4);
            f = 10 * f + (digitPair & 0xf);
        }
        return f;
    }

    // Writes the lowest `digits` decimal digits of frequency as packed BCD, most significant digit first.
    public final void encodeBcd(byte[] buffer, long frequency, int digits) {
        int c = digits;
        // With an odd digit count, the extra ones digit goes into the high nibble of byte digits/2
        // and that byte's low nibble is kept. With 7 digits, the ones digit lands in the high half
        // of byte 3.
        if ((c & 0x1) > 0) {
            buffer[c / 2] &= 0xf;
            buffer[c / 2] |= (int)((frequency % 10) << 4);
            frequency /= 10;
        }
        // Fills bytes from digits/2-1 down to 0, two digits per byte with the lower digit in the
        // low nibble. For 14250000 and 8 digits this gives byte 3 = 0x00, byte 2 = 0x00, byte 1 =
        // 0x25 and byte 0 = 0x14.
        for (c = c / 2 - 1; c >= 0; c--) {
            byte v = (byte)(frequency % 10);
            frequency /= 10;
            v |= (byte)((frequency % 10) << 4);
            frequency /= 10;
            buffer[c] = v;
        }
    }
}
