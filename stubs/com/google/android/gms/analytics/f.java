// Stand-in for the Google Analytics StandardExceptionParser (shrunk name f); builds a short local description.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class f {

    public f(Context context, Collection<String> additionalPackages) {
    }

    /**
     * Describes the throwable as "SimpleName: message at class.method:line {thread}", using the
     * first stack frame.
     */
    public String a(String threadName, Throwable t) {
        StringBuilder text = new StringBuilder();
        if (t == null) {
            text.append("Unknown exception");
        } else {
            text.append(t.getClass().getSimpleName());
            if (t.getMessage() != null) {
                text.append(": ").append(t.getMessage());
            }
            StackTraceElement[] frames = t.getStackTrace();
            if (frames != null && frames.length > 0) {
                StackTraceElement first = frames[0];
                text.append(" at ").append(first.getClassName()).append('.')
                        .append(first.getMethodName()).append(':').append(first.getLineNumber());
            }
        }
        text.append(" {").append(threadName).append('}');
        return text.toString();
    }
}
