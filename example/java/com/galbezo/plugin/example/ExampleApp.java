package com.galbezo.plugin.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: runs the example app with NativeMap and plays the page's calls from a calls file
 * (-Dcalls, by default example/calls.txt), one step a line:
 * exec ACTION JSON-ARRAY | grant | deny | fix LAT LNG | tap X Y | drag X1 Y1 X2 Y2 | pause | resume | # comment.
 * For each step it prints the step, the messages that the page received and what the map logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        page.mapLog();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                System.out.println(line);
                continue;
            }
            System.out.println("> " + line);
            for (String message : step(page, line.trim())) {
                System.out.println("  page: " + message);
            }
            for (String drawn : page.mapLog()) {
                System.out.println("  map:  " + drawn);
            }
        }
    }

    private static List<String> step(Page page, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "exec":
                String[] call = line.split("\\s+", 3);
                return page.exec(call[1], call.length > 2 ? call[2] : "[]");
            case "grant":
                return page.grant();
            case "deny":
                return page.deny();
            case "fix":
                return page.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "tap":
                return page.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            case "drag":
                return page.drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]),
                        Float.parseFloat(words[3]), Float.parseFloat(words[4]));
            case "pause":
                return page.pause();
            case "resume":
                return page.resume();
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
    }
}
