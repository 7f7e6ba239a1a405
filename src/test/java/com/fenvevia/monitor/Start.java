/*
 * Runs the app as one scripted session. A single JUnit test builds a Host, starts the component
 * named by -Dstart or else the launcher activity, and reads -Dscript as inline text or a file
 * path. It echoes each command before handing it to Host, so the output pairs every command with
 * what it printed. call() lets a command reach a static method by reflection, converting its text
 * arguments to the parameter types.
 */
package com.fenvevia.monitor;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * The launcher (README): hosts the app in Robolectric, starts -Dstart (an activity, a service or a
 * class with main; by default the MAIN/LAUNCHER activity), then runs -Dscript, commands split by ';'
 * or a file of them: screen | click TEXT | drag TEXT DX DY | wait SECONDS | start CLASS | stop CLASS |
 * services | broadcast ACTION | call CLASS METHOD ARGS... (a static method, args as numbers or text: how a run
 * drives the stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Robolectric's log output goes to the console, mixed in with the screen dumps.
        ShadowLog.stream = System.out;
        Host host = new Host();
        String start = System.getProperty("start", "");
        host.start(start.isEmpty() ? host.launcher() : start);
        String script = System.getProperty("script", "screen");
        // A file's lines are joined with ';' and split again, so a line that holds ';' becomes
        // several commands.
        if (Files.isRegularFile(Path.of(script))) script = String.join(";", Files.readAllLines(Path.of(script)));
        for (String line : script.split(";")) {
            // w[0] is the command word and rest keeps everything after it, inner spaces included,
            // so click texts may contain spaces; a blank command gives w[0] as an empty string and
            // is skipped.
            String[] w = line.trim().split("\\s+");
            String rest = line.trim().substring(w[0].length()).trim();
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "screen": System.out.print(host.screen()); break;
                case "click": host.click(rest); break;
                // Seconds may be fractional: wait 1.5 waits 1500 ms.
                case "wait": host.waitFor((long) (Double.parseDouble(rest) * 1000)); break;
                // The last two words are the offsets and all the words between form the text: drag
                // A B 30 0 drags A B by 30, 0.
                case "drag": host.drag(String.join(" ", Arrays.copyOfRange(w, 1, w.length - 2)),
                        Integer.parseInt(w[w.length - 2]), Integer.parseInt(w[w.length - 1])); break;
                case "start": host.start(rest); break;
                case "stop": host.app().stopService(new Intent().setClassName(host.app(), rest)); host.pump(); break;
                // follow runs before the listing, and a TreeSet sorts the names.
                case "services": host.follow(); System.out.println(new TreeSet<>(host.services.keySet())); break;
                // setPackage keeps the broadcast inside the app.
                case "broadcast": host.app().sendBroadcast(new Intent(rest).setPackage(host.app().getPackageName())); host.pump(); break;
                case "call": System.out.println(call(w)); host.pump(); break;
                case "": break;
                default: System.out.println("unknown command " + w[0]);
            }
        }
    }

    static Object call(String[] w) throws Exception {
        for (Method m : Class.forName(w[1]).getMethods()) {
            // The first public method with this name and argument count wins; overloads with the
            // same count are not told apart.
            if (!m.getName().equals(w[2]) || m.getParameterCount() != w.length - 3) continue;
            Object[] args = new Object[w.length - 3];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                String a = w[i + 3];
                // decode also accepts hex and octal forms, so 0x10 gives 16; a boolean is true
                // only for the text true in any case, and other parameter types get the raw
                // string.
                if (types[i] == int.class) args[i] = Integer.decode(a);
                else if (types[i] == long.class) args[i] = Long.decode(a);
                else if (types[i] == double.class) args[i] = Double.parseDouble(a);
                else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(a);
                else args[i] = a;
            }
            // With a null receiver, only static methods can be called.
            return m.invoke(null, args);
        }
        // Reached only when no method matched both the name and the argument count.
        throw new NoSuchMethodException(w[1] + "." + w[2]);
    }
}
