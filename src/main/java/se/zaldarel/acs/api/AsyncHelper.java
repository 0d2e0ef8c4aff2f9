package se.zaldarel.acs.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

class AsyncHelper<Result, Argument> {

    private static final String TAG = "se.zaldarel.acs-api";

    interface Function<T, R> {
        R apply(T o);
    }

    private final Function<Argument, Result> onWork;
    private Argument currentArg;

    // Number of pending execute calls, guarded by lock.
    private Integer requests;
    // True from the starting execute call until a Task finds no more work, guarded by lock.
    private boolean running;
    private final Object lock = new Object();

    AsyncHelper(Function<Argument, Result> onWork) {
        this.requests = 0;
        this.onWork = onWork;
    }

    /**
     * Merges calls: only the call that finds no pending requests and no running Task starts a Task
     * and returns true.
     * Later calls only replace the argument and return false. With a context, the task is started
     * on its main thread; otherwise on the caller's.
     */
    boolean execute(Argument newArg,
                    final Function<Result, Void> onDone,
                    Context context) {
        synchronized (lock) {
            currentArg = newArg;
            Integer oldRequests = requests;
            requests++;
            if (oldRequests > 0 || running)
                return false;
            running = true;
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                Task res = new Task(onDone);
                res.execute();
            }
        };
        if (context != null) {
            new Handler(context.getMainLooper()).post(start);
        } else {
            start.run();
        }
        return true;
    }

    /**
     * Takes the newest argument and resets the count. For example, three calls before this runs
     * give one run with the third argument and a log of 2 ignored.
     */
    private Argument getWork() {
        synchronized (lock) {
            if (1 < requests)
                Log.w(TAG, "Service push settings overload, ignoring " + (requests - 1) + " requests, keeping the newest.");
            boolean res = (0 < requests);
            requests = 0;
            Argument arg = res ? currentArg : null;
            if (arg == null)
                running = false;
            return arg;
        }
    }

    private class Task extends AsyncTask<Object, Void, Result> {

        private final Function<Result, Void> onDone;

        Task(Function<Result, Void> onDone) {
            this.onDone = onDone;
        }

        @Override
        protected Result doInBackground(Object... params) {
            Argument work = getWork();
            // A null result means either nothing is pending or the newest argument is null. The
            // current argument is then applied once.
            if (work == null)
                return onWork.apply(currentArg);
            Result ret;
            // Keeps running while calls arrive during the work. Only the last result reaches
            // onDone, and requests is 0 afterwards, so the next execute starts a new Task.
            do {
                ret = onWork.apply(work);
                work = getWork();
            } while (work != null);
            return ret;
        }

        @Override
        protected void onPostExecute(Result result) {
            onDone.apply(result);
        }
    }

}
