/*
 * Exposes the custom remote API permission name as a compile-time string constant.
 */
package com.elroro.mavpn;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String REMOTE_API="com.samplevpn.client.cxz.REMOTE_API";
    }
}
