/*
 * A ReentrantLock carrying its own single condition: await blocks, ignoring interrupts, until
 * signalAll, and callers must hold the lock for either call.
 */
package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ConditionLock extends ReentrantLock {

    private final Condition condition = newCondition();

    public void await() {
        condition.awaitUninterruptibly();
    }

    public void signalAll() {
        condition.signalAll();
    }
}
