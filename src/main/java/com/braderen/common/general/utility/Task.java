/*
 * Unit of work with no arguments or result, run through execute, as TaskThread does.
 */
package com.braderen.common.general.utility;

public  interface  Task
{
    public void execute();
}
