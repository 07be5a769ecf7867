/*
 * Declares the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.sylarix.skycharms_gplay;

public final class Manifest {
	
    public static final class permission {
        /**
         * Permission to receive push notifications
         */
		public static final String C2D_MESSAGE = "com.sylarix.skycharms_gplay.permission.C2D_MESSAGE";
    }
    
}
