/*
 * Exercises this package's kernel and command wrappers against the SP service that connect sets
 * up. It runs KnlCmd setup and message calls through a contact card session. It runs ScAppBCmd
 * over SCFunction variants that reply early, refuse, or reply null. It sends contactless,
 * reader-mode and PIN pad echo requests through ScCmdManager. FrontPanel sets what the SP sees,
 * such as an inserted or tapped card, and reset clears it first.
 */
package com.ralrero.lib.level2.ScCmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.scfmanager.FrontPanel;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The kernel wrappers that nothing else calls (KnlCmd, ScAppBCmd, AppCmdBase requests), against the SP's kernels. */
@RunWith(RobolectricTestRunner.class)
public class KernelWrappersTest {
    /**
     * The ATR the inserted card presents; iccOn returns its length.
     */
    private static final byte[] ATR = HStr.toAb("3B6800000073C84013009000");

    @Test
    public void kernelWrappers() throws Exception {
        FrontPanel.reset();
        ScCmdWrappersTest.connect();
        final SCFunction scf = SCFuncHelper.getInstance(RuntimeEnvironment.getApplication()).getSCFunc();

        // One contact AID; a card whose record is longer than one kernel reply carries.
        byte[] aid = new byte[223];
        System.arraycopy(HStr.toAb("9F0607A0000000031010"), 0, aid, 23, 10);
        DIoAb out = new DIoAb();
        assertEquals(0, KnlCmd.knlSetup(false, KnlCmd.CLCMD_LOAD_AID, aid, out));
        // 0x500 copies of AB add 1280 bytes to the record, so the confirm data comes back in more
        // than one reply, and knlMsg joins the parts into out.
        String big = "DF01820500" + new String(new char[0x500]).replace("\0", "AB");
        FrontPanel.insertCard(0, ATR, FrontPanel.emvCard(null, "4F07A0000000031010" + "5A084761739001010010" + big));
        assertEquals(ATR.length, KnlCmd.iccOn());
        // After init the kernel answers with its next step, PROC_START followed by a zero byte,
        // which the test sends next.
        assertEquals(0, KnlCmd.knlMsg(false, KnlCmd.CLMSG_PROC_INIT | KnlCmd.BIT_PSE_SUPPORT, new byte[64], out));
        assertArrayEquals(new byte[]{KnlCmd.CLMSG_PROC_START, 0}, out.get());
        // The only candidate is read at once: the kernel asks to confirm with the card's data, in two parts.
        assertEquals(0, KnlCmd.knlMsg(false, KnlCmd.CLMSG_PROC_START, new byte[1], out));
        assertEquals("0700" + "4F07A0000000031010" + "82020000" + "5A084761739001010010" + big, Ab.toHStr(out.get()));
        assertEquals(0, KnlCmd.iccOff());

        // ScAppBCmd over an SP that answers before the send returns: the IFD serial number.
        assertEquals(0, KnlCmd.knlSetup(false, KnlCmd.CLCMD_IFDSN_RW, "12345678".getBytes(), out));
        // This SendSCFuncRequest holds back its return until the reply callback has run, for up to
        // 5 s. ScAppBCmd therefore gets the reply before it learns the request id.
        SCFunction early = new SCFunction(RuntimeEnvironment.getApplication()) {
            @Override
            public int SendSCFuncRequest(ScfRequest request, final ScfRequestCallback callback) {
                final CountDownLatch replied = new CountDownLatch(1);
                int id = scf.SendSCFuncRequest(request, new ScfRequestCallback() {
                    public void onReplyComplete(byte[] reply) {
                        callback.onReplyComplete(reply);
                        replied.countDown();
                    }
                });
                try {
                    replied.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return id;
            }
        };
        // Run on another thread with a 5 s limit, so a wait in ScAppBCmd that never ends fails the
        // test instead of hanging it.
        byte[] ifdsn = CompletableFuture.supplyAsync(
                () -> new ScAppBCmd(early).knlSetup(false, KnlCmd.CLCMD_IFDSN_RW, null)).get(5, TimeUnit.SECONDS);
        assertArrayEquals("12345678".getBytes(), ifdsn);

        // Contactless: a wait with no card in the field has timed out; an APDU to the one card.
        assertEquals(AppCmdBase.CL_TIMEOUT, KnlCmd.clWaitCard(0, null));
        // The tapped card answers each command with the command itself followed by the two bytes
        // 9000. The response data is that echo without those two bytes.
        FrontPanel.tap(c -> Ab.cat(c, HStr.toAb("9000")));
        assertEquals(AppCmdBase.CL_OK, KnlCmd.clWaitCard(0, null));
        AppCmdBase.ClApduCmd_Response r = new AppCmdBase.ClApduCmd_Response(
                ScCmdManager.getScCmd().call_blk(new AppCmdBase.ClApduCmd_Request(HStr.toAb("00B2010C00"))));
        assertEquals(AppCmdBase.CL_OK, r.getReturn());
        assertArrayEquals(HStr.toAb("00B2010C00"), r.getRspData());
        assertEquals(AppCmdBase.CL_OK, KnlCmd.clClose(0));

        // Reader mode, set then read; the PIN pad echo.
        ScCmdManager.getScCmd().call_blk(new AppCmdBase.DbRdrMode_Request(3));
        assertEquals(3, new AppCmdBase.DbRdrMode_Response(ScCmdManager.getScCmd().call_blk(
                new AppCmdBase.DbRdrMode_Request(AppCmdBase.DbRdrMode_Request.DB_MODE_GET))).getMode());
        // The PIN pad echo returns the 7 it was sent.
        assertEquals(7, new AppCmdBase.PedDllEchoResp(ScCmdManager.getScCmd().call_blk(
                new AppCmdBase.PedDllEchoReq(1, 7, 0, 0))).getRespVal(1, -1));
    }

    @Test
    public void scAppBCmdReturnsWhenRefusedOrRepliedWithNothing() throws Exception {
        // A service that refuses with a negative id, and one that replies null.
        SCFunction refusing = new SCFunction(RuntimeEnvironment.getApplication()) {
            @Override
            public int SendSCFuncRequest(ScfRequest request, ScfRequestCallback callback) {
                return -1;
            }
        };
        SCFunction replyingNull = new SCFunction(RuntimeEnvironment.getApplication()) {
            @Override
            public int SendSCFuncRequest(ScfRequest request, final ScfRequestCallback callback) {
                new Thread(() -> callback.onReplyComplete(null)).start();
                return 1;
            }
        };
        for (SCFunction scf : new SCFunction[]{refusing, replyingNull})
            assertNull(CompletableFuture.supplyAsync(
                    () -> new ScAppBCmd(scf).knlMsg(true, KnlCmd.CLMSG_PROC_INIT, null)).get(5, TimeUnit.SECONDS));
    }
}
