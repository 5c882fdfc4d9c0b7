/*
 * Defines the server and client setting schemas as lists of Option records and checks submitted
 * string maps against them, with helpers that read, fill and tidy the values. validate starts from
 * the defaults, checks each submitted entry for its option's length, allowed characters and type
 * rule, and returns an unmodifiable map. flag, number and commandChannel read values from such a
 * map. format, clean and escapeDiscord prepare text for templates, fixed-length labels and Discord
 * Markdown.
 */
package com.raldaro.discordrelay;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Settings {
    /**
     * The type string chooses the check in validate, either a named kind or a "min:max" integer
     * range. max caps the raw input length in chars before trimming.
     */
    public record Option(String key, String label, String initial, String help, String type, int max) {
        public List<String> choices() {
            // Only bool and colour options have choices, and validate checks membership against
            // them exactly, so "True" or "Red" is rejected.
            return type.equals("bool") ? List.of("false", "true") :
                    type.equals("colour") ? COLOURS : List.of();
        }
    }

    public static final List<String> COLOURS = List.of("white","gray","dark_gray","black",
            "gold","yellow","aqua","dark_aqua","green","dark_green","blue","dark_blue",
            "red","dark_red","light_purple","dark_purple");

    private static Option o(String key, String label, String initial, String help, String type, int max) {
        return new Option(key, label, initial, help, type, max);
    }

    /**
     * validate compares against this list by reference to run the enabled check. Keys must be
     * unique, because defaults keys its map by key and a duplicate would replace the earlier
     * initial value.
     */
    public static final List<Option> SERVER = List.of(
            o("enabled","Enable relay","false","Connect after saving a token and chat channel. Changes apply immediately.","bool",5),
            o("botToken","Replace bot token","","Blank keeps the saved token. The existing token is never sent to your client.","secret",200),
            o("chatChannelId","Chat channel ID","","Discord text channel ID. Enable Developer Mode in Discord to copy IDs.","id",20),
            o("commandChannelId","Command channel ID","","Blank uses the chat channel. Must belong to the same Discord server.","id",20),
            o("minecraftToDiscord","Minecraft to Discord","true","Relay public player chat. Private messages and commands are excluded.","bool",5),
            o("discordToMinecraft","Discord to Minecraft","true","Relay new human Discord messages. Cross-server chat has its own switch below.","bool",5),
            o("minecraftFormat","Discord chat format","**{name}**: {message}","Placeholders: {name}, {account_name}, {message}. Mentions are suppressed.","format",256),
            o("discordFormat","Minecraft chat format","<dark_aqua>[Discord] <yellow>{name}: <white>{message}","Placeholders: {name}, {message}. Named colour tags, <bold>, <italic>, <reset> and <newline> style the template.","format",256),
            o("messageColour","Minecraft base colour","white","Fallback colour before template tags and after <reset>. Clients can override this.","colour",16),
            o("joinLeaveMessages","Relay joins and leaves","false","Send player joins and leaves to the chat channel.","bool",5),
            o("joinFormat","Discord join notice","***[Connected]** {name}*","Placeholder: {name}. Discord Markdown controls the notice appearance.","notice",256),
            o("leaveFormat","Discord leave notice","***[Disconnected]** {name}*","Placeholder: {name}. Discord Markdown controls the notice appearance.","notice",256),
            o("commandsEnabled","Enable Discord commands","false","Requires an allowed role and command. Commands run as the server, not as a player.","bool",5),
            o("commandPrefix","Command prefix","!mc","Example: !mc list. Prefix must be followed by a space and command.","prefix",16),
            o("commandRoleIds","Allowed Discord role IDs","","Comma-separated role IDs. A user must hold at least one. Empty denies everyone.","ids",1000),
            o("allowedCommands","Allowed command roots","list","Comma-separated exact roots, e.g. list,say,weather. * allows every root, including commands that run other commands.","roots",1000),
            o("commandPermissionLevel","Command permission level","2","0 to 4. Commands also need to be allowed above. Level 4 includes full console authority.","0:4",1),
            o("commandCooldownSeconds","Command cooldown (seconds)","3","Per Discord user. Prevents repeated requests, including denied requests.","1:60",2),
            o("pollSeconds","Discord check interval","2","2 to 30 seconds. Messages during downtime are not replayed after restarting or saving settings.","2:30",2),
            o("maximumMessageLength","Maximum relayed text length","500","100 to 1500 characters. Longer messages are shortened.","100:1500",4),
            o("crossServerChat","Cross-server chat","true","Share public chat between servers using normal Discord messages: ***[Server]*** Player: message.","bool",5),
            o("serverPrefix","Server prefix","[Minecraft]","Label this server, e.g. [Survival] or [Creative]. Use a different label on each server.","text",40),
            o("crossServerFormat","Cross-server chat format","<dark_aqua>{server} <yellow>{name}: <white>{message}","Incoming Minecraft chat. Placeholders: {server}, {name}, {message}. Supports colour/style tags.","format",256));

    /**
     * Some keys match SERVER keys, but this is a separate schema validated on its own.
     */
    public static final List<Option> CLIENT = List.of(
            o("showDiscordChat","Show Discord chat","true","Hide incoming Discord chat on this client only.","bool",5),
            o("useServerStyle","Use server chat style","true","Turn off to use your personal format and colour below.","bool",5),
            o("discordFormat","Personal chat format","<dark_aqua>[Discord] <yellow>{name}: <white>{message}","Placeholders: {name}, {message}. Supports the same colour/style tags as server chat.","format",256),
            o("messageColour","Personal base colour","white","Used before template tags when server style is off.","colour",16),
            o("playSound","Play notification sound","false","Play a quiet notification when a relay message arrives.","bool",5),
            o("showCrossServerChat","Show cross-server chat","true","Hide incoming messages from other Minecraft servers on this client only.","bool",5),
            o("crossServerFormat","Personal server chat format","<dark_aqua>{server} <yellow>{name}: <white>{message}","Used when server style is off. Placeholders: {server}, {name}, {message}. Supports colour/style tags.","format",256));

    /**
     * LinkedHashMap keeps the options' order, and validate uses this map as the base that
     * submitted entries overwrite.
     */
    public static Map<String, String> defaults(List<Option> options) {
        Map<String, String> values = new LinkedHashMap<>();
        options.forEach(o -> values.put(o.key(), o.initial()));
        return values;
    }

    public static Map<String, String> validate(List<Option> options, Map<String, String> input) {
        // A map with more entries than there are options must hold an unknown key, so it is
        // rejected up front. Fewer entries are allowed, and any key not submitted keeps its
        // default.
        if (input == null || input.size() > options.size()) throw new IllegalArgumentException("Unknown or missing settings.");
        Map<String, String> result = defaults(options);
        for (Map.Entry<String, String> entry : input.entrySet()) {
            // Linear lookup per entry. An unknown key throws before anything is returned, so
            // partial results never leave the method.
            Option option = options.stream().filter(o -> o.key().equals(entry.getKey())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown setting."));
            // Null values and the length check apply to the raw value, so surrounding spaces count
            // toward max.
            String value = entry.getValue();
            // The section sign starts legacy Minecraft formatting codes
            if (value == null || value.length() > option.max() || value.chars().anyMatch(c -> Character.isISOControl(c) || c == '\u00a7'))
                throw new IllegalArgumentException(option.label() + ": invalid text or length.");
            // Format templates keep their spacing. Every other type is trimmed, so " true " is
            // accepted and stored as "true".
            if (!option.type().equals("format")) value = value.trim();
            boolean valid = switch (option.type()) {
                case "bool", "colour" -> option.choices().contains(value);
                case "id" -> value.isEmpty() || isId(value);
                // A blank value gives an empty set, which passes. A trailing comma leaves an empty
                // item that fails isId, so "1,2," is rejected.
                case "ids" -> csv(value).stream().allMatch(Settings::isId);
                // Each root is a lowercase word with an optional namespace part, such as "say" or
                // "minecraft:say", or a lone "*".
                case "roots" -> csv(value).stream().allMatch(s -> s.equals("*") || s.matches("[a-z0-9_]+(?::[a-z0-9_]+)?"));
                case "prefix" -> !value.isBlank() && value.chars().noneMatch(Character::isWhitespace) && !value.startsWith("/");
                case "format" -> value.contains("{message}") && !value.isBlank();
                case "notice" -> value.contains("{name}") && !value.isBlank();
                // Valid only if cleaning leaves something visible. The stored value is the trimmed
                // input, not the cleaned one.
                case "text" -> !clean(value, option.max()).isBlank();
                case "secret" -> value.isEmpty() || value.matches("[A-Za-z0-9_.-]{10,200}");
                default -> {
                    // Numeric types are written as "min:max"
                    String[] range = option.type().split(":");
                    try {
                        // For type "2:30", "31" parses but fails the upper bound, and "abc"
                        // throws, so both yield false.
                        int n = Integer.parseInt(value);
                        yield n >= Integer.parseInt(range[0]) && n <= Integer.parseInt(range[1]);
                    } catch (NumberFormatException error) { yield false; }
                }
            };
            if (!valid) throw new IllegalArgumentException(option.label() + ": invalid value.");
            result.put(option.key(), value);
        }
        // Runs on the merged result, so enabling with a blank default token or channel fails even
        // when those keys were not submitted.
        if (options == SERVER && flag(result, "enabled") && (result.get("botToken").isBlank() || result.get("chatChannelId").isBlank()))
            throw new IllegalArgumentException("A bot token and chat channel ID are required to enable the relay.");
        return Collections.unmodifiableMap(result);
    }

    public static boolean isId(String value) {
        // Accepts 1 to 20 decimal digits with a nonzero first digit, so "0123" and "" are
        // rejected.
        return value != null && value.matches("[1-9][0-9]{0,19}");
    }

    public static Set<String> csv(String value) {
        // Items are trimmed, duplicates collapse and order is kept, so "list, say,list" becomes
        // [list, say].
        if (value.isBlank()) return Set.of();
        return new LinkedHashSet<>(Arrays.stream(value.split(",", -1)).map(String::trim).toList());
    }

    public static boolean flag(Map<String, String> values, String key) {
        // A missing key or any text other than "true" (ignoring case) reads as false.
        return Boolean.parseBoolean(values.get(key));
    }

    public static int number(Map<String, String> values, String key) {
        // Throws NumberFormatException for a missing or non-numeric value. Maps from validate hold
        // in-range integers for numeric options.
        return Integer.parseInt(values.get(key));
    }

    public static String commandChannel(Map<String, String> values) {
        // Both keys must be present in the map, and an empty command channel falls back to the
        // chat channel.
        return values.get("commandChannelId").isEmpty() ? values.get("chatChannelId") : values.get("commandChannelId");
    }

    public static String format(String template, String name, String message) {
        // Substitution is a single pass, so a name such as "{message}" is inserted literally and
        // not expanded again. quoteReplacement keeps any $ or \ in the inserted text literal.
        // Other placeholders are left untouched.
        return Pattern.compile("\\{(name|message)}").matcher(template)
                .replaceAll(m -> Matcher.quoteReplacement(m.group(1).equals("name") ? name : message));
    }

    public static String clean(String value, int max) {
        // Control characters, invisible format characters and the section sign each become a
        // space, and then the ends are stripped.
        String cleaned = value.replaceAll("[\\p{Cc}\\p{Cf}\\u00a7]", " ").strip();
        if (cleaned.length() <= max) return cleaned;
        // Leaves one char for the ellipsis. With max 10 and a 15-char string, the result is 9
        // chars plus "…", 10 in total.
        int end = max - 1;
        // Avoid cutting a surrogate pair in half
        if (end > 0 && Character.isHighSurrogate(cleaned.charAt(end - 1))) end--;
        return cleaned.substring(0, end) + "…";
    }

    public static String escapeDiscord(String value) {
        // Puts a backslash before each Markdown character in one pass, so "a*b" becomes "a\*b" and
        // an existing backslash is doubled.
        return value.replaceAll("([\\\\`*_~|>])", "\\\\$1");
    }

    /**
     * Static helpers only, so no instances.
     */
    private Settings() {}
}
