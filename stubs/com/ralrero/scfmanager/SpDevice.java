// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** The simulated SP: takes each request and hands it to the part that answers its class. */
final class SpDevice {
    static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sp-stand-in");
            t.setDaemon(true);
            return t;
        }
    });
    /** The SP takes requests one at a time, in the order they were sent. */
    private static final ExecutorService SP = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sp-stand-in");
        t.setDaemon(true);
        return t;
    });
    static final Map<Integer, SpCall> OPEN = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    static int submit(ScfRequest request, ScfRequestCallback callback) {
        final SpCall call = new SpCall(NEXT_ID.incrementAndGet(), request, callback);
        OPEN.put(call.id, call);
        call.sendComplete(6);
        SP.execute(new Runnable() {
            @Override
            public void run() {
                handle(call);
                if (!call.hasResponse) call.close();
            }
        });
        return call.id;
    }

    static int cancel(int id) {
        SpCall call = OPEN.get(id);
        if (call == null) return -1;
        call.cancel();
        return 0;
    }

    /** The open requests of one class and function. */
    static List<SpCall> open(int classId, int funcId) {
        List<SpCall> list = new ArrayList<>();
        for (SpCall c : OPEN.values()) {
            if (c.classId == classId && c.funcId == funcId && c.isOpen()) list.add(c);
        }
        list.sort((a, b) -> a.id - b.id);
        return list;
    }

    private static void handle(SpCall call) {
        switch (call.classId) {
            case SysCmdClassIcc.CLASS_ID:
                SysCmdClassIcc.answer(call);
                break;
            case SysCmdClassSam.CLASS_ID:
                SysCmdClassSam.answer(call);
                break;
            case SysCmdClassMsr.CLASS_ID:
                SysCmdClassMsr.answer(call);
                break;
            case SysCmdClassCl.CLASS_ID:
                SysCmdClassCl.answer(call);
                break;
            default:
                // A class that this SP doesn't know: the generic error status.
                call.reply(ScfResponse.reply(0));
        }
    }
}
