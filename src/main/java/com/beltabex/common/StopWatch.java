package com.beltabex.common;

import java.util.Date;

/**
 * Helper stop watch class used to find out runtime of the operations
 */
public class StopWatch {

    private long _started;
    private long _duration;
    private boolean _running;

    /**
     * Start counting. Do nothing if already started.
     */
    public void start() {
        if (!isRunning()) {
            _started = System.currentTimeMillis();
            _running = true;
        }
    }

    /**
     * Stop counting. Do nothing if stopped.
     */
    public void stop() {
        if (isRunning()) {
            _duration += (System.currentTimeMillis() - _started);
            _running = false;
        }
    }

    /**
     * @return is stopwatch running
     */
    public boolean isRunning() {
        return _running;
    }

    /**
     * Get duration. If still running - returns actual duration value, not the one
     * set on last stop.
     * 
     * @return duration in milliseconds since start up.
     */
    public long getDuration() {
        if (isRunning()) {
            return _duration + (System.currentTimeMillis() - _started);
        }
        return _duration;
    }

    /**
     * get time when stopwatch was started
     * @return start date
     */
    public Date getStartedDate() {
        return new Date(_started);
    }

    /**
     * get time when stopwatch was stopped. If still running - returns null
     * @return finish date or null
     */
    public Date getFinishedDate() {
        return (isRunning()) ? null : (new Date(_started + _duration));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (_started == 0) {
            sb.append("not started");
        } else {
            sb.append(getStartedDate().toString()).append((isRunning() ? ", still running" : (" - " + getFinishedDate().toString())));
        }

        sb.append("}");

        return sb.toString();
    }
}
