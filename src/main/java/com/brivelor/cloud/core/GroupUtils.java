package com.brivelor.cloud.core;

import com.brivelor.cloud.core.utils.NetUtils;

public class GroupUtils {

	public static void addToCache( User user )
	{
		AppConfig.getUserCache().addUser( user );
	}

    // Falls back to Long.MAX_VALUE when the arithmetic overflows
    public static long addSeconds( long seconds, long millis ) {
        long r;
        try {
            // Returns seconds * 1000 + millis. For example, 3 and 250 give 3250. Overflow at either
            // step yields Long.MAX_VALUE.
            r = NetUtils.checkedMultiply( seconds, 1000L );
            r = NetUtils.checkedAdd( millis, r );
        } catch ( ArithmeticException e ) {
            r = Long.MAX_VALUE;
        }
        return r;
    }
}
