package com.meicam.effectsdkdemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the uni-app host and runs a file of JS calls, one a line (the method's name,
 * then its JSON options), printing every callback payload and every event the component fires.
 * Run with: mvn -q test -Dtest=UniHostExample -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    @Test
    public void runCalls() throws Exception {
        UniHost host = new UniHost(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            host.run(line);
        }
        host.idleFor(3_000);
    }
}
