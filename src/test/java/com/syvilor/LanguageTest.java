/*
 * Joins players with different client locales and checks the help heading each sees, then restarts
 * with lang.force. fr_fr has no bundled language, so Cid gets English; under force even the
 * console answers in Spanish.
 */
package com.syvilor;

import org.junit.jupiter.api.Test;

/** Job 25: each player gets the language of their client locale unless lang.force says otherwise. */
class LanguageTest extends ServerTest {

    @Test
    void clientLocalePicksLanguageAndForceOverridesIt() throws Exception {
        start("");
        run("join Ana es_ES");
        run("join Bob en_us");
        run("join Cid fr_fr");
        assertHas(run("as Ana lag"), "[to Ana] [SyviLor] Comandos:");
        assertHas(run("as Bob lag"), "[to Bob] [SyviLor] Commands:");
        assertHas(run("as Cid lag"), "[to Cid] [SyviLor] Commands:");
        run("stop");

        start("lang:\n  force: es\n");
        run("join Bob en_us");
        assertHas(run("as Bob lag"), "[to Bob] [SyviLor] Comandos:");
        assertHas(run("lag"), "[SyviLor] Comandos:");
    }
}
