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
    /** The SP itself: it takes requests one at a time, in the order they were sent. */
    private static final ExecutorService SP = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sp-stand-in-device");
            t.setDaemon(true);
            return t;
        }
    });
    static final Map<Integer, SpCall> OPEN = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    static int submit(ScfRequest request, ScfRequestCallback callback) {
        final SpCall call = new SpCall(NEXT_ID.incrementAndGet(), request, callback);
        OPEN.put(call.id, call);
        SP.execute(new Runnable() {
            @Override
            public void run() {
                // Sent once the SP has it: a request sent from onSendComplete comes after this one.
                call.sendComplete(6);
                try {
                    handle(call);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (!call.hasResponse) call.close();
                call.held = call.isOpen();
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

    /**
     * The SP's own applications, by app id: the parts of it that answer a command class (each
     * class that gets a case in handle is listed here too).
     */
    static final Class<?>[] APPS = {SysCmdClassSys.class, SysCmdClassRtc.class, SysCmdClassBuz.class,
            SysCmdClassTamper.class, ApCmdClass.class, SysCmdClassLpt.class, SysCmdClassMif.class,
            SysCmdClassHsm.class, SysCmdClassIcc.class, SysCmdClassSam.class, SysCmdClassMsr.class,
            SysCmdClassCl.class};

    static int classId(Class<?> app) {
        try {
            return app.getField("CLASS_ID").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(SpCall call) {
        switch (call.classId) {
            case SysCmdClassSys.CLASS_ID:
                SysCmdClassSys.answer(call);
                break;
            case SysCmdClassRtc.CLASS_ID:
                SysCmdClassRtc.answer(call);
                break;
            case SysCmdClassBuz.CLASS_ID:
                SysCmdClassBuz.answer(call);
                break;
            case SysCmdClassTamper.CLASS_ID:
                SysCmdClassTamper.answer(call);
                break;
            case ApCmdClass.CLASS_ID:
                ApCmdClass.answer(call);
                break;
            case SysCmdClassLpt.CLASS_ID:
                SysCmdClassLpt.answer(call);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                SpKernel.answer(call);
                break;
            case SysCmdClassMif.CLASS_ID:
                SysCmdClassMif.answer(call);
                break;
            case SysCmdClassHsm.CLASS_ID:
                SysCmdClassHsm.answer(call);
                break;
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
