package com.braderen.common.general.utility;

/**
 * ****************************************************************************
 *
 * Provides an API for running tasks from inside a thread
 *
 * ****************************************************************************
 */
public class TaskThread
        extends Thread {

    //
    // instance variables
    //
    private Task task = null;

    //
    // constructors
    //
    public TaskThread() {
        super();
    }

    public TaskThread(Task taskObj) {
        super();

        task = taskObj;

    }

    public void run() {

        // Throws NullPointerException if the no-task constructor was used.
        task.execute();

    }

}
