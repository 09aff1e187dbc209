/*
 * Holds the JPUSH_MESSAGE custom permission name as a string constant.
 */
package com.torrelix.mall;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.torrelix.mall.permission.JPUSH_MESSAGE";
    }
}
