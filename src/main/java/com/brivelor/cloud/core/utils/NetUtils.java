/*
 * Static helpers for request code: URL and path joining, checks that AppConfig is set up and a
 * user is logged in, a warning for blocking calls on the main thread, overflow-checked long
 * arithmetic, ASCII letter and digit tests, and closing without exceptions. None of the methods
 * share state except the linking flag, and they can be called in any order. The checks throw
 * IllegalStateException or only log, while the arithmetic helpers throw ArithmeticException rather
 * than wrap around.
 */
package com.brivelor.cloud.core.utils;

import android.os.Looper;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.upload.Logger;
import com.brivelor.cloud.core.AppConfig;

import java.io.Closeable;
import java.io.IOException;

public class NetUtils {

    private static boolean linking = false;

    /**
     * True for null as well as for "", so every caller treats a missing value and an empty one
     * alike.
     */
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Joins the parts with single slashes, skipping null and empty parts: ("kiicloud://", "users",
     * "u1") gives "kiicloud://users/u1" and ("users", "u1") gives "users/u1".
     */
    public static String joinPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are dropped, so ("a", null, "", "b") gives "a/b".
            if (isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                boolean slashBefore = sb.charAt(sb.length() - 1) == '/';
                boolean slashAfter = part.charAt(0) == '/';
                // Only one leading slash is dropped, so ("a/", "/b") gives "a/b"; the trailing
                // slash of the last part is kept, so ("a", "b/") gives "a/b/".
                if (slashBefore && slashAfter) {
                    part = part.substring(1);
                } else if (!slashBefore && !slashAfter) {
                    sb.append('/');
                }
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static String buildUrl(String... parts) {
        return joinPath(parts);
    }

    public static String buildPath(String... parts) {
        return joinPath(parts);
    }

    /**
     * Network calls block: on the main thread this is only reported.
     */
    public static void checkCallingThread(boolean blocking) {
        // Looper.myLooper() is null on a thread without a looper, which never equals the main
        // looper, so such threads get no warning; the call still goes ahead either way.
        if (blocking && Looper.myLooper() == Looper.getMainLooper()) {
            Logger.logWarn("NetUtils", "Blocking network call on the main thread.");
        }
    }

    /**
     * Fails when AppConfig.initialize has not run, or, with loginRequired, when nobody is logged in.
     */
    public static void checkInit(boolean loginRequired) {
        // Both the app id and the base URL must be non-empty, and this test runs first, so a
        // missing setup is reported even when login is also missing.
        if (isEmpty(AppConfig.getAppId()) || isEmpty(AppConfig.getBaseUrl())) {
            throw new IllegalStateException("AppConfig.initialize has not been called.");
        }
        if (loginRequired && AppConfig.getCurrentUser() == null) {
            throw new IllegalStateException("User is not logged in.");
        }
    }

    public static void requireAuth(boolean loginRequired) {
        checkInit(loginRequired);
    }

    public static void setLinking(boolean value) {
        linking = value;
    }

    public static long checkedMultiply(long a, long b) {
        long r = a * b;
        // The division test misses one case, a = -1 and b = Long.MIN_VALUE: r wraps to MIN_VALUE
        // and MIN_VALUE / -1 is again MIN_VALUE, so the extra clause catches it. The a != 0 guard
        // both avoids dividing by zero and accepts any b when a is 0.
        if (a != 0 && (r / a != b || (a == -1 && b == Long.MIN_VALUE))) {
            throw new ArithmeticException("long overflow");
        }
        return r;
    }

    public static long checkedAdd(long a, long b) {
        long r = a + b;
        // Overflow happens only when both operands have a sign opposite to the result: MAX_VALUE +
        // 1 wraps to MIN_VALUE, both XORs are negative, their AND is negative, and the call
        // throws.
        if (((a ^ r) & (b ^ r)) < 0) {
            throw new ArithmeticException("long overflow");
        }
        return r;
    }

    public static boolean isAlpha(String s) {
        // Only ASCII letters pass, and an empty string returns true, as it does for isDigits and
        // isAlphaNumeric.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAlphaNumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isAlphaNumeric(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAlphaNumeric(char c) {
        // The letter test goes through isAlpha on a one-character string, so it uses the same
        // ASCII range.
        return isDigit(c) || isAlpha(String.valueOf(c));
    }

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is swallowed; a runtime exception from close still propagates.
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
