/*
 * Returns the current wall-clock time in milliseconds since the epoch.
 */
package com.eg.ftbl.common.keygen;

public class TimeService {
	public long getCurrentMillis()
    {
        return System.currentTimeMillis();
    }
}
