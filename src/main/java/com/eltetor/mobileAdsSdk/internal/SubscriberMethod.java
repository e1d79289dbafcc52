/*
 * Describes one subscriber method: the reflected Method, its event type, EventBus ThreadMode,
 * priority and sticky flag. Equality compares a lazily built text key made of the declaring class,
 * method name and event type. hashCode uses the Method's own hash.
 */
package com.eltetor.mobileAdsSdk.internal;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.ThreadMode;

public final class SubscriberMethod {

    public final Method method;

    public final ThreadMode threadMode;

    public final Class<?> eventType;
    public final int priority;
    public final boolean sticky;

    /**
     * Built on the first equals call and guarded by this object's monitor. Its format is
     * declaringClass#methodName(eventTypeName, e.g. com.a.Foo#onEvent(com.a.Bar.
     */
    public String cachedKey;

    public SubscriberMethod(Method method,
                            Class<?> eventType,
                            ThreadMode threadMode,
                            int priority,
                            boolean sticky) {
        this.method = method;
        this.threadMode = threadMode;
        this.eventType = eventType;
        this.priority = priority;
        this.sticky = sticky;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof SubscriberMethod) {
            String thisKey;
            String otherKey;
            SubscriberMethod otherSubscriberMethod = (SubscriberMethod) other;
            // Each object's key is built under its own lock, one after the other. The two locks
            // are never held at once, so comparing a with b while another thread compares b with a
            // cannot deadlock.
            synchronized (this) {
                if (this.cachedKey == null) {
                    this.cachedKey = this.method.getDeclaringClass()
                            .getName()
                            + '#' + this.method.getName()
                            + '(' + this.eventType.getName();
                }

                thisKey = this.cachedKey;
            }

            synchronized (otherSubscriberMethod) {
                if (otherSubscriberMethod.cachedKey == null) {
                    otherSubscriberMethod.cachedKey = otherSubscriberMethod
                            .method
                            .getDeclaringClass()
                            .getName()
                            + '#'
                            + otherSubscriberMethod.method.getName()
                            + '('
                            + otherSubscriberMethod.eventType.getName();
                }

                otherKey = otherSubscriberMethod.cachedKey;
            }

            return thisKey.equals(otherKey);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Method.hashCode combines the declaring class name and the method name. Objects that are
        // equal by key therefore also hash alike.
        return this.method.hashCode();
    }
}
