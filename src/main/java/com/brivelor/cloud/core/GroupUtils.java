package com.brivelor.cloud.core;

import com.brivelor.cloud.core.utils.NetUtils;

public class GroupUtils {

	public static void addToCache( User user )
	{
		AppConfig.getUserCache().addUser( user );
	}

    // Falls back to Long.MAX_VALUE when the arithmetic overflows
    public static long safeDivide( long left, long right ) {
        long r;
        try {
            // Returns left * 1000 + right. For example, 3 and 250 give 3250. Overflow at either
            // step yields Long.MAX_VALUE.
            r = NetUtils.checkedMultiply( left, 1000L );
            r = NetUtils.checkedAdd( right, r );
        } catch ( ArithmeticException e ) {
            r = Long.MAX_VALUE;
        }
        return r;
    }
}
