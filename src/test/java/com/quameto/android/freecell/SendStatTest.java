/*
 * Checks SendStat's report of a deal and then a win against a local stub stats server, and what it
 * keeps when no server answers. The send helper blocks until the ready listener fires, so the
 * fields SendStat sets from the answer can be read straight after.
 */
package com.quameto.android.freecell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quameto.stubs.StatsServer;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.iharder.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendStatTest {

    // send(...) posts on its own thread and calls the ready listener there: wait for it.
    static void send(SendStat stat, String stage, int moves, ByteBuffer solution) throws Exception {
        // One count per send; a fresh latch and listener are set on each call, since the same
        // SendStat is used for two sends.
        final CountDownLatch ready = new CountDownLatch(1);
        stat.setOnReadyListener(new SendStat.OnReadyListener() {
            public void onReady() {
                ready.countDown();
            }
        });
        stat.send(RuntimeEnvironment.getApplication(), "Easthaven", "freecell", 4711, stage, false, 1, moves, true, solution);
        // Fails the test after 20 seconds without an answer instead of hanging.
        assertTrue(ready.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void postsTheDealAndTheWinAndReadsTheAnswer() throws Exception {
        // The stub listens on the loopback address at port 80, where SendStat posts.
        StatsServer server = new StatsServer("127.0.0.1", 80);
        try {
            SendStat stat = new SendStat();
            send(stat, "deal", 0, null);
            // An empty error means the post went through; the answer's counts are kept as strings.
            assertEquals("", stat.connectionError);
            assertEquals("1", stat.attempts);
            assertEquals("0", stat.solved);
            assertEquals("0", stat.minMoves);

            byte[] moves = {3, 1, 4, 1, 5, 9, 2, 6};
            send(stat, "win", 95, ByteBuffer.wrap(moves));
            assertEquals("", stat.connectionError);
            // The win still counts the one attempt, now solved with 95 moves.
            assertEquals("1", stat.attempts);
            assertEquals("1", stat.solved);
            assertEquals("95", stat.minMoves);
            // The solution went out gzipped and URL-safe Base64 and comes back as it was kept.
            assertArrayEquals(moves, Base64.decode(stat.solution, Base64.URL_SAFE));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noServerLeavesZerosAndAnError() throws Exception {
        SendStat stat = new SendStat();
        send(stat, "win", 95, ByteBuffer.wrap(new byte[] {1, 2}));
        // Without a server every answer field stays "0", the solution included.
        assertTrue(stat.connectionError.startsWith("Error in http connection "));
        assertEquals("0", stat.attempts);
        assertEquals("0", stat.solved);
        assertEquals("0", stat.minMoves);
        assertEquals("0", stat.solution);
    }
}
