// Runs queued HttpRequestTasks together and reports all responses, in task order, once every task has answered.
package com.sybenex.android.mop.apigate;

import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tasks stay in the list after execute, so calling execute again sends every added task once more.
 */
public class HttpRequestTaskQueueExecutor {
    private static final String TAG = "HttpRequestTaskQueueExecutor";

    private final List<HttpRequestTask> mTasks = new ArrayList<>();

    public interface OnCompleteListener {
        void onComplete(List<HttpResponse> responses);
    }

    public void add(HttpRequestTask task) {
        mTasks.add(task);
    }

    /**
     * Each task writes its answer into the slot of its own index, and a shared countdown guarded
     * by the responses array fires the listener once, when it reaches zero; with three tasks,
     * remaining goes 3, 2, 1, 0, and the third answer delivers the list, whichever task it comes
     * from.
     */
    public void execute(final OnCompleteListener listener) {
        final int count = mTasks.size();
        final HttpResponse[] responses = new HttpResponse[count];
        final int[] remaining = {count};

        // An empty queue has no callback to count it down, so the listener is called at once with
        // an empty list.
        if (count == 0) {
            listener.onComplete(new ArrayList<HttpResponse>());
            return;
        }

        for (int i = 0; i < count; i++) {
            final int index = i;
            // Makes a task count only once even if it reports twice, for example an answer
            // followed by an exception.
            final boolean[] answered = {false};
            final Runnable done = new Runnable() {
                @Override
                public void run() {
                    synchronized (responses) {
                        if (answered[0]) return;
                        answered[0] = true;
                        if (--remaining[0] > 0) return;
                    }
                    // Runs outside the lock, on whichever thread delivered the last answer.
                    listener.onComplete(new ArrayList<>(Arrays.asList(responses)));
                }
            };
            try {
                mTasks.get(i).process(new BaseHttpRequest.Listener() {
                    @Override
                    public void onError(HttpResponse response) {
                        responses[index] = response;
                        done.run();
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        responses[index] = response;
                        done.run();
                    }
                });
            } catch (Exception e) {
                // A task that throws still counts as answered, and its slot stays null.
                LogUtils.e(TAG, "Exception : ", e);
                done.run();
            }
        }
    }
}
