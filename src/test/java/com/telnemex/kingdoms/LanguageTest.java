/*
 * Checks that player messages follow the language set through /aurasetup. The default renders
 * Portuguese, choosing english makes en-US active and changes the same command's reply, and tr
 * returns an unknown key unchanged.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnemex.standin.StandinPlayer;
import org.junit.jupiter.api.Test;

class LanguageTest extends PluginTestBase {

    @Test
    void ownerSwitchesLanguageAndMessagesFollowWithPlaceholdersFilled() throws Exception {
        StandinPlayer owner = loggedIn("Owner");
        owner.setOp(true);
        server.command(owner, "/saldo");
        assertEquals("Seu saldo: 0", last(owner));

        server.command(owner, "/aurasetup language english");
        assertEquals("en-US", plugin.getTranslationManager().activeLanguage());
        server.command(owner, "/saldo");
        assertEquals("Your balance: 0", last(owner));
        assertEquals("no.such.key", plugin.tr("no.such.key", "amount", "5"));
    }
}
