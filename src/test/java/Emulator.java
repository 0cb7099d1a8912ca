/*
 * run() writes a driver JAD into the home folder and starts the headless host as a child process
 * with stderr merged into stdout. It collects each output line into log and each RESULT line into
 * results until DRIVER DONE or the end of the stream. Both collections are cleared at the start of
 * every run, so get, exceptions and logHas always describe only the latest scenario. A daemon
 * watchdog destroys the child after 300 seconds, so a hung game cannot block the test forever.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the game in MicroEmulator's headless host, in a JVM of its own, with GameDriver as the MIDlet:
 * the driver starts the game through Main and plays a scenario named in the JAD, then prints its
 * findings as "RESULT name value" lines. A home folder kept between runs keeps the record stores.
 */
public class Emulator {
    public final File home;

    public final List<String> log = new ArrayList<String>();

    public final Map<String, String> results = new HashMap<String, String>();

    public Emulator() throws IOException {
        // One temporary folder per Emulator, passed to the host as user.home, so successive runs
        // on the same instance share their file record stores.
        home = Files.createTempDirectory("hoverpod").toFile();
    }

    public Emulator run(String scenario) throws Exception {
        log.clear();
        results.clear();
        File jad = new File(home, "driver.jad");
        String properties = new String(Files.readAllBytes(Paths.get("hoverpod.jad")), "UTF-8");
        FileWriter writer = new FileWriter(jad);
        // Only a class name directly followed by a newline is swapped to GameDriver; the scenario
        // is appended as a property of its own.
        writer.write(properties.replace("Main\n", "GameDriver\n") + "Driver-Scenario: " + scenario + "\n");
        writer.close();
        // Launches the same Java installation that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-Duser.home=" + home.getAbsolutePath(),
                "-Djava.awt.headless=true", "-cp", "target/lib/*", "org.microemu.app.Headless",
                "--rms", "file", "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                "GameDriver", "--propertiesjad", jad.getAbsolutePath());
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        Thread watchdog = new Thread() {
            public void run() {
                try {
                    process.waitFor(300, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                process.destroy();
            }
        };
        watchdog.setDaemon(true);
        watchdog.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            log.add(line);
            if (line.startsWith("RESULT ")) {
                // Offset 7 is just past "RESULT "; "RESULT speed 12 km" gives name speed with
                // value "12 km", and "RESULT done" gives done with an empty value; a repeated name
                // keeps its last value.
                int space = line.indexOf(' ', 7);
                results.put(line.substring(7, space < 0 ? line.length() : space), space < 0 ? "" : line.substring(space + 1));
            }
            if (line.equals("DRIVER DONE")) {
                break;
            }
        }
        // The host may keep running after the driver finishes, so the child is destroyed and given
        // up to 10 seconds to exit.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        return this;
    }

    public String get(String name) {
        if (!results.containsKey(name)) {
            throw new AssertionError("no result " + name + "; log:\n" + String.join("\n", log));
        }
        return results.get(name);
    }

    // exceptions in the log, but for the host's missing audio device (MIDI line, the device://midi player)
    public List<String> exceptions() {
        List<String> found = new ArrayList<String>();
        for (String line : log) {
            if ((line.contains("Exception") || line.contains("Error")) && !line.contains("midi")
                    && !line.contains("tmpPlayer") && !line.contains("SourceDataLine")) {
                found.add(line);
            }
        }
        return found;
    }

    public boolean logHas(String text) {
        for (String line : log) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
