/*
 * Shared state for finding subscriber methods by reflection: a concurrent cache and four reusable
 * FindState slots. Each slot collects one subscriber's methods and settles overrides by comparing
 * declaring classes.
 */
package com.eltetor.mobileAdsSdk.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class MethodCache {

    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public static final FindState[] states = new FindState[4];

    public static final class FindState {

        public final ArrayList subscriberMethods = new ArrayList();
        public final HashMap anyMethodByEventType = new HashMap();
        public final HashMap methodKeyToClass = new HashMap();
        public final StringBuilder keyBuilder = new StringBuilder(128);
        public Class<?> subscriberClass;
        public boolean initialized;

        public final boolean isUnambiguous(
                Method method,
                Class<?> subscriberClass) {
            // The key is the method name, then '>', then the argument class's name, e.g.
            // onEvent>com.a.Foo. The builder is reused so that no new one is allocated per call.
            this.keyBuilder.setLength(0);
            this.keyBuilder.append(method.getName());
            this.keyBuilder.append('>').append(subscriberClass.getName());

            String methodKey = this.keyBuilder.toString();
            Class<?> declaringClass = method.getDeclaringClass();
            // put stores the new class at once. If the earlier class is not a supertype of it, the
            // earlier entry is put back below. So a subclass replaces its superclass, but a
            // superclass never replaces a subclass.
            Class previousClass = (Class) this.methodKeyToClass.put(methodKey, declaringClass);

            // Only accept when no class was registered yet or the new one is a subclass of it
            if (previousClass == null || previousClass.isAssignableFrom(declaringClass)) {
                return true;
            } else {
                this.methodKeyToClass.put(methodKey, previousClass);
                return false;
            }
        }
    }
}
