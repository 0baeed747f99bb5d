/*
 * Routes device events to a code screen through two callbacks it is given. A ready device's
 * address goes to writeCodes. Every other event is logged at debug level (warnings at warn level),
 * and then refreshView redraws the status. The PAMCreateACT constructor binds both callbacks to
 * that screen, and subclasses pass their own pair through the protected constructor.
 */
package callback;

import android.util.Log;

import app.ble.DeviceListener;

import com.telrato.pam.info.PAMCreateACT;

import java.util.function.Consumer;

/**
 * A code screen's DeviceListener: a ready device gets the codes, every other event is logged and
 * refreshes the status line. This one serves PAMCreateACT.
 */
public class ProgressCallback implements DeviceListener {
    /**
     * Taken from the runtime class, so a subclass such as PamListener logs under its own name,
     * which the tests filter on.
     */
    public final String tag = getClass().getSimpleName();
    public final Consumer<String> writeCodes;
    public final Runnable refreshView;

    public ProgressCallback(PAMCreateACT activity) {
        this(activity::writeCodes, activity::refreshView);
    }

    protected ProgressCallback(Consumer<String> writeCodes, Runnable refreshView) {
        this.writeCodes = writeCodes;
        this.refreshView = refreshView;
    }

    @Override
    public void onServiceReady(String deviceAddr) {
        writeCodes.accept(deviceAddr);
    }

    @Override
    public void onDeviceFound(String deviceAddr, int rssi) {
        log("found " + deviceAddr + " " + rssi);
    }

    @Override
    public void onData(String msg) {
        log(msg);
    }

    @Override
    public void onLog(String msg) {
        log(msg);
    }

    @Override
    public void onWarning(String msg) {
        Log.w(tag, msg);
        refreshView.run();
    }

    @Override
    public void onStart() {
        log("start");
    }

    @Override
    public void onStop() {
        log("stop");
    }

    public final void log(String msg) {
        Log.d(tag, msg);
        refreshView.run();
    }
}
