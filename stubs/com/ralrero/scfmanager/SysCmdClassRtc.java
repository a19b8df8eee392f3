// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.reply;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/** The SP's real-time clock; it reads and takes the time as the text yyyyMMddHHmmss. */
public class SysCmdClassRtc {
    public static final int CLASS_ID = 2;
    static final int F_READ = 1;
    static final int F_SET = 2;
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);
    /** How far the SP's clock is from the host's; it runs with the host's until it is set. */
    private static volatile Duration offset = Duration.ZERO;

    /**
     * The SP's side. Set takes the digits of the text (separators are skipped) as yyyyMMddHHmmss
     * and answers 1, or 0 for anything else; read answers 1 and the clock as it runs on.
     */
    static void answer(SpCall call) {
        switch (call.funcId) {
            case F_READ:
                byte[] now = LocalDateTime.now().plus(offset).format(FORMAT).getBytes(StandardCharsets.US_ASCII);
                call.reply(reply(1, now));
                break;
            case F_SET:
                String digits = new String(call.payload, StandardCharsets.US_ASCII).replaceAll("[^0-9]", "");
                try {
                    offset = Duration.between(LocalDateTime.now(), LocalDateTime.parse(digits, FORMAT));
                    call.reply(reply(1));
                } catch (DateTimeParseException e) {
                    call.reply(reply(0));
                }
                break;
            default:
                call.reply(reply(0));
        }
    }

    static void reset() {
        offset = Duration.ZERO;
    }

    public static class SysFuncRtcReadRequest extends SpRequest {
        public SysFuncRtcReadRequest() {
            super(CLASS_ID, F_READ);
        }
    }

    /** Reply: [status][the clock]. */
    public static class SysFuncRtcReadResponse extends SpResponse {
        public SysFuncRtcReadResponse(byte[] reply) {
            super(CLASS_ID, F_READ, reply);
        }

        public byte[] getRtc() {
            return data;
        }
    }

    /** Payload: the clock as given. */
    public static class SysFuncRtcSetRequest extends SpRequest {
        public SysFuncRtcSetRequest(byte[] rtc) {
            super(CLASS_ID, F_SET, rtc);
        }
    }

    public static class SysFuncRtcSetResponse extends SpResponse {
        public SysFuncRtcSetResponse(byte[] reply) {
            super(CLASS_ID, F_SET, reply);
        }

        public short getStatus() {
            return status;
        }
    }
}
