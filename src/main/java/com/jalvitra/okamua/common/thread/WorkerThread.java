/*
 * An empty abstract base for tasks that return a T when called.
 */
package com.jalvitra.okamua.common.thread;

import java.util.concurrent.Callable;

public abstract class WorkerThread<T> implements Callable<T> {
		
}
