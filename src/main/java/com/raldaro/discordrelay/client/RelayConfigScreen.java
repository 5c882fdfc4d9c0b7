/*
 * Shows a paged editor for the relay's settings, working on either a local client draft or a
 * server draft fetched over the network. init lays out tabs, one widget per option on the current
 * page and the navigation buttons, and each widget callback writes straight into the active draft
 * map. Client saves go directly to RelayClient.settings. Server reads and saves send an Action
 * packet and wait for accept to receive a State with the matching request id. tick watches
 * operator permission and an eight-second timeout, while render draws labels, help text, a chat
 * preview and the current message.
 */
package com.raldaro.discordrelay.client;

import com.raldaro.discordrelay.ConfigStore;
import com.raldaro.discordrelay.MinecraftChatStyle;
import com.raldaro.discordrelay.RelayNetwork;
import com.raldaro.discordrelay.Settings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RelayConfigScreen extends Screen {
    private static final int TEXT = 0xFFF4EBDD;
    private static final int MUTED = 0xFFABBDC8;
    private static final int TEAL = 0xFF35C4B6;
    private final Screen parent;
    private boolean serverScope;
    /**
     * Copy of the client values taken when the screen is built; a LinkedHashMap keeps the options
     * in their insertion order.
     */
    private Map<String, String> clientDraft = new LinkedHashMap<>(RelayClient.settings.values());
    /**
     * Stays null until a server state is accepted, and is reset to null when permission is lost;
     * while it is null, draft() makes init and render skip the option rows.
     */
    private Map<String, String> serverDraft;
    /**
     * Revision from the last accepted server state, sent back with a save.
     */
    private long serverRevision;
    /**
     * Id of the outstanding request, taken from System.nanoTime; accept ignores non-event replies
     * carrying any other id.
     */
    private long request;
    private String requestKind = "";
    private String notice = "";
    private String status = "";
    private String serverProblem = "";
    /**
     * While true, Previous, Next, Save and Refresh are disabled.
     */
    private boolean pending;
    private boolean tokenConfigured;
    /**
     * Set once a fetch has been attempted, so that rebuilding widgets in server scope does not
     * send another read.
     */
    private boolean requested;
    private boolean knownOperator;
    private int page, left, panelWidth, rows;
    private long requestStarted;

    public RelayConfigScreen(Screen parent, boolean serverScope) {
        super(Component.literal("ADCustom Discord Relay"));
        this.parent = parent;
        this.serverScope = serverScope;
    }

    private boolean operator() { return minecraft != null && minecraft.player != null && minecraft.player.hasPermissions(Commands.LEVEL_GAMEMASTERS); }
    private List<Settings.Option> options() { return serverScope ? Settings.SERVER : Settings.CLIENT; }
    private Map<String, String> draft() { return serverScope ? serverDraft : clientDraft; }

    @Override
    protected void init() {
        // Example: width 800 and height 400 give panelWidth 650, left 75 and rows (400 - 146) / 42
        // = 6, each row being 42 pixels tall.
        panelWidth = Math.min(650, width - 24);
        left = (width - panelWidth) / 2;
        rows = Math.max(1, (height - 146) / 42);
        knownOperator = operator();
        // A screen opened in server scope by a non-operator falls back to client scope and
        // explains why.
        if (serverScope && !operator()) { serverScope = false; serverDraft = null; notice = "Server settings are available only to operators."; }
        var clientTab = addRenderableWidget(Button.builder(Component.literal("Client settings"), b -> switchScope(false)).bounds(left, 34, 140, 20).build()); clientTab.active = serverScope;
        if (operator()) { var serverTab = addRenderableWidget(Button.builder(Component.literal("Server settings"), b -> switchScope(true)).bounds(left + 148, 34, 140, 20).build()); serverTab.active = !serverScope; }
        var values = draft();
        if (values != null) {
            // Clamps the page after a resize changes rows; with 10 options and 6 rows the last
            // page index is 9 / 6 = 1.
            page = Math.min(page, (options().size() - 1) / rows);
            for (int i = 0; i < rows; i++) {
                int index = page * rows + i; if (index >= options().size()) break;
                // Widgets start at the right column, at most 235 pixels in, and fill the rest of
                // the panel width.
                var option = options().get(index); int y = 86 + i * 42; int x = left + Math.min(235, panelWidth / 2); int w = panelWidth - (x - left);
                var tip = Tooltip.create(Component.literal(option.help()));
                if (!option.choices().isEmpty()) {
                    var choices = option.choices();
                    // Clicking advances to the next choice and wraps around; a stored value that
                    // is not among the choices has indexOf -1, so it moves to the first choice.
                    var button = Button.builder(Component.literal(display(option, values.get(option.key()))), b -> { var old = values.get(option.key()); var next = choices.get((choices.indexOf(old) + 1) % choices.size()); values.put(option.key(), next); b.setMessage(Component.literal(display(option, next))); }).bounds(x, y, w, 20).build();
                    button.setTooltip(tip); addRenderableWidget(button);
                } else {
                    var box = new EditBox(font, x, y, w, 20, Component.literal(option.label())); box.setMaxLength(option.max()); box.setValue(values.getOrDefault(option.key(), "")); box.setTooltip(tip);
                    // Secret fields show one asterisk per character, and the hint tells whether
                    // the server already holds a token.
                    if (option.type().equals("secret")) { box.setFormatter((s, ignored) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY)); box.setHint(Component.literal(tokenConfigured ? "Token saved. Blank keeps it." : "Paste bot token")); }
                    // Every edit goes straight into the draft map, with no separate apply step.
                    box.setResponder(s -> values.put(option.key(), s)); addRenderableWidget(box);
                }
            }
            var prev = addRenderableWidget(Button.builder(Component.literal("Previous"), b -> { page--; rebuildWidgets(); }).bounds(left, height - 29, 55, 20).build()); prev.active = page > 0 && !pending;
            var next = addRenderableWidget(Button.builder(Component.literal("Next"), b -> { page++; rebuildWidgets(); }).bounds(left + 60, height - 29, 45, 20).build()); next.active = (page + 1) * rows < options().size() && !pending;
            // Save stays disabled while the active scope reports a problem.
            var save = addRenderableWidget(Button.builder(Component.literal("Save"), b -> save()).bounds(left + panelWidth - 110, height - 29, 50, 20).build()); save.active = !pending && (serverScope ? serverProblem.isEmpty() : RelayClient.settings.problem().isEmpty());
        }
        if (serverScope) { var refresh = addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> fetch()).bounds(left + panelWidth - 176, height - 29, 60, 20).build()); refresh.active = !pending; refresh.setTooltip(Tooltip.create(Component.literal("Load server settings and connection status. Discards unsaved server changes."))); }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(left + panelWidth - 54, height - 29, 54, 20).build());
        // The first init in server scope starts the read; after that, only Refresh fetches again.
        if (serverScope && !requested) fetch();
    }

    private static String display(Settings.Option o, String v) {
        // Booleans are shown as On/Off; other values have their underscores shown as spaces.
        if (o.type().equals("bool")) return v.equals("true") ? "On" : "Off";
        return v.replace('_', ' ');
    }
    private void switchScope(boolean value) { serverScope = value; page = 0; notice = ""; rebuildWidgets(); }
    /**
     * Sends a read only if the connection has registered the relay channel; otherwise only the
     * notice changes.
     */
    private void fetch() { requested = true; if (!operator()) { serverDraft = null; serverScope = false; notice = "Only operators may access server settings."; rebuildWidgets(); return; } if (minecraft.getConnection() != null && minecraft.getConnection().hasChannel(RelayNetwork.Action.TYPE)) send("read", "", 0); else notice = "ADCustom Discord Relay is not available on this server."; }
    /**
     * Records the id and start time that accept and tick check, then rebuilds so the buttons
     * reflect pending.
     */
    private void send(String kind, String json, long revision) { request = System.nanoTime(); requestKind = kind; pending = true; requestStarted = System.currentTimeMillis(); notice = "Waiting for server…"; PacketDistributor.sendToServer(new RelayNetwork.Action(request, kind, revision, json)); rebuildWidgets(); }
    /**
     * A server save is asynchronous and finishes in accept. A client save is immediate, and the
     * draft is reloaded from the stored values afterwards. IllegalArgumentException messages are
     * shown as they are; any other failure gets a generic notice.
     */
    private void save() { try { if (serverScope) { if (!operator()) throw new IllegalArgumentException("Only operators may save server settings."); send("save", ConfigStore.JSON.toJson(serverDraft), serverRevision); } else { RelayClient.settings.save(clientDraft, RelayClient.settings.revision(), false); clientDraft = new LinkedHashMap<>(RelayClient.settings.values()); notice = "Client settings saved."; rebuildWidgets(); } } catch (Exception e) { notice = e instanceof IllegalArgumentException ? e.getMessage() : "Could not save client settings."; } }

    public void accept(RelayNetwork.State state, boolean event) {
        // Pushed events are always processed; replies to superseded requests are dropped.
        if (!event && state.request() != request) return;
        pending = false;
        // A denial, or a lost operator level, clears all server state and drops back to client
        // scope.
        if (!state.permitted() || !operator()) { serverDraft = null; serverScope = false; serverRevision = 0; status = ""; serverProblem = ""; notice = state.notice().isEmpty() ? "Only operators may access server settings." : state.notice(); rebuildWidgets(); return; }
        // The reply JSON carries status, problem and tokenConfigured alongside the values object.
        JsonObject root = JsonParser.parseString(state.json()).getAsJsonObject(); status = root.get("status").getAsString(); serverProblem = root.get("problem").getAsString(); tokenConfigured = root.get("tokenConfigured").getAsBoolean();
        // The token field starts blank; a blank token keeps the one saved on the server.
        if (event || requestKind.equals("read") || state.notice().startsWith("Saved.")) { serverDraft = new LinkedHashMap<>(ConfigStore.decode(root.getAsJsonObject("values"))); serverDraft.put("botToken", ""); serverRevision = state.revision(); }
        requested = true; notice = state.notice(); rebuildWidgets();
    }

    @Override public void tick() {
        // A permission change in either direction rebuilds the screen, so the server tab appears
        // or disappears.
        if (knownOperator != operator()) {
            if (!operator()) {
                serverDraft = null;
                serverScope = false;
                status = "";
                pending = false;
                notice = "Operator permission is required for server settings.";
            }
            rebuildWidgets();
        }
        // After eight seconds the buttons are enabled again; request is unchanged, so a late
        // matching reply is still accepted.
        if (pending && System.currentTimeMillis() - requestStarted > 8000) {
            pending = false;
            notice = "No response. Refresh to check the server settings.";
            rebuildWidgets();
        }
    }

    /**
     * Draws a full-screen backdrop, then a slightly more transparent panel eight pixels wider than
     * the content on each side.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { g.fill(0, 0, width, height, 0xF217212B); g.fill(left - 8, 4, left + panelWidth + 8, height - 4, 0xE817212B); }
    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt); g.drawString(font, title, left, 12, TEXT, false);
        // Truncated to leave room for the page counter drawn at the right.
        g.drawString(font, font.plainSubstrByWidth(serverScope ? status : "Personal chat settings. Hover for help.", panelWidth - 95), left, 64, MUTED, false);
        var values = draft();
        if (values != null) {
            for (int i = 0; i < rows; i++) {
                int n = page * rows + i; if (n >= options().size()) break; var o = options().get(n); int y = 86 + i * 42;
                g.drawString(font, font.plainSubstrByWidth(o.label(), Math.min(225, panelWidth / 2) - 6), left, y + 6, TEXT, false);
                g.drawString(font, font.plainSubstrByWidth(o.help(), panelWidth), left, y + 25, MUTED, false);
            }
            // Rounds up: 10 options over 6 rows gives 2 pages.
            int pages = (options().size() + rows - 1) / rows; g.drawString(font, "Page " + (page + 1) + " / " + pages, left + panelWidth - 80, 64, MUTED, false);
            // When the visible page holds a cross-server option, the preview switches from the
            // Discord format to the cross-server format.
            boolean crossPage = options().subList(page * rows, Math.min(options().size(), (page + 1) * rows)).stream().anyMatch(o -> o.key().equals("crossServerFormat") || o.key().equals("serverPrefix"));
            // Built-in formats, a sample sender and a sample message fill in any keys missing from
            // the draft.
            var preview = crossPage ? MinecraftChatStyle.renderServer(values.getOrDefault("crossServerFormat", "<dark_aqua>{server} <yellow>{name}: <white>{message}"), values.getOrDefault("serverPrefix", "[Survival]"), "Robin", "Hello from another server!", values.getOrDefault("messageColour", "white")) : MinecraftChatStyle.render(values.getOrDefault("discordFormat", "<dark_aqua>[Discord] <yellow>{name}: <white>{message}"), "Robin", "Hello from Discord!", values.getOrDefault("messageColour", "white"));
            var sample = Component.literal("Preview: ").append(preview);
            // Only the first wrapped line of the preview is drawn.
            g.drawString(font, font.split(sample, panelWidth).getFirst(), left, height - 68, TEAL, false);
        }
        // A notice takes precedence over the scope's problem text.
        String message = !notice.isEmpty() ? notice : serverScope ? serverProblem : RelayClient.settings.problem();
        // At most two wrapped lines are drawn, in amber, just above the bottom buttons.
        if (!message.isBlank()) { var lines = font.split(Component.literal(message), panelWidth); for (int i = 0; i < Math.min(2, lines.size()); i++) g.drawString(font, lines.get(i), left, height - 50 + i * 9, 0xFFE8B65A, false); }
    }
    @Override public void onClose() { minecraft.setScreen(parent); }
    /**
     * Keeps the game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
