// Stand-in for the maker's com.teldano.extspring.util.StringUtils, which no registry serves: only the members RedisAspect calls, handed on to commons-lang.
package com.teldano.extspring.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return org.apache.commons.lang.StringUtils.isNotEmpty(str);
    }
}
