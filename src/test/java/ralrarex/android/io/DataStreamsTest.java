/*
 * Runs the static int writer and reader of DataStreams on two threads at once, each thread with
 * byte streams of its own, and checks that each thread reads back exactly the values it wrote. A
 * value that crossed from one thread to the other would show as a mismatch.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;

import static org.junit.Assert.*;

public class DataStreamsTest {
    @Test
    public void twoThreadsWriteAndReadTheirOwnValues() throws Exception {
        // Two threads, each with a stream of its own, as the loader and the game thread are.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        Future<?>[] done = new Future<?>[2];
        for (int t = 0; t < 2; t++) {
            // Thread 0 writes values from 0 and thread 1 from 16777216; 200000 values stay below
            // 2^24, so the two ranges never overlap.
            int base = t << 24;
            done[t] = threads.submit(() -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < 200000; i++) DataStreams.writeInt(out, base + i);
                ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
                for (int i = 0; i < 200000; i++) assertEquals(base + i, DataStreams.readInt(in));
                return null;
            });
        }
        // get() rethrows an assertion that failed in a thread, wrapped in an ExecutionException,
        // so the test fails.
        for (Future<?> f : done) f.get();
        threads.shutdown();
    }
}
