package com.syvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 13 and 14: the update check, against a server on loopback that answers with a redirect. */
class UpdateTest extends ServerTest {

    private HttpServer http;
    /** Where the check URL redirects to; null answers 200 with no redirect. */
    private volatile String target;

    @BeforeEach
    void startHttp() throws Exception {
        // Port 0 lets the system pick a free port.
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            if (target != null) exchange.getResponseHeaders().add("Location", target);
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(target != null ? 302 : 200, -1);
            exchange.close();
        });
        http.start();
    }

    @AfterEach
    void stopHttp() {
        http.stop(0);
    }

    private String config(String setting) {
        return "update-checker:\n  " + setting + "\n  check-url: http://localhost:"
                + http.getAddress().getPort() + "/files/latest\n  project-url: https://example.invalid/syvilor\n";
    }

    private String check() throws Exception {
        assertHas(run("lag update"), "Checking for updates...");
        return tickUntil("is out", "up to date", "check failed");
    }

    @Test
    void commandReportsNewerUpToDateOrFailedAndComparesVersionsByNumber() throws Exception {
        // This is set before start, so it replaces the version in plugin.yml.
        version = "1.9-SNAPSHOT";
        // The automatic check is off here, so that only the command's checks answer.
        start(config("enabled: false"));
        target = "/files/syvilor-1.10.jar";
        // By number 1.10 is newer than 1.9, though it sorts lower as text.
        assertHas(check(), "Version 1.10 is out (you have 1.9-SNAPSHOT): https://example.invalid/syvilor");
        // The version comes from the file name, not the 3.1.4 directory. 1.9.0 counts as equal to
        // 1.9-SNAPSHOT.
        target = "/files/3.1.4/syvilor-1.9.0.jar";
        assertHas(check(), "SyviLor 1.9-SNAPSHOT is up to date.");
        target = "/files/syvilor-1.8.12.jar";
        assertHas(check(), "is up to date.");
        target = null;
        // A 200 with no redirect counts as a failed check.
        assertHas(check(), "The update check failed; see the console.",
                "Update check failed: unexpected HTTP response code 200");
    }

    @Test
    void automaticCheckAnnouncesOnceToNotifyHoldersAndTellsJoiningOps() throws Exception {
        target = "/files/syvilor-9.0.jar";
        start(config("check-interval-hours: 1"));
        run("join Bob en_us op");
        run("join Ana en_us");
        String out = tickUntil("[to Bob]");
        assertHas(out, "[to Bob] [SyviLor] Version 9.0 is out");
        // Ana is not op, so she gets no announcement.
        assertFalse(output().contains("[to Ana]"));
        assertHas(run("join Cid es_ES op"), "[to Cid] [SyviLor] Ya salió la versión 9.0");
        // The next periodic check, an hour of ticks later, is not announced again.
        int from = output().length();
        // At 20 ticks a second, 72,000 ticks are one hour.
        ticks(72_000);
        // The check may already have answered while those ticks ran.
        if (output().indexOf("A new version is out", from) < 0) tickUntil("A new version is out");
        assertHas(output().substring(from), "A new version is out: 9.0");
        // Bob was already told about 9.0, so he is not told again.
        assertEquals(-1, output().indexOf("[to Bob] [SyviLor] Version", from));
    }
}
