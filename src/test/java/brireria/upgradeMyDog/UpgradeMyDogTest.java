/*
 * Checks the plug-in's lifecycle and its reload command. It covers the startup log lines and
 * config.yml, the saving of pets.yml on stop, and how /upgrademydog reload picks up edited
 * settings and messages, needs permission and answers a wrong argument with its usage.
 */
package brireria.upgradeMyDog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;

class UpgradeMyDogTest extends PluginTest {

    @Test
    void startWritesConfigAndStopSavesPets() throws Exception {
        assertTrue(log.contains("UpgradeMyDog has been successfully enabled!"));
        assertTrue(log.contains("Dog Chest feature has been enabled."));
        assertTrue(dataFile("config.yml").isFile());

        Wolf pet = tamedWolf();
        // Deleting the file first proves that stop writes it again, rather than an earlier save
        // being read.
        dataFile("pets.yml").delete();
        server.stop();
        assertTrue(Files.readString(dataFile("pets.yml").toPath()).contains(pet.getUniqueId().toString()));
    }

    @Test
    void reloadTakesNewValues() throws Exception {
        owner.setOp(true);
        setConfig("plugin-settings.max-pets-per-player", 1);
        setConfig("messages.pet-tamed", "&aBound!");
        // Op status grants the permission the reload needs; reloadNeedsPermissionAndItsArgument
        // shows the refusal without it.
        owner.performCommand("upgrademydog reload");
        assertEquals("[UpgradeMyDog] The configuration has been reloaded.", last(owner));

        tamedWolf();
        assertEquals("[UpgradeMyDog] Bound!", last(owner));
        // With the new limit of 1, the first wolf fills it and the second taming is cancelled.
        assertFalse(tamedWolf().isTamed());
    }

    @Test
    void reloadNeedsPermissionAndItsArgument() {
        owner.performCommand("upgrademydog reload");
        assertEquals("[UpgradeMyDog] You do not have permission to do that.", last(owner));

        owner.setOp(true);
        owner.performCommand("upgrademydog reloads");
        // An unknown argument gets the usage line declared for the command, sent without the
        // plug-in prefix.
        assertEquals("/upgrademydog reload", last(owner));
    }
}
