/*
 * Runs a task on a background worker after a fixed delay once a run is requested, and lets a
 * pending run be skipped or restarted. The worker loops forever: it waits on MUTEX_START_TIMER
 * until notified, waits up to the delay on MUTEX_STOP_TIMER, then runs the task unless cancel was
 * set meanwhile. Each instance has its own monitors.
 */
package com.tortaria.logmx.gotosource.eclipse.util;

/**
 * Launch a timer task that can be cancelled, and re-launched
 */
public class UndoableTimerTask {

	/** Constructor */
	public UndoableTimerTask(final long pDelayBeforeTask, String pName,
			final Runnable pTask) {

		new Thread("UndoableTimerTask_" + pName) {

			@Override
			public void run() {

				while (true) {
					try {

						// Wait until a timer is requested
						synchronized (MUTEX_START_TIMER) {
							// When cancelCurrTimerAndStartNewOne has set cancelToStart, this wait
							// is skipped and the countdown restarts at once.
							if (!cancelToStart) {
								MUTEX_START_TIMER.wait();
							}
						}

						// Set flags before starting timer's count
						cancel = false;
						cancelToStart = false;

						// Wait timer to elapse
						synchronized (MUTEX_STOP_TIMER) {
							// wait returns after the delay or on an earlier notify; with a 500 ms
							// delay and cancelCurrTimer called at 200 ms, it returns then with
							// cancel true and the task is skipped.
							MUTEX_STOP_TIMER.wait(pDelayBeforeTask);
						}

						// Run provided task only if not removed
						if (!cancel) {
							try {
								pTask.run();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Always reset the cancel flag after a timer elapsed
						cancel = false;

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			}
		}.start();
	}

	// ==========================================================
	// API methods
	// ==========================================================
	public void sheduleNewTask() {
		// Allow timer to start
		synchronized (MUTEX_START_TIMER) {
			// notify wakes the worker only if it is waiting here; a call made while it is counting
			// down has no lasting effect.
			MUTEX_START_TIMER.notify();
		}
	}

	public void cancelCurrTimer() {
		// Unblock and stop current timer
		cancel = true;
		synchronized (MUTEX_STOP_TIMER) {
			MUTEX_STOP_TIMER.notify();
		}
	}

	public void cancelCurrTimerAndStartNewOne() {

		// Set flag that will allow new timer to start
		cancelToStart = true;

		// Unblock current timer & start the next one
		cancelCurrTimer();
		sheduleNewTask();
	}

	// ==========================================================
	// Members
	// ==========================================================
	// Have we canceled off current execution
	private volatile boolean cancel = false;

	// Allows to cancel a currently running timer and start a new one right
	// away.
	private volatile boolean cancelToStart = false;

	// Holds mutexes
	private final Object MUTEX_START_TIMER = new Object();

	private final Object MUTEX_STOP_TIMER = new Object();

}
