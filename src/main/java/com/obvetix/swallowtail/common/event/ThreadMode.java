/*
 * Lists the thread choices a Subscribe annotation can name.
 */
package com.obvetix.swallowtail.common.event;

/**
 * 线程模型枚举.
 */
public enum ThreadMode {
    SINGLE,
    COMPUTATION,
    IO,

    TRAMPOLINE,
    //创建一个新的线程
    NEW_THREAD,
    MAIN
}
