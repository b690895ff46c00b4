package app.touch;

import java.io.IOException;

import lt.symelin.a817catcontrol.MainActivity;

public class WriteBytesRunnable implements Runnable {
    public final MainActivity activity;
    public final byte[] bytes;

    public WriteBytesRunnable(MainActivity activity, byte[] bytes) {
        this.activity = activity;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        try {
            activity.port.write(bytes, 200);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
