/*
 * Runs submitted adapter tasks on a fixed pool of five threads through a process-wide singleton.
 * addTask queues the adapter, waits until a background looper thread has built its Handler, takes
 * a permit from threadPoolSemaphore and sends an empty message; the handler thread then removes
 * the oldest adapter and runs the runnable it builds on the pool. The queue is shared between
 * callers and the handler thread, and no permit is released by this class itself: the semaphore is
 * passed to each adapter's getTask.
 */
package com.example.xf.flag.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class MyThreadExecuter {

    private static volatile MyThreadExecuter executer;

    private ExecutorService threadPool;

    private Handler threadPoolHandler;
    private Semaphore threadPoolHandlerInitSemaphore;

    public Semaphore threadPoolSemaphore;

    private LinkedList<MyThreadExecuterAdapter> taskQuene;

    /**
     * Read only in the constructor, as both the pool size and the initial permit count.
     */
    private int maxThreadCount = 5;

    public static abstract class MyThreadExecuterAdapter {
        /**
         * Bound to the looper of the thread that creates the adapter; creating one on a thread
         * without a looper throws.
         */
        private Handler handler = new Handler();
        private Looper currentLooper = Looper.myLooper();

        public abstract Runnable getTask(Semaphore threadPoolSemaphore);

        public void doInUIThread(Runnable runnable) {
            // The runnable is posted only if the adapter was created on the main thread; otherwise
            // it is not run.
            if (currentLooper == Looper.getMainLooper()) {
                handler.post(runnable);
            }
        }
    }

    private MyThreadExecuter() {
        threadPool = Executors.newFixedThreadPool(maxThreadCount);
        taskQuene = new LinkedList<>();
        // One permit, taken at once below, so it reads zero until the handler thread releases it.
        threadPoolHandlerInitSemaphore = new Semaphore(1);
        // held until the handler thread has created threadPoolHandler
        try {
            threadPoolHandlerInitSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With five permits, the sixth addTask blocks until a permit is released through the
        // semaphore handed to the tasks.
        threadPoolSemaphore = new Semaphore(maxThreadCount);
        new Thread() {
            @Override
            public void run() {
                if (threadPoolHandler == null) {
                    Looper.prepare();
                    threadPoolHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // One message is sent per addTask after its adapter is queued, so the
                            // queue is non-empty here and adapters run in the order added.
                            threadPool.execute(getTask().getTask(threadPoolSemaphore));

                            Log.i("xf", "--------------------执行任务 当前任务数: " + taskQuene.size());
                        }
                    };
                    threadPoolHandlerInitSemaphore.release();
                    // Blocks this thread dispatching messages; nothing here quits the loop.
                    Looper.loop();
                }
            }
        }.start();
    }

    private MyThreadExecuterAdapter getTask() {
        synchronized (taskQuene) {
            return taskQuene.removeFirst();
        }
    }

    /**
     * The field is volatile, so the double-checked lock never hands out a partly constructed
     * instance.
     */
    public static MyThreadExecuter getInstance() {
        if (executer == null) {
            synchronized (MyThreadExecuter.class) {
                if (executer == null) {
                    executer = new MyThreadExecuter();
                }
            }
        }
        return executer;
    }

    public void addTask(MyThreadExecuterAdapter adapter) {
        // The LinkedList is shared with the handler thread, so both lock it.
        synchronized (taskQuene) {
            taskQuene.add(adapter);
        }
        Log.i("xf", "--------------------添加任务 当前任务数: " + taskQuene.size());
        // wait for the handler thread, then for a free pool slot
        if (threadPoolHandler == null) {
            try {
                threadPoolHandlerInitSemaphore.acquire();
                // handed on, so every other caller that saw no handler gets through as well
                threadPoolHandlerInitSemaphore.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // Blocks the caller while all permits are out.
            threadPoolSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The message carries nothing; only its arrival triggers one dequeue.
        threadPoolHandler.sendEmptyMessage(0);
    }
}
