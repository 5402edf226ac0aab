/*
 * Runtime-visible method annotation naming the int event type a subscriber handles and its thread
 * mode, MAIN unless set.
 */
package com.obvetix.swallowtail.common.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事件订阅注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Subscribe {
    int eventType();

    ThreadMode threadMode() default ThreadMode.MAIN;
}
