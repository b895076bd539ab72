// Stand-in for the Regulus runtime's Log. The system Log (the context's) prints each entry and tells its
// listeners; a service's own Log writes to <logs folder>/<tag>.log, or to the file named by logTo, and tells nobody.
package com.taldanix.regulus.logging;

import com.taldanix.regulus.services.Service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Log {

    public enum Level {
        Informative, Warning, Severe
    }

    private final List<Consumer<LogEntry>> listeners = new CopyOnWriteArrayList<>();
    private final Log system;
    private final String tag;
    private String folder = "logs";
    private Path file;
    private PrintStream out;
    private boolean csv;

    /** The system Log. */
    public Log() {
        this.system = null;
        this.tag = null;
    }

    public Log(Service service, String tag) {
        this.system = service.get(Log.class);
        this.tag = tag;
    }

    /** Sets the folder of the services' log files: the given one, else the setting regulus.logs. */
    public void init(String logsFolder) {
        folder = logsFolder != null ? logsFolder : System.getProperty("regulus.logs", "logs");
    }

    public synchronized void logToStdout() {
        out = System.out;
    }

    public synchronized void logTo(String path) throws IOException {
        close();
        file = Paths.get(path);
        out = open();
    }

    public void setCSVstyle(boolean on) {
        csv = on;
    }

    /** An entry of the given parts; a Level as the first part is the entry's level. */
    public void log(Object... parts) {
        if (parts.length > 0 && parts[0] instanceof Level) {
            Object[] rest = new Object[parts.length - 1];
            System.arraycopy(parts, 1, rest, 0, rest.length);
            write(tag, (Level) parts[0], rest);
        } else {
            write(tag, Level.Informative, parts);
        }
    }

    public void inform(Object... msgs) {
        write(tag, Level.Informative, msgs);
    }

    public void warn(Object... msgs) {
        write(tag, Level.Warning, msgs);
    }

    public void write(String entryTag, Level level, Object... msgs) {
        LogEntry entry = new LogEntry(System.currentTimeMillis(), level, entryTag, msgs);
        synchronized (this) {
            try {
                if (out == null && system != null) {
                    out = open();
                }
            } catch (IOException e) {
                System.err.println("cannot open the log of " + tag + ": " + e);
            }
            if (out != null) {
                out.println(csv ? entry.toCsv() : entry.toString());
                out.flush();
            }
        }
        listeners.forEach(l -> l.accept(entry));
    }

    private PrintStream open() throws IOException {
        Path path = file != null ? file : Paths.get(system.folder, tag + ".log");
        if (path.toAbsolutePath().getParent() != null) {
            Files.createDirectories(path.toAbsolutePath().getParent());
        }
        return new PrintStream(new FileOutputStream(path.toFile(), true), true, "UTF-8");
    }

    public synchronized void close() {
        if (out != null && out != System.out) {
            out.close();
        }
        out = null;
    }

    public void undeploy() {
        close();
    }

    public void addListener(Consumer<LogEntry> l) {
        listeners.add(l);
    }

    public void removeListener(Consumer<LogEntry> l) {
        listeners.remove(l);
    }
}
