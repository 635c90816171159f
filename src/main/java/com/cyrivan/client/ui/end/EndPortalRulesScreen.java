/*
 * Lets the player edit a portal's entry rules on the client and send them to the server. The
 * constructor copies an EndPortalRules into mutable fields, with each rule list flattened to one
 * comma-joined string. init builds the widgets from those fields, and each widget writes its edits
 * straight back into them. The "Choose" buttons open EndPortalRulePickerScreen with this screen as
 * parent, and that screen can read and change the lists through entries and toggleEntry. save
 * parses the strings back into an EndPortalRules and sends it. If parsing fails, the screen stays
 * open and render shows the error line.
 */
package com.cyrivan.client.ui.end;

import com.cyrivan.game.end.rift.EndPortalRules;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.end.SaveEndPortalRulesPacket;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EndPortalRulesScreen extends Screen {
    private final Screen parent;
    /**
     * These fields are the only copy of the edited state: widgets are rebuilt from them each time
     * init runs, so edits survive a trip to the picker screen and back.
     */
    private boolean whitelist;
    private boolean players;
    private boolean entities;
    private boolean items;
    private String playerList;
    private String entityList;
    private String itemList;
    /**
     * An empty string means there is no error, and render then shows the default hint in grey
     * instead.
     */
    private String error = "";
    /**
     * left, top and panelWidth are set in init and reused by render, so the labels drawn there
     * line up with the widgets.
     */
    private int left;
    private int top;
    private int panelWidth;

    public EndPortalRulesScreen(Screen parent, EndPortalRules rules) {
        super(Component.literal("Portal Rules"));
        this.parent = parent;
        this.whitelist = rules.whitelist();
        this.players = rules.allowPlayers();
        this.entities = rules.allowEntities();
        this.items = rules.allowItems();
        this.playerList = String.join(",", rules.players());
        this.entityList = String.join(",", rules.entities());
        this.itemList = String.join(",", rules.items());
    }

    @Override
    protected void init() {
        // Keeps a 12px margin on each side of narrow windows, e.g. width 300 gives panelWidth
        // min(360, 276) = 276 and left = 12.
        panelWidth = Math.min(360, width - 24);
        left = (width - panelWidth) / 2;
        // 214 is roughly the height of the whole layout, since the hint line sits at top + 202.
        // The floor of 22 leaves room for the title drawn at top - 18.
        top = Math.max(22, (height - 214) / 2);
        addRenderableWidget(Button.builder(modeLabel(),
                        button -> {
                            whitelist = !whitelist;
                            button.setMessage(modeLabel());
                        })
                .bounds(left, top, panelWidth, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Blacklist: everyone except listed entries. Whitelist: only listed entries. "
                                + "You can always enter; travellers inside can always leave.")))
                .build());
        // Splits the row into three buttons with two 4px gaps. For panelWidth 360, third = 117,
        // and the Items button gets 360 - 242 = 118 so the row fills the panel exactly.
        int third = (panelWidth - 8) / 3;
        addRenderableWidget(Button.builder(category("Players", players),
                        button -> {
                            players = !players;
                            button.setMessage(category("Players", players));
                        })
                .bounds(left, top + 24, third, 20)
                .build());
        addRenderableWidget(Button.builder(category("Entities", entities),
                        button -> {
                            entities = !entities;
                            button.setMessage(category("Entities", entities));
                        })
                .bounds(left + third + 4, top + 24, third, 20)
                .build());
        addRenderableWidget(Button.builder(category("Items", items),
                        button -> {
                            items = !items;
                            button.setMessage(category("Items", items));
                        })
                .bounds(left + third * 2 + 8, top + 24, panelWidth - (third + 4) * 2, 20)
                .build());
        field(64, RuleList.PLAYERS, "Players", playerList, value -> playerList = value,
                "Names or UUIDs, separated by commas. UUIDs keep working after name changes.");
        field(104, RuleList.ENTITIES, "Entity types", entityList, value -> entityList = value,
                "Types separated by commas, e.g. minecraft:wolf, minecraft:cat. Modded types work too.");
        field(144, RuleList.ITEMS, "Item types", itemList, value -> itemList = value,
                "Dropped item types separated by commas, e.g. minecraft:diamond.");
        addRenderableWidget(Button.builder(Component.literal("Save Rules"), button -> save())
                .bounds(left, top + 176, (panelWidth - 4) / 2, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(left + (panelWidth + 4) / 2, top + 176, (panelWidth - 4) / 2, 20)
                .build());
    }

    /**
     * Adds a text box panelWidth - 60 wide, then a 4px gap, then a 56px "Choose" button on the
     * same row. The responder stores every keystroke in the matching string field.
     */
    private void field(int y, RuleList list, String label, String value, Consumer<String> change, String hint) {
        EditBox box = new EditBox(font, left, top + y, panelWidth - 60, 20, Component.literal(label));
        box.setMaxLength(2048);
        box.setValue(value);
        box.setResponder(change);
        box.setTooltip(Tooltip.create(Component.literal(hint)));
        addRenderableWidget(box);
        addRenderableWidget(Button.builder(Component.literal("Choose"),
                        button -> minecraft.setScreen(new EndPortalRulePickerScreen(this, list)))
                .bounds(left + panelWidth - 56, top + y, 56, 20)
                .build());
    }

    enum RuleList { PLAYERS, ENTITIES, ITEMS }

    /**
     * Returns the current comma-separated text of one list, as held in the fields rather than in
     * the text boxes.
     */
    String entries(RuleList list) {
        return switch (list) {
            case PLAYERS -> playerList;
            case ENTITIES -> entityList;
            case ITEMS -> itemList;
        };
    }

    /**
     * Delegates to EndPortalRules.toggleEntry and passes true for the entity and item lists but
     * false for players. The text box is not touched here; the new value shows up when init
     * rebuilds the widgets.
     */
    void toggleEntry(RuleList list, String entry, String alias) {
        String value = EndPortalRules.toggleEntry(entries(list), entry, alias, list != RuleList.PLAYERS);
        switch (list) {
            case PLAYERS -> playerList = value;
            case ENTITIES -> entityList = value;
            case ITEMS -> itemList = value;
        }
    }

    private Component modeLabel() {
        return Component.literal(whitelist
                ? "Whitelist: Only Listed Entries"
                : "Blacklist: Everyone Except Listed Entries");
    }

    private static Component category(String label, boolean enabled) {
        return Component.literal(label + ": " + (enabled ? "Allow" : "Block"));
    }

    private void save() {
        try {
            // Any IllegalArgumentException from parse or the constructor lands in the catch below,
            // so nothing is sent and the screen stays open.
            EndPortalRules rules = new EndPortalRules(whitelist, players, entities, items,
                    EndPortalRules.parse(playerList), EndPortalRules.parse(entityList), EndPortalRules.parse(itemList));
            CyriVanNetwork.sendToServer(new SaveEndPortalRulesPacket(rules));
            // Only reached after a successful send, so a failed parse never closes the screen.
            onClose();
        } catch (IllegalArgumentException invalid) {
            error = "Check names/types; use at most 64 entries per list.";
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, skipping the step if minecraft is not set.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, top - 18, 0xFFFFFF);
        // Re-read every frame, so the list headings follow the mode button as soon as it is
        // toggled.
        String listMode = whitelist ? "Allowed" : "Blocked";
        graphics.drawString(font, listMode + " players (names or UUIDs)", left, top + 52, 0xFFFFFF);
        graphics.drawString(font, listMode + " entity types", left, top + 92, 0xFFFFFF);
        graphics.drawString(font, listMode + " item types", left, top + 132, 0xFFFFFF);
        // The line is cut to panelWidth so a long message cannot run past the panel; it turns red
        // while an error is set.
        graphics.drawString(font, font.plainSubstrByWidth(error.isEmpty()
                ? "Nearby standing pets follow when their type is allowed."
                : error, panelWidth), left, top + 202, error.isEmpty() ? 0xB9C0C9 : 0xFF9999);
    }
}
