// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import java.util.concurrent.CompletableFuture;

/** One request as the SP sees it; its callbacks run in order on the SP's threads. */
final class SpCall {
    final int id;
    final int classId;
    final int funcId;
    final byte[] payload;
    final boolean hasResponse;
    private final ScfRequestCallback callback;
    private CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
    /** Set once the request is done or cancelled: no further reply is taken. */
    private volatile boolean done;
    /** Set on cancel: replies still queued are dropped. */
    private volatile boolean cancelled;
    /** Set once the SP has taken the request and holds it open (alerts, polls, listeners). */
    volatile boolean held;
    /** Run when the request is cancelled or closed, to undo what it holds. */
    volatile Runnable onClose;

    SpCall(int id, ScfRequest request, ScfRequestCallback callback) {
        this.id = id;
        this.classId = request.getClassId();
        this.funcId = request.getFuncId();
        this.payload = request.getPayload() == null ? new byte[0] : request.getPayload();
        this.hasResponse = request.getHasResponse();
        this.callback = callback;
    }

    boolean isOpen() {
        return !done;
    }

    synchronized void enqueue(final Runnable step) {
        chain = chain.thenRunAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, SpDevice.POOL);
    }

    /** A reply that leaves the request open for more. */
    void event(final byte[] reply) {
        if (done || !hasResponse || callback == null) return;
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) callback.onReplyComplete(reply);
            }
        });
    }

    /** The last reply: the request is done. */
    void reply(byte[] reply) {
        event(reply);
        close();
    }

    void close() {
        if (done) return;
        done = true;
        SpDevice.OPEN.remove(id);
        Runnable r = onClose;
        if (r != null) r.run();
    }

    void cancel() {
        done = true;
        cancelled = true;
        SpDevice.OPEN.remove(id);
        Runnable r = onClose;
        if (r != null) r.run();
    }

    void sendComplete(final int result) {
        if (callback == null) return;
        enqueue(new Runnable() {
            @Override
            public void run() {
                callback.onSendComplete(result);
            }
        });
    }
}
