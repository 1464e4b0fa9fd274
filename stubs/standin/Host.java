// Stand-in server (no Minecraft, Bukkit or Fabric server can be had here): what the Bukkit and the
// Fabric stand-in share. A main thread that ticks 20 times a second and runs the queued work, the
// console that reads one line per action, and the output: all a player receives, the actions and
// the log, printed and kept for tests.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class Host {
    private static final long TICK_NANOS = 50_000_000L;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<String> output = new ArrayList<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            print("[" + record.getLevel() + "] " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private volatile boolean running = true;
    private volatile long currentTick;
    private int cursor;

    protected Host() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(logHandler);
    }

    protected final void startTicking() {
        mainThread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            for (int queued = queue.size(); queued > 0; queued--) {
                queue.poll().run();
            }
            tick();
            currentTick++;
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    /** One game tick on the main thread. */
    protected abstract void tick();

    protected final long currentTick() {
        return currentTick;
    }

    /** Runs the work on the main thread after the next tick, without waiting for it. */
    protected final void later(Runnable work) {
        queue.add(work);
    }

    /** Runs the work on the main thread and waits for it, as the server does with what a player sends. */
    protected final void call(Runnable work) {
        if (Thread.currentThread() == mainThread || !mainThread.isAlive()) {
            work.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(work, null);
        queue.add(task);
        try {
            task.get();
        } catch (Exception e) {
            print("error: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    public final synchronized void print(String line) {
        System.out.println(line);
        output.add(line);
        notifyAll();
    }

    /**
     * Waits up to ten seconds for a line containing the text, printed since the last console line
     * or the last line found, and returns it.
     */
    public final synchronized String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            for (; cursor < output.size(); cursor++) {
                if (output.get(cursor).contains(text)) {
                    return output.get(cursor++);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("No line with \"" + text + "\" in:\n" + String.join("\n", output));
            }
            wait(left);
        }
    }

    /** Reads console lines until "stop" or the end of input, then stops the server. */
    public final void console(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null && running; line = reader.readLine()) {
            try {
                exec(line);
            } catch (RuntimeException e) {
                print("error: " + e);
            }
        }
        stop();
    }

    /** Runs one console line and returns what was printed while it ran. */
    public final String exec(String line) throws InterruptedException {
        int start;
        synchronized (this) {
            start = output.size();
            cursor = start;
        }
        String[] words = line.trim().split("\\s+");
        String name = words.length > 1 ? words[1] : "";
        String[] parts = line.stripLeading().split("\\s+", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                String ip = words.length > 2 ? words[2] : "127.0.0.1";
                UUID uuid = words.length > 3 ? UUID.fromString(words[3])
                        : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                // Every player gets port 25565 in its address, whereas a real server sees the port
                // the client connected from, which differs between connections.
                call(() -> join(name, new InetSocketAddress(ip, 25565), uuid));
            }
            case "say" -> call(() -> say(name, rest));
            case "move" -> call(() -> move(name, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4])));
            case "break", "use", "useitem", "attack" -> call(() -> act(words[0], name, rest));
            case "op" -> call(() -> op(name));
            case "list" -> call(this::list);
            case "quit" -> call(() -> quit(name));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(name) * 1000));
            case "stop" -> stop();
            default -> call(() -> {
                if (!extra(words[0], name, rest)) {
                    print("Unknown console command: " + line);
                }
            });
        }
        synchronized (this) {
            return String.join("\n", output.subList(start, output.size()));
        }
    }

    protected abstract void join(String name, InetSocketAddress address, UUID uuid);

    /** Chat, or a command when the text starts with a slash. */
    protected abstract void say(String name, String text);

    protected abstract void move(String name, double x, double y, double z);

    /** break, use, useitem or attack (the target is the rest of the line). */
    protected abstract void act(String action, String name, String target);

    protected abstract void op(String name);

    protected abstract void list();

    protected abstract void quit(String name);

    /** A console command of this server alone; false when there is none of that name. */
    protected boolean extra(String command, String name, String rest) {
        return false;
    }

    /** Called once on the main thread when the server stops. */
    protected abstract void shutdown();

    public final void stop() throws InterruptedException {
        if (!running) {
            return;
        }
        call(this::shutdown);
        running = false;
        mainThread.join();
        Logger.getLogger("").removeHandler(logHandler);
    }

    /** The player, or null after saying that none of that name is online. */
    protected final <P> P found(P player, String name) {
        if (player == null) {
            print("No player " + name + " online");
        }
        return player;
    }

    protected final void result(String name, String action, boolean ahead) {
        print(name + " " + action + ": " + (ahead ? "went ahead" : "cancelled"));
    }

    protected static String at(double x, double y, double z) {
        return " at " + x + " " + y + " " + z;
    }
}
