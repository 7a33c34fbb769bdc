/*
 * Runs the app interactively. main launches this class through JUnit so that Robolectric can host
 * it, and exits with 0 or 1 from the result. The test loads servers from stubs/servers.txt, given
 * as ip then name on each line, and prints the settled screen. Then, for each non-blank line of
 * standard input, it echoes the line, runs it as a Phone command and prints the new screen.
 */
package com.elroro.mavpn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpnpanel.Panel;

/** The start: opens the app under Robolectric with the panel stand-in, then runs the commands read from standard input. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Panel panel = new Panel(Panel.read(Paths.get("stubs/servers.txt")));
        Phone phone = new Phone(panel);
        phone.settle();
        System.out.print(phone.screenText());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                phone.run(line);
                System.out.print(phone.screenText());
            }
        }
        panel.stop();
    }
}
