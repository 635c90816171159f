// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The player's inventory screen. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
    }

    /** Draws an entity in a GUI box (the stand-in records the entity's name). */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translation,
            Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        graphics.drawString(net.minecraft.client.Minecraft.getInstance().font, "[entity " + entity.getName().getString() + "]",
                (int) x, (int) y, 0xFFFFFFFF, false);
    }

}
