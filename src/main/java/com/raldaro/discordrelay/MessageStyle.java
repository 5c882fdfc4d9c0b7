package com.raldaro.discordrelay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the style tags of a chat template into spans of text. It has no Minecraft types. */
public final class MessageStyle {
    public record Span(String text, String colour, boolean bold, boolean italic) {}

    private static final Pattern TAG = Pattern.compile("<([a-z_]+)>");
    private static final Pattern FIELD = Pattern.compile("\\{(server|name|message)}");

    public static List<Span> parse(String template, String name, String message, String fallback) {
        return spans(template, fallback, Map.of("name", name, "message", message));
    }

    public static List<Span> parseServer(String template, String server, String name, String message, String fallback) {
        return spans(template, fallback, Map.of("server", server, "name", name, "message", message));
    }

    /**
     * Tags are read from the template alone and placeholders filled in each span afterwards, so
     * text typed by a player or a Discord user never becomes a tag. An unknown tag stays as text.
     */
    private static List<Span> spans(String template, String fallback, Map<String, String> fields) {
        List<Span> spans = new ArrayList<>();
        String colour = fallback;
        boolean bold = false, italic = false;
        int start = 0;
        Matcher tag = TAG.matcher(template);
        while (tag.find()) {
            String name = tag.group(1);
            if (!Settings.COLOURS.contains(name) && !List.of("bold", "italic", "reset", "newline").contains(name)) continue;
            add(spans, template.substring(start, tag.start()), fields, colour, bold, italic);
            start = tag.end();
            switch (name) {
                case "bold" -> bold = true;
                case "italic" -> italic = true;
                case "reset" -> { colour = fallback; bold = false; italic = false; }
                case "newline" -> spans.add(new Span("\n", colour, bold, italic));
                default -> colour = name;
            }
        }
        add(spans, template.substring(start), fields, colour, bold, italic);
        return spans;
    }

    private static void add(List<Span> spans, String text, Map<String, String> fields, String colour, boolean bold, boolean italic) {
        // One pass, so a placeholder typed into a filled value is not expanded again
        String filled = FIELD.matcher(text).replaceAll(m -> Matcher.quoteReplacement(fields.getOrDefault(m.group(1), m.group())));
        if (!filled.isEmpty()) spans.add(new Span(filled, colour, bold, italic));
    }

    private MessageStyle() {}
}
