package de.daldazo.loghelper.monitor;

import de.daldazo.loghelper.logging.Logger;
import de.daldazo.loghelper.logging.Notification;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract Class responsible for monitoring the execution time of a process
 * and stop the monitor either upon termination of execution time or process completion
 */
public abstract class AbstractProcessMonitor {

    // minimum timer time out
    private static final int TIMEOUT_MINIMUM = 60000;
    // monitor max execution time or stop it
    private static final int MAX_RUNNING_TIME = 3600000;
    // timer time out
    private int timeout;
    // process name
    private String name;
    // unique process ID
    private String processID;
    // whether the monitored process is still running
    private final AtomicBoolean inProgress = new AtomicBoolean();
    // timer of the one-hour stop task
    private Timer stopTimer;

    /**
     * Create a process monitor using {@link java.util.Timer}
     * The process monitoring stops upon termination of either:
     * - 1 hour max running time
     * - explicit request from user
     * - process completion
     */
    public void createMonitor() {
        // The flag is set before either task is scheduled, so the first periodic run logs "still
        // in progress" instead of cancelling itself.
        inProgress.set(true);
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // After destroyMonitor clears the flag, the task cancels itself on its next run,
                // so it can live up to one timeout interval after completion.
                if (inProgress.get()) {
                    String message = String.format("{%s} still in progess... (thread-ID %s)",
                            getName(),
                            Thread.currentThread().getId());
                    Logger.info(message);
                } else {
                    // This cancels only this task. The timer thread is a daemon, so a leftover
                    // thread does not keep the JVM alive.
                    cancel();
                }
            }
        };

        // start the timer
        scheduleTimerTask(task);

        final TimerTask stopTask = new TimerTask() {

            @Override
            public void run() {
                String message = String.format("forcing monitoring task {%s} to stop... (thread-ID %s)",
                        getName(),
                        Thread.currentThread().getId());
                Logger.info(message);
                try {
                    // cancel() returns true only if the task had not already cancelled itself, so
                    // "stopped" is logged only when the one-hour limit ends a monitor that is
                    // still running.
                    if(task.cancel()) {
                        Logger.info(String.format("monitoring task {%s} stopped", getName()));
                    }
                } catch (Exception e) {
                    Logger.warn(Notification.printTrace(e).toString());
                }
            }
        };

        // force-stop the monitoring after max execution time of 1 hour
        scheduleStopTask(stopTask);
    }

    /**
     * Execute the timer task to start monitoring the process execution time
     * In case of exception, just put a warn
     * @param task : {@link java.util.TimerTask}
     */
    private void scheduleTimerTask(TimerTask task) {
        // Each call creates its own daemon Timer named after the process, so every monitor owns
        // two timer threads.
        Timer timer = new Timer(String.format("process-%s", getName()), true);
        try {
            // The first run comes after one timeout and then repeats at that rate. For 180000 ms
            // it logs at 3, 6, 9 minutes and so on.
            timer.scheduleAtFixedRate(task, getTimeout(), getTimeout());
            String info = String.format("monitoring task {%s} started... (thread-ID %s)",
                    getName(),
                    Thread.currentThread().getId());
            Logger.info(info);
        } catch (Exception e) {
            String warning = String.format("%s: %s",
                    getWarning(),
                    Notification.printTrace(e));
            Logger.warn(warning);
        }
    }

    /**
     * Schedule the stop task, which forces the monitoring task to stop after a maximum execution of 1 hour
     * @param task {@link java.util.TimerTask}
     */
    private void scheduleStopTask(TimerTask task) {
        stopTimer = new Timer(String.format("process-%s", getName()), true);
        try {
            // This is a one-shot run after 3600000 ms, which is one hour.
            stopTimer.schedule(task, MAX_RUNNING_TIME);
        } catch (Exception e) {
            String warning = String.format("Error while scheduling stop task: %s",
                    Notification.printTrace(e));
            Logger.warn(warning);
        }
    }

    /**
     * Destroy an existing monitor process
     */
    public void destroyMonitor() {
        // The flag is cleared here. The periodic task notices it and cancels itself on its next
        // run. The stop task is no longer needed, so its timer ends now.
        this.inProgress.set(false);
        if (stopTimer != null) {
            stopTimer.cancel();
        }
        String completion = String.format("Process {%s} completed",
                getName());
        Logger.info(completion);
        // Clearing the ID makes a later getName() generate a new one, so log lines written after
        // this point carry a different suffix.
        processID = null;
    }

    /**
     * Specify the timeout of the process (min 60sec by default)
     * @param timeout : {@link java.lang.Integer}
     */
    private void setTimeout(int timeout) {
        // Values below the minimum are raised, e.g. 30000 becomes 60000.
        this.timeout = Math.max(TIMEOUT_MINIMUM, timeout);
    }

    /**
     * Get the timeout of the process
     * @return {@link java.lang.Integer}
     */
    private int getTimeout()  {
        // The clamp is applied again, so the timer period is never below 60000 ms.
        return Math.max(TIMEOUT_MINIMUM, timeout);
    }

    /**
     * get the process name
     * @return {@link java.lang.String}
     */
    private String getName() {
        // The result is the name joined to the ID, e.g. "zip-<id>", or the bare ID when no name
        // was set.
        return name != null
                ? name + '-' + getProcessID()
                : getProcessID();
    }

    /**
     * Set the name of the process to monitor
     * @param name : {@link java.lang.String}
     */
    private void setName(String name) {
        // A null name is ignored, so the name stays null and getName() falls back to the ID alone.
        if(name != null) {
            this.name = name;
        }
    }

    /**
     * printout the warning in case of exception
     * @return {@link java.lang.String}
     */
    private String getWarning() {
        return String.format("Error while monitoring {%s} process:",
                getName());
    }

    /**
     * Get a unique ID for each process
     * @return {@link java.lang.String}
     */
    private String getProcessID() {
        // The ID is created lazily as the first dash-separated group of a random UUID: 8
        // lower-case hex characters.
        if(processID == null || processID.trim().isEmpty()) {
            // lets create a unique identifier
            processID = UUID.randomUUID().toString().split("-")[0].toLowerCase();
        }
        return processID;
    }

    /**
     * Constructor
     * @param timeout : {@link java.lang.Integer}
     * @param name : {@link java.lang.String}
     */
    public AbstractProcessMonitor(int timeout, String name) {
        setTimeout(timeout);
        setName(name);
    }
}
