/*
 * Declares schedulers that create Workers. Each Worker runs Runnables after an optional delay and
 * reports the current time.
 */
package scheduling;

import java.util.concurrent.TimeUnit;

import handles.TaskHandle;

public abstract class Scheduler {

    public static abstract class Worker implements TaskHandle {

        public TaskHandle schedule(Runnable action) {
            return schedule(action, 0L, TimeUnit.NANOSECONDS);
        }

        public abstract TaskHandle schedule(Runnable action, long delayTime, TimeUnit unit);


        public long now(TimeUnit unit) {
            // Derives the time from wall-clock milliseconds; coarser units truncate.
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    public abstract Worker createWorker();

    /**
     * Reads the system property as minutes, 15 by default, and stores it in nanoseconds, giving
     * 900,000,000,000.
     */
    static final long DRIFT_TOLERANCE_NANOS = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15L));
}
