/*
 * Lets the user toggle entries in one of the parent EndPortalRulesScreen's lists (players, entity
 * types or item types), paging through matches in a fixed column of row buttons. Entity and item
 * choices come from the registries, sorted by name and filtered locally by name or id. Player
 * choices come from the server: each search or page change takes a new request number, and tick
 * sends it after 300 ms and resends every 1.5 s while loading. The static accept hands a results
 * packet to the open picker, which drops stale request numbers. Clicks go to parent.toggleEntry,
 * and refresh re-marks rows from the parent's entries.
 */
package com.cyrivan.client.ui.end;

import com.cyrivan.data.ServerVisitorSavedData;
import com.cyrivan.game.end.rift.EndPortalRules;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.end.ServerPlayerSearchPacket;
import com.cyrivan.network.end.ServerPlayerSearchResultsPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EndPortalRulePickerScreen extends Screen {
    private record Choice(String id, String name, String alias, Supplier<PlayerSkin> skin, ItemStack item) {}
    /**
     * Static, so request ids keep rising across picker instances, and a reply tagged with an older
     * id is dropped in receive.
     */
    private static int nextRequest;

    private final EndPortalRulesScreen parent;
    private final EndPortalRulesScreen.RuleList kind;
    private final List<Choice> choices = new ArrayList<>();
    private final List<Button> rows = new ArrayList<>();
    private List<Choice> filtered = List.of();
    private int page;
    private int left;
    private int rowTop;
    private int bottom;
    private int panelWidth;
    private Button previous;
    private Button next;
    private String error = "";
    private String query = "";
    private int request;
    private long searchAt;
    private boolean loading;
    private boolean more;

    /**
     * Delivers only when a picker is the current screen; results that arrive after it closes are
     * discarded.
     */
    public static void accept(ServerPlayerSearchResultsPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof EndPortalRulePickerScreen picker) {
            picker.receive(packet);
        }
    }

    private void receive(ServerPlayerSearchResultsPacket packet) {
        if (kind != EndPortalRulesScreen.RuleList.PLAYERS || packet.request() != request) {
            return;
        }
        choices.clear();
        for (ServerVisitorSavedData.Visitor visitor : packet.visitors()) {
            // Online players use their live connection skin; others fall back to a lookup by
            // profile. The lowercased name becomes the alias, so name-based rule entries still
            // mark the row as selected.
            PlayerInfo online = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(visitor.id());
            Supplier<PlayerSkin> skin = online == null
                    ? minecraft.getSkinManager().lookupInsecure(visitor.profile())
                    : online::getSkin;
            choices.add(new Choice(visitor.id().toString(), visitor.name(),
                    visitor.name().toLowerCase(Locale.ROOT), skin, ItemStack.EMPTY));
        }
        // The server has already filtered and paged, so filtered is exactly this page of results.
        filtered = List.copyOf(choices);
        more = packet.more();
        loading = false;
        refresh();
    }

    EndPortalRulePickerScreen(EndPortalRulesScreen parent, EndPortalRulesScreen.RuleList kind) {
        super(Component.literal(switch (kind) {
            case PLAYERS -> "Choose Players";
            case ENTITIES -> "Choose Entity Types";
            case ITEMS -> "Choose Item Types";
        }));
        this.parent = parent;
        this.kind = kind;
    }

    @Override
    protected void init() {
        // init runs again on resize, so the lists are rebuilt and page goes back to 0. query is
        // kept and re-applied at the end.
        choices.clear();
        rows.clear();
        page = 0;
        if (kind == EndPortalRulesScreen.RuleList.ENTITIES) {
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                choices.add(new Choice(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(),
                        type.getDescription().getString(), "", null, ItemStack.EMPTY));
            }
        } else if (kind == EndPortalRulesScreen.RuleList.ITEMS) {
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) continue;
                choices.add(new Choice(BuiltInRegistries.ITEM.getKey(item).toString(),
                        item.getDescription().getString(), "", null, new ItemStack(item)));
            }
        }
        // Sorts case-insensitively by name, breaking ties by id, so the pages keep a stable order.
        choices.sort(Comparator.comparing(Choice::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Choice::id));
        panelWidth = Math.min(360, this.width - 24);
        left = (this.width - panelWidth) / 2;
        rowTop = 54;
        // Allows 3 to 8 rows of 24 px. For example, height 310 gives (310-118)/24 = 8, and height
        // 150 gives 1, which is raised to 3.
        int visible = Math.max(3, Math.min(8, (this.height - 118) / 24));
        bottom = rowTop + visible * 24 + 6;
        EditBox search = new EditBox(this.font, left, 28, panelWidth, 20, Component.literal("Search"));
        search.setHint(Component.literal("Search names or IDs"));
        // 36 characters is the length of a hyphenated UUID string.
        if (kind == EndPortalRulesScreen.RuleList.PLAYERS) search.setMaxLength(36);
        // Restored before the responder is attached so it doesn't fire here; the filter(query)
        // call at the end runs the search once.
        search.setValue(query);
        search.setResponder(value -> {
            page = 0;
            filter(value);
        });
        addRenderableWidget(search);
        for (int i = 0; i < visible; i++) {
            int row = i;
            rows.add(addRenderableWidget(Button.builder(Component.empty(), button -> choose(row))
                    .bounds(left, rowTop + i * 24, panelWidth, 20).build()));
        }
        previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            page--;
            changePage();
        }).bounds(left, bottom, 40, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            page++;
            changePage();
        }).bounds(left + panelWidth - 40, bottom, 40, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back to Rules"), button -> onClose())
                .bounds(left + 44, bottom, panelWidth - 88, 20).build());
        // Must come last, because refresh reads the row, previous and next buttons created above.
        filter(query);
    }

    private void filter(String query) {
        this.query = query;
        if (kind == EndPortalRulesScreen.RuleList.PLAYERS) {
            scheduleSearch();
            return;
        }
        String needle = query.toLowerCase(Locale.ROOT);
        // Only the name and the needle are lowercased; the id is matched as it stands.
        filtered = choices.stream().filter(choice -> choice.name().toLowerCase(Locale.ROOT).contains(needle)
                || choice.id().contains(needle)).toList();
        refresh();
    }

    private void changePage() {
        if (kind == EndPortalRulesScreen.RuleList.PLAYERS) scheduleSearch();
        else refresh();
    }

    private void scheduleSearch() {
        // A new request number makes any reply still in flight stale. Clearing filtered hides the
        // rows and disables paging until results arrive.
        request = ++nextRequest;
        loading = true;
        filtered = List.of();
        more = false;
        searchAt = Util.getMillis() + 300L;
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // Sends the pending search after a short delay and resends it until results arrive.
        if (kind == EndPortalRulesScreen.RuleList.PLAYERS && loading && Util.getMillis() >= searchAt) {
            // The offset counts whole pages. For example, page 2 with 8 rows asks from result 16.
            CyriVanNetwork.sendToServer(new ServerPlayerSearchPacket(request, query, page * rows.size()));
            searchAt = Util.getMillis() + 1500L;
        }
    }

    private int index(int row) {
        // Player results hold only the current page, so a row maps directly. Local lists hold
        // every match and are offset, e.g. page 1, 8 rows, row 3 gives index 11.
        return kind == EndPortalRulesScreen.RuleList.PLAYERS ? row : page * rows.size() + row;
    }

    private void choose(int row) {
        Choice choice = filtered.get(index(row));
        try {
            // An IllegalArgumentException from toggleEntry is shown as the entry-limit message,
            // and the row marks are refreshed either way.
            parent.toggleEntry(kind, choice.id(), choice.alias());
            error = "";
        } catch (IllegalArgumentException ignored) {
            error = "Check the list; at most 64 entries are allowed.";
        }
        refresh();
    }

    private void refresh() {
        // Normalizes the parent's entries to trimmed lowercase so they compare with ids and
        // aliases.
        List<String> selected = EndPortalRules.parse(parent.entries(kind)).stream()
                .map(value -> value.trim().toLowerCase(Locale.ROOT)).toList();
        for (int i = 0; i < rows.size(); i++) {
            Button button = rows.get(i);
            int index = index(i);
            button.visible = index < filtered.size();
            if (button.visible) {
                Choice choice = filtered.get(index);
                // A row counts as selected when the list holds its id, its alias, or its id
                // without the 10-character "minecraft:" prefix. For example, an entry "zombie"
                // marks "minecraft:zombie".
                boolean isSelected = selected.contains(choice.id()) || !choice.alias().isEmpty() && selected.contains(choice.alias())
                        || choice.id().startsWith("minecraft:") && selected.contains(choice.id().substring(10));
                // Reserves 12 px on entity rows and 60 px on the others, then cuts the label to
                // fit the remaining width.
                int textWidth = button.getWidth() - (kind == EndPortalRulesScreen.RuleList.ENTITIES ? 12 : 60);
                button.setMessage(Component.literal(font.plainSubstrByWidth((isSelected ? "[x] " : "[ ] ") + choice.name(), textWidth)));
                button.setTooltip(Tooltip.create(Component.literal(choice.id())));
            }
        }
        // Both paging buttons stay disabled while a search is pending.
        previous.active = !loading && page > 0;
        // For players, next depends on the server's more flag. For local lists it checks whether a
        // later page exists: with 20 matches and 8 rows, pages 0 and 1 allow next (8 < 20, 16 <
        // 20), but page 2 does not (24).
        next.active = !loading && (kind == EndPortalRulesScreen.RuleList.PLAYERS
                ? more || filtered.size() > rows.size()
                : (page + 1) * rows.size() < filtered.size());
    }

    @Override
    public void onClose() {
        // Returns to the parent instead of closing, so the toggled entries stay there until its
        // save.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).visible) {
                Choice choice = filtered.get(index(row));
                int y = rowTop + row * 24 + 2;
                // Player rows draw a face and item rows an item icon; entity rows have neither.
                if (choice.skin() != null) {
                    PlayerFaceRenderer.draw(graphics, choice.skin().get(), left + 4, y, 16);
                }
                if (!choice.item().isEmpty()) {
                    graphics.renderItem(choice.item(), left + 4, y);
                }
            }
        }
        graphics.drawCenteredString(this.font, title, this.width / 2, 10, 0xFFFFFF);
        // An error message takes priority over the searching, no-match and hint texts, and only an
        // error is drawn in red.
        String status = !error.isEmpty() ? error : loading ? "Searching server visitors..."
                : filtered.isEmpty() ? "No matches"
                : kind == EndPortalRulesScreen.RuleList.PLAYERS ? "Server visitors, including offline players. Save to apply."
                : "Selected entries apply when you save the rules.";
        graphics.drawString(font, font.plainSubstrByWidth(status, panelWidth), left, bottom + 26,
                error.isEmpty() ? 0xB9C0C9 : 0xFF9999);
    }
}
