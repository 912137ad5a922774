package com.dt.chauffeurman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-ins of stubs/servers on this machine, as the README does, and waits on the app. */
final class StandIns {
    /**
     * Every process started since the last stopAll. It is static, so it is shared by all test
     * classes in the JVM.
     */
    private static final List<Process> running = new ArrayList<>();

    static Process start(int port, String script, String... args) throws IOException, InterruptedException {
        // Runs python3 on a script under stubs/servers, relative to the working directory,
        // followed by any extra arguments.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/servers/" + script));
        command.addAll(List.of(args));
        // Output and errors go together to target/<script>.log, which ServerCommandsTest reads to
        // see what the app sent.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target", script + ".log")).start();
        running.add(process);
        // Polls the port up to 100 times with 50 ms pauses, about five seconds. The first
        // successful connection is closed and the process returned. A process that fails to start
        // stays in the list, so stopAll still ends it.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException(script + " did not start");
    }

    /** A line typed at the dispatch stand-in's console. */
    static void type(Process dispatch, String line) throws IOException {
        OutputStream in = dispatch.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    static void stopAll() throws InterruptedException {
        for (Process process : running) {
            process.destroy();
            // Waiting for each process to exit frees its port before the next test binds it.
            process.waitFor();
        }
        running.clear();
    }

    /** An action-bar item with the given id, as ActionBarSherlock hands it to onOptionsItemSelected. */
    static com.actionbarsherlock.view.MenuItem item(int id) {
        // A dynamic proxy that answers getItemId with the id and returns null for every other
        // call.
        return (com.actionbarsherlock.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(
                StandIns.class.getClassLoader(), new Class<?>[] {com.actionbarsherlock.view.MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id : null);
    }

    /** Logs in as the web stand-in's driver 101 on device DEV001, as a successful login leaves it. */
    static void loggedIn() {
        DispatchApp.setDeviceID("DEV001");
        DispatchApp.setDeviceValidated(true);
        DispatchApp.setIsLoggedIn(true);
        DispatchApp.setDriverName("Sam Driver");
        DispatchApp.setDriver_username("101");
        DispatchApp.setDriver_pass("1234");
        DispatchApp.setLoggedDate("16-Dec-2026 08:00");
        DispatchApp.setLastVehicleId("TX-42");
        DispatchApp.setCompanyUno(1);
        DispatchApp.setVehicleGroupUno(2);
        DispatchApp.setIsGPSTaximeter(true);
        // the device's speaker, for the beep that announces commands
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Clicks the view labelled so beside the given one. */
    static void clickLabelled(android.view.View beside, String label) {
        ViewGroup root = (ViewGroup) beside.getParent();
        // Every direct sibling whose text equals the label is clicked, not only the first. Views
        // deeper in the tree are not searched.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView && label.contentEquals(((TextView) root.getChildAt(i)).getText()))
                root.getChildAt(i).performClick();
    }

    /** Opens a row of the dashboard's sliding menu and returns the list it shows, if any. */
    static ListView openRow(DashBoardActivity dashboard, int row) {
        ListView rows = (ListView) dashboard.findViewById(R.id.menuListView);
        // The row is clicked through its child view at that position, so it must already be laid
        // out. Idling then lets the chosen screen appear before the list is looked up.
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) dashboard.findViewById(R.id.ordersList);
    }

    /** Detaches and attaches the dashboard's screen, which builds its view anew, and gives its list. */
    static ListView rebuilt(DashBoardActivity dashboard) {
        android.support.v4.app.FragmentManager fragments = dashboard.getSupportFragmentManager();
        android.support.v4.app.Fragment shown = fragments.findFragmentById(R.id.content_frame);
        // Detaching and then attaching destroys and recreates the fragment's view. Each step is
        // executed at once so the next one finds it done.
        fragments.beginTransaction().detach(shown).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(shown).commit();
        fragments.executePendingTransactions();
        return (ListView) dashboard.findViewById(R.id.ordersList);
    }

    /** The fields of the last transaction queued for the dispatch server. */
    static String[] lastQueued() {
        List<com.dt.chauffeurman.Models.Transaction> queued = DispatchApp.getmDbhelper().getAllTrans();
        // Takes the newest entry; with an empty queue the get call fails.
        return Parsing.split(queued.get(queued.size() - 1).TransText, '|');
    }

    /** Runs the main looper until the condition holds, or fails after the given time. */
    static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each round runs main-looper work due in the next 20 ms and also sleeps 20 ms of real
        // time, so both posted UI work and background threads can progress. The timeout throws an
        // AssertionError naming what was awaited.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
