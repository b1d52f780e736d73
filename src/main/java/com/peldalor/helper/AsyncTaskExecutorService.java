/*
 * Runs one background job and posts its lifecycle callbacks to the main thread. execute first runs
 * onPreExecute on the main looper, then hands doInBackground to a one-thread daemon executor, then
 * posts the result to onPostExecute. publishProgress routes progress values to onProgressUpdate on
 * the main thread in the same way.
 */
package com.peldalor.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutorService<Params, Progress, Result> {
    /**
     * One worker thread, so repeated execute calls run their background work one after another in
     * call order. The thread is a daemon so it does not keep the process alive.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private Handler handler;

    protected AsyncTaskExecutorService() {

    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Handler getHandler() {
        if (handler == null) {
            synchronized (AsyncTaskExecutorService.class) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        return handler;
    }


    protected abstract Result doInBackground(Params params);

    protected void onProgressUpdate(Progress progress) {

    }

    protected abstract void onPostExecute(Result result);

    protected void onPreExecute() {

    }

    public void publishProgress(Progress progress) {
        getHandler().post(() -> onProgressUpdate(progress));
    }

    public void execute() {
        execute(null);
    }

    public void execute(Params params) {
        getHandler().post(() -> {
            onPreExecute();

            // Background work is queued from inside the posted callback, so it starts only after
            // onPreExecute has finished.
            executor.execute(() -> {
                Result result = doInBackground(params);
                getHandler().post(() -> onPostExecute(result));
            });
        });
    }

    public void shutDown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Reports cancelled once shutDown has run, because shutdownNow marks the executor as shut down
     * even while a task is still running.
     */
    public boolean isCancelled() {
        return executor == null || executor.isTerminated() || executor.isShutdown();
    }
}
