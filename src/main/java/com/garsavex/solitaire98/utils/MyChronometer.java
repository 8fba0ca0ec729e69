/*
 * The constructor installs a private tick handler on the base Chronometer, and
 * setOnChronometerTickListener is overridden to only store the caller's listener for that handler
 * to forward to, so the handler is never replaced after construction. running is set before the
 * base clock starts and cleared after it stops.
 */
package com.garsavex.solitaire98.utils;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Chronometer;

/**
 * A chronometer that knows whether it runs, from its first tick on, hands on only a running clock's
 * ticks and shows its time as mm:ss, minutes uncapped.
 */
public class MyChronometer extends Chronometer {

    private boolean running;
    private OnChronometerTickListener tickListener;

    public MyChronometer(Context context) {
        super(context);
        // super is called here because the overridden setter would only store the listener.
        super.setOnChronometerTickListener(new OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // For example 75,400 ms since the base shows 01:15.
                setText(Tools.formatTime(SystemClock.elapsedRealtime() - getBase()));
                // setBase ticks too; a stopped clock's tick would read the play time against a new base.
                if (tickListener != null && running) {
                    tickListener.onChronometerTick(chronometer);
                }
            }
        });
    }

    @Override
    public void setOnChronometerTickListener(OnChronometerTickListener listener) {
        tickListener = listener;
    }

    @Override
    public void start() {
        running = true;
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
