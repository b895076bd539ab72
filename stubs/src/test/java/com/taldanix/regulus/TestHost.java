package com.taldanix.regulus;

import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.logging.LogEntry;
import com.taldanix.regulus.services.ScriptingService;
import com.taldanix.regulus.services.TimeService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

/** Builds the host as main does, on a free port, with the given objects put in the context first. */
public class TestHost implements AutoCloseable {

    /** A clock the test sets. */
    public static class Clock extends TimeService.Default {
        public volatile long now;

        public Clock(long now) {
            this.now = now;
        }

        @Override
        public long currentTimeMillis() {
            return now;
        }
    }

    public final WaveGlider context = new WaveGlider();
    public final RegulusHost host;
    public final List<LogEntry> log = new CopyOnWriteArrayList<>();

    public TestHost(Object... first) throws Exception {
        System.setProperty("regulus.http.port", "0");
        System.setProperty("regulus.logs", "target/test-logs");
        for (Object o : first) {
            context.injectDependencies(o);
        }
        context.get(Log.class).addListener(log::add);
        host = new RegulusHost(context);
    }

    public String eval(String command) throws IOException {
        return context.get(ScriptingService.class).evalThrowing(command);
    }

    /** The system log's lines that hold the text. */
    public long logged(String text) {
        return log.stream().filter(e -> e.toString().contains(text)).count();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }
}
