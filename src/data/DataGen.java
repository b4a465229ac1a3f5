/*
 * Build-time data generator: reads the readable source game.txt and writes the game's resource
 * files (/s.dat /p.dat /g.dat /gs.dat /t.dat /maps.dat /wm.dat /ui.dat, the placeholder PNGs and
 * /0.mid) into an output folder, in the layouts GameScreen, TileMap and Ui read.
 * Run: java src/data/DataGen.java src/data/game.txt <outdir>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Every section only fills the static fields below, and nothing is written until the whole source
 * has been read. Two orderings still matter. A tiles section must define each legend character
 * before a map uses it. A groups line must come before the event lines that name its ids, because
 * the group index is looked up as each event is read.
 */
public class DataGen {
    /**
     * Operand kinds of each script opcode: b byte, s big-endian short (a number or a label),
     * n count byte followed by the remaining operands as bytes. Opcode 12 is special-cased.
     */
    static final Map<Integer, String> OPS = new HashMap<>();
    static {
        String[] table = {
            "1 b", "2 b", "7 b", "8 b", "9 ssbb", "14 bbb", "16 b", "18 b", "19 bbb", "20 bssb",
            "21 bb", "22 bb", "23 ss", "24 b", "25 b", "26 bb", "27 bs", "28 bb", "29 b", "30 bbb",
            "31 n", "33 bbsss", "35 b", "36 bb", "37 b", "38 bss", "39 bss", "40 ssbbb", "44 -",
            "45 -", "46 b", "47 b", "48 b", "49 -", "50 b", "51 b", "52 n"};
        for (String t : table) {
            String[] p = t.split(" ");
            // A '-' entry is stored as an empty kinds string, so assemble expects no operands for
            // that opcode.
            OPS.put(Integer.parseInt(p[0]), p[1].equals("-") ? "" : p[1]);
        }
    }

    /**
     * Set in main before any section runs, because images writes its PNGs while the source is
     * still being parsed.
     */
    static File out;
    /**
     * Indexed by ui id. writeAll writes all 152 slots, and any slot never set is written as empty
     * text.
     */
    static String[] ui = new String[152];
    /**
     * Keyed by item id. writeAll fetches each id from 0 up to the entry count, so the ids must run
     * 0..n-1 with no gaps.
     */
    static TreeMap<Integer, byte[]> items = new TreeMap<>();
    static TreeMap<Integer, byte[]> itemTexts = new TreeMap<>();
    /**
     * Holds 32 records of 28 bytes, indexed by creature id. Bytes a creature line does not set
     * stay zero.
     */
    static byte[] creatures = new byte[32 * 28];
    /**
     * Holds two strings per quest id, at [id * 2] and [id * 2 + 1], for ids 0 to 27.
     */
    static String[] quests = new String[28 * 2];
    /**
     * Maps a legend character to {tile, solid flag, kind (0 plain, 1 sprite, 2 object), sprite or
     * object id}.
     */
    static Map<Character, int[]> legend = new HashMap<>();
    static byte[] regionEnds = new byte[0];
    /**
     * Like items, maps.dat is written by id from 0 to count - 1, so map ids must be contiguous
     * from 0.
     */
    static TreeMap<Integer, byte[]> mapHeaders = new TreeMap<>();
    static TreeMap<Integer, byte[]> mapSections = new TreeMap<>();
    /**
     * Kept in source order, which is the order of their offsets in wm.dat.
     */
    static List<byte[]> worlds = new ArrayList<>();
    /**
     * Keyed by stage number. Every number in a range maps to the same byte array.
     */
    static TreeMap<Integer, byte[]> stages = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        out = new File(args[1]);
        out.mkdirs();
        int i = 0;
        while (i < lines.size()) {
            String head = lines.get(i++).trim();
            if (head.isEmpty() || head.startsWith(";")) continue;
            // i has already been advanced past the header, so it is the 1-based line number.
            if (!head.startsWith("== ")) throw new IOException("line " + i + ": section expected");
            List<String> body = new ArrayList<>();
            // Comment lines are dropped only when the whole line starts with ';'. Trailing ';'
            // comments stay, and assemble strips those itself.
            while (i < lines.size() && !lines.get(i).trim().startsWith("== ")) {
                String l = lines.get(i++).strip();
                if (!l.isEmpty() && !l.startsWith(";")) body.add(l);
            }
            // h[0] is the section name and the remaining words are its arguments. For example, "==
            // map 3 tileset 1" gives {map, 3, tileset, 1}, and map reads h[1] and h[3].
            String[] h = head.substring(3).trim().split("\\s+");
            switch (h[0]) {
            case "ui": ui(body); break;
            case "items": items(body); break;
            case "creatures": creatures(body); break;
            case "quests": quests(body); break;
            case "tiles": tiles(body); break;
            case "map": map(h, body); break;
            case "world": world(h, body); break;
            case "stage": stage(h, body); break;
            case "images": images(body); break;
            default: throw new IOException("unknown section " + head);
            }
        }
        writeAll();
    }

    // ---- sections ----

    static void ui(List<String> body) {
        for (String l : body) {
            int sp = l.indexOf(' ');
            // A bare id stores empty text. For example, `7 "Hi "` stores "Hi " with its trailing
            // space.
            ui[Integer.parseInt(sp < 0 ? l : l.substring(0, sp))] = sp < 0 ? "" : unquote(l.substring(sp + 1));
        }
    }

    /**
     * id type value stats level | name | description; stats "2:50,6:2" or "-", level or "-"; a
     * quoted name keeps its spaces.
     */
    static void items(List<String> body) throws IOException {
        for (String l : body) {
            // f[0] holds the numbers, f[1] the name and f[2] the description. Only the name is
            // unquoted.
            String[] f = l.split("\\|");
            String[] n = f[0].trim().split("\\s+");
            int id = Integer.parseInt(n[0]);
            String[] stats = n[3].equals("-") ? new String[0] : n[3].split(",");
            String[] levels = n[4].equals("-") ? new String[0] : n[4].split(",");
            Buf g = new Buf();
            // Produces the g.dat record: stat count, level count, type, then stat id byte and
            // short value pairs, then one short per level. For example, "2:50,6:2" with no levels
            // gives 3 + 2 * 3 = 9 bytes.
            g.b(stats.length).b(levels.length).b(Integer.parseInt(n[1]));
            for (String s : stats) {
                String[] p = s.split(":");
                g.b(Integer.parseInt(p[0])).s(Integer.parseInt(p[1]));
            }
            for (String s : levels) g.s(Integer.parseInt(s));
            items.put(id, g.bytes());
            Buf t = new Buf();
            // Produces the gs.dat record: value as a short, then the name and description texts.
            t.s(Integer.parseInt(n[2])).text(unquote(f[1].trim())).text(f[2].trim());
            itemTexts.put(id, t.bytes());
        }
    }

    /** id sprite hp attack defence speed exp reach sight cooldown radius */
    static void creatures(List<String> body) {
        for (String l : body) {
            int[] v = ints(l.split("\\s+"), 0);
            // Each creature takes 28 bytes, so id 3 starts at byte 84.
            int o = v[0] * 28;
            creatures[o] = (byte) v[1];
            // Max HP and experience are stored big-endian in two bytes each. Every other column
            // keeps only its low 8 bits.
            creatures[o + 1] = (byte) (v[2] >> 8);
            creatures[o + 2] = (byte) v[2];
            creatures[o + 3] = (byte) v[3];
            creatures[o + 4] = (byte) v[4];
            creatures[o + 5] = (byte) v[5];
            creatures[o + 6] = (byte) (v[6] >> 8);
            creatures[o + 7] = (byte) v[6];
            // Columns 7 to 10 (reach, sight, cooldown, radius) land one byte later, at 8 to 11,
            // because experience took two bytes. Bytes 12 to 27 stay zero.
            for (int k = 7; k < 11; k++) creatures[o + k + 1] = (byte) v[k];
        }
    }

    static void quests(List<String> body) {
        for (String l : body) {
            int sp = l.indexOf(' ');
            // The line is the id, a space, then two '|'-separated strings.
            int id = Integer.parseInt(l.substring(0, sp));
            String[] f = l.substring(sp + 1).split("\\|");
            quests[id * 2] = f[0].trim();
            quests[id * 2 + 1] = f[1].trim();
        }
    }

    /** "regions e0 e1 ..." or "c tile solid [sprite|object id]". */
    static void tiles(List<String> body) {
        for (String l : body) {
            String[] p = l.split("\\s+");
            if (p[0].equals("regions")) {
                // A later regions line replaces the earlier list. Each region end is kept as a
                // single byte.
                regionEnds = new byte[p.length - 1];
                for (int k = 1; k < p.length; k++) regionEnds[k - 1] = (byte) Integer.parseInt(p[k]);
                continue;
            }
            // With fewer than 4 fields the kind is 0 and the id is 0. "sprite" gives kind 1, and
            // any other word gives 2. For example, "# 5 1 object 9" gives {5, 1, 2, 9}.
            int kind = p.length < 4 ? 0 : p[3].equals("sprite") ? 1 : 2;
            legend.put(p[0].charAt(0), new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2]), kind,
                    p.length < 4 ? 0 : Integer.parseInt(p[4])});
        }
    }

    /** "== map ID tileset T", then one row of legend characters per tile row. */
    static void map(String[] h, List<String> rows) throws IOException {
        int id = Integer.parseInt(h[1]);
        // The width comes from the first row, and every row must match it.
        int w = rows.get(0).length(), hgt = rows.size();
        byte[] tiles = new byte[w * hgt];
        // Solid flags are packed two cells per byte, rounded up, so a 3 by 3 map needs 5 bytes.
        byte[] flags = new byte[(w * hgt + 1) / 2];
        Buf sprites = new Buf(), objects = new Buf();
        int ns = 0, no = 0;
        for (int y = 0; y < hgt; y++) {
            if (rows.get(y).length() != w) throw new IOException("map " + id + " row " + y + " width");
            for (int x = 0; x < w; x++) {
                int[] t = legend.get(rows.get(y).charAt(x));
                int c = y * w + x;
                tiles[c] = (byte) t[0];
                // An even cell uses the low nibble and an odd cell the high nibble. For example,
                // cell 5 goes to the high nibble of byte 2.
                flags[c / 2] |= c % 2 == 0 ? t[1] : t[1] << 4;
                // Rows are scanned top to bottom, so both lists come out sorted by depth.
                if (t[2] == 1) { sprites.b(x).b(y).b(t[3]); ns++; }
                if (t[2] == 2) { objects.b(x).b(y).b(t[3]); no++; }
            }
        }
        // The limit of 127 applies because each of these counts and sizes is written as a single
        // byte in the header or section.
        if (ns > 127 || no > 127 || w > 127 || hgt > 127) throw new IOException("map " + id + " too big");
        Buf hd = new Buf();
        // Header layout: id, sprite count, x/y/id triples, object count, x/y/id triples.
        hd.b(id).b(ns).raw(sprites.bytes()).b(no).raw(objects.bytes());
        mapHeaders.put(id, hd.bytes());
        Buf sec = new Buf();
        // Section layout: tileset (h[3]), width, height, one tile byte per cell, then the packed
        // flags.
        sec.b(Integer.parseInt(h[3])).b(w).b(hgt).raw(tiles).raw(flags);
        mapSections.put(id, sec.bytes());
    }

    /** "== world W H Title", then "marker map x y w h Label" and "line x1 y1 x2 y2" lines. */
    static void world(String[] h, List<String> body) throws IOException {
        Buf markers = new Buf(), lns = new Buf(), labels = new Buf();
        int nm = 0, nl = 0;
        for (String l : body) {
            // The split limit of 7 keeps a marker label's spaces together in p[6].
            String[] p = l.split("\\s+", 7);
            if (p[0].equals("marker")) {
                // Each marker takes 7 bytes: map byte, x and y as shorts, w and h as bytes.
                markers.b(Integer.parseInt(p[1])).s(Integer.parseInt(p[2])).s(Integer.parseInt(p[3]))
                        .b(Integer.parseInt(p[4])).b(Integer.parseInt(p[5]));
                labels.text(p[6]);
                nm++;
            } else {
                // Any line that is not a marker is read as a line with four short coordinates.
                for (int k = 1; k < 5; k++) lns.s(Integer.parseInt(p[k]));
                nl++;
            }
        }
        // The title is the header words from index 3 on, written after every marker label, so the
        // label block holds one more text than there are markers.
        labels.text(String.join(" ", java.util.Arrays.copyOfRange(h, 3, h.length)));
        Buf wb = new Buf();
        wb.s(Integer.parseInt(h[1])).s(Integer.parseInt(h[2])).b(nm).raw(markers.bytes()).b(nl)
                .raw(lns.bytes()).raw(labels.bytes());
        worlds.add(wb.bytes());
    }

    /** "== stage N" or "== stage N-M" (the same section for each number), then key lines and the script. */
    static void stage(String[] h, List<String> body) throws IOException {
        // "4-6" gives {4, 6}, and a single number gives a one-element array.
        String[] range = h[1].split("-");
        Buf res = new Buf(), spawns = new Buf(), events = new Buf(), trig = new Buf();
        List<Integer> groups = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // k is kept outside the loop so that, after the loop, it points at the "script" line.
        int nr = 0, nsp = 0, nev = 0, mapId = 0, town = 0, sx = 0, sy = 0, k = 0;
        for (; k < body.size() && !body.get(k).equals("script"); k++) {
            String l = body.get(k);
            String[] p = l.split("\\s+");
            switch (p[0]) {
            case "resources": for (int j = 1; j < p.length; j++) { res.b(Integer.parseInt(p[j])); nr++; } break;
            case "spawn": spawns.b(Integer.parseInt(p[1])).b(Integer.parseInt(p[2])).b(Integer.parseInt(p[3])); nsp++; break;
            case "groups": for (int j = 1; j < p.length; j++) groups.add(Integer.parseInt(p[j])); break;
            case "event":
                // "event gold N" gives N gold; "event Q G" gives Q of group id G (item, 128 heal, 130 energy).
                if (p[1].equals("gold")) events.b(0).b(0).b(0).b(Integer.parseInt(p[2]));
                else events.b(0).b(0).b(Integer.parseInt(p[1])).b(groups.indexOf(Integer.parseInt(p[2])));
                nev++;
                break;
            case "map": mapId = Integer.parseInt(p[1]); break;
            case "town": town = Integer.parseInt(p[1]); break;
            case "start": sx = Integer.parseInt(p[1]); sy = Integer.parseInt(p[2]); break;
            case "trigger": for (int j = 1; j < p.length; j++) trig.b(Integer.parseInt(p[j])); break;
            case "text":
                // Text lines must be numbered 0, 1, 2 … in order, because their list position
                // becomes their index.
                if (Integer.parseInt(p[1]) != texts.size()) throw new IOException("stage " + h[1] + ": text " + p[1] + " out of order");
                // Everything after the number is kept with its spaces. "text 3" alone gives empty
                // text.
                texts.add(l.split("\\s+", 3).length < 3 ? "" : l.split("\\s+", 3)[2]);
                break;
            default: throw new IOException("stage " + h[1] + ": " + l);
            }
        }
        // Math.min leaves the script empty when there is no "script" line.
        byte[] script = assemble(h[1], body.subList(Math.min(k + 1, body.size()), body.size()));
        Buf s = new Buf();
        s.b(nr).raw(res.bytes()).b(nsp).raw(spawns.bytes()).b(groups.size());
        for (int g : groups) s.b(g);
        // A fixed zero byte follows the map id.
        s.b(nev).raw(events.bytes()).b(mapId).b(0).b(town).b(sx).b(sy);
        // The script and trigger lengths are 4-byte ints, while the text count is a short.
        s.i(script.length).raw(script).i(trig.bytes().length).raw(trig.bytes()).s(texts.size());
        for (String t : texts) s.text(t);
        int to = range.length > 1 ? Integer.parseInt(range[1]) : Integer.parseInt(range[0]);
        // A later section with the same number replaces the earlier bytes.
        for (int n = Integer.parseInt(range[0]); n <= to; n++) stages.put(n, s.bytes());
    }

    /** Assembles "op operands" lines; "name:" defines a label at the current offset. */
    static byte[] assemble(String stage, List<String> lines) throws IOException {
        Buf b = new Buf();
        Map<String, Integer> labels = new HashMap<>();
        Map<Integer, String> fixups = new HashMap<>();
        for (String raw : lines) {
            // Trailing ';' comments are stripped here, because the body reader drops only
            // whole-line comments.
            String l = raw.replaceAll(";.*", "").trim();
            if (l.isEmpty()) continue;
            // A label records the offset of the next opcode byte within this script only.
            if (l.endsWith(":")) { labels.put(l.substring(0, l.length() - 1), b.size()); continue; }
            String[] p = l.split("\\s+");
            int op = Integer.parseInt(p[0]);
            String kinds = OPS.get(op);
            // For opcode 12, a negative first operand selects a byte followed by a counted list.
            // For example, "12 -1 3 4" gives 12, 255, 2, 3, 4. Otherwise it is a byte followed by
            // a short.
            if (op == 12) kinds = Integer.parseInt(p[1]) < 0 ? "bn" : "bs";
            if (kinds == null) throw new IOException("stage " + stage + ": unknown opcode in " + l);
            // Kinds ending in 'n' take any number of trailing operands. Every other kinds string
            // needs exactly one operand per letter.
            if (!kinds.endsWith("n") && kinds.length() != p.length - 1) throw new IOException("stage " + stage + ": operands of " + l);
            b.b(op);
            for (int j = 0; j < kinds.length(); j++) {
                char c = kinds.charAt(j);
                if (c == 'n') {
                    // The count is the number of words left after operand j. All of them are
                    // written as bytes, and the loop over kinds then ends.
                    b.b(p.length - 1 - j);
                    for (int q = j + 1; q < p.length; q++) b.b(num(p[q], l));
                } else if (c == 's' && !p[j + 1].matches("-?\\d+")) {
                    fixups.put(b.size(), p[j + 1]);
                    b.s(0);
                } else if (c == 's') {
                    b.s(Integer.parseInt(p[j + 1]));
                } else {
                    b.b(num(p[j + 1], l));
                }
            }
        }
        byte[] code = b.bytes();
        // Labels are patched only after the whole script is assembled, so a jump may name a label
        // defined further down.
        for (Map.Entry<Integer, String> f : fixups.entrySet()) {
            Integer at = labels.get(f.getValue());
            if (at == null) throw new IOException("stage " + stage + ": no label " + f.getValue());
            code[f.getKey()] = (byte) (at >> 8);
            code[f.getKey() + 1] = (byte) (int) at;
        }
        return code;
    }

    static int num(String s, String line) throws IOException {
        int v = Integer.parseInt(s);
        // The range -128..255 accepts both signed and unsigned byte spellings, and writeByte keeps
        // only the low 8 bits.
        if (v < -128 || v > 255) throw new IOException("byte out of range in " + line);
        return v;
    }

    /** group index width height RRGGBB: one flat colour PNG per line. */
    static void images(List<String> body) throws IOException {
        for (String l : body) {
            String[] p = l.split("\\s+");
            // The colour is parsed as hex, so "FF8000" gives 0xFF8000.
            int w = Integer.parseInt(p[2]), h = Integer.parseInt(p[3]), rgb = Integer.parseInt(p[4], 16);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            // The PNG is named group_index.png, for example 2_5.png.
            ImageIO.write(img, "png", new File(out, p[0] + "_" + p[1] + ".png"));
        }
    }

    // ---- output ----

    static void writeAll() throws IOException {
        Buf b = new Buf();
        // The text count is always 152, matching the ui array.
        b.s(152);
        for (String s : ui) b.text(s == null ? "" : s);
        write("ui.dat", b);

        // p.dat has no header and is just the 32 creature records.
        write("p.dat", new Buf().raw(creatures));

        b = new Buf().b(items.size());
        for (int id = 0; id < items.size(); id++) b.raw(items.get(id));
        write("g.dat", b);
        b = new Buf().b(itemTexts.size());
        for (int id = 0; id < itemTexts.size(); id++) b.raw(itemTexts.get(id));
        write("gs.dat", b);

        b = new Buf();
        for (String q : quests) b.text(q == null ? "" : q);
        write("t.dat", b);

        // This layout is what ByteUtil.seekMap and skipSection walk: a count byte, one short
        // length per entry, then the entries. The header table comes first, then the section
        // table.
        b = new Buf().b(regionEnds.length).raw(regionEnds).b(mapHeaders.size());
        for (int id = 0; id < mapHeaders.size(); id++) b.s(mapHeaders.get(id).length);
        for (int id = 0; id < mapHeaders.size(); id++) b.raw(mapHeaders.get(id));
        b.b(mapSections.size());
        for (int id = 0; id < mapSections.size(); id++) b.s(mapSections.get(id).length);
        for (int id = 0; id < mapSections.size(); id++) b.raw(mapSections.get(id));
        write("maps.dat", b);

        // TileMap.loadWorldMarkers lands 2 bytes past (end of offset table + offset), hence the -2.
        b = new Buf().b(worlds.size());
        int at = 0;
        // The running offset starts at -2. For example, worlds of 20 and 30 bytes get -2 and 18,
        // with -2 written as 0xFFFE.
        for (byte[] w : worlds) { b.s(at - 2); at += w.length; }
        for (byte[] w : worlds) b.raw(w);
        write("wm.dat", b);

        // The count is the highest stage number plus one, and every number below it must have been
        // defined.
        int count = stages.lastKey() + 1;
        b = new Buf().s(count);
        for (int n = 0; n < count; n++) {
            if (!stages.containsKey(n)) throw new IOException("stage " + n + " missing");
            // Each length is a 4-byte int, which ByteUtil.readLength reads back.
            b.i(stages.get(n).length);
        }
        for (int n = 0; n < count; n++) b.raw(stages.get(n));
        write("s.dat", b);

        // Format 0, one track, 96 ticks per beat: a program change, three notes, end of track.
        byte[] track = {0, (byte) 0xC0, 0, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64,
            0, (byte) 0x90, 64, 64, 96, (byte) 0x80, 64, 64, 0, (byte) 0x90, 67, 64, 96, (byte) 0x80, 67, 64,
            0, (byte) 0xFF, 0x2F, 0};
        // Writes the header chunk (length 6, format 0, one track, 96 ticks per beat), then the
        // track chunk with its byte length.
        b = new Buf().raw("MThd".getBytes(StandardCharsets.US_ASCII)).i(6).s(0).s(1).s(96)
                .raw("MTrk".getBytes(StandardCharsets.US_ASCII)).i(track.length).raw(track);
        write("0.mid", b);
    }

    static void write(String name, Buf b) throws IOException {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(b.bytes());
        }
    }

    static String unquote(String s) {
        // Quotes are removed only when both ends have one. A lone `"` is returned unchanged.
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static int[] ints(String[] p, int from) {
        int[] v = new int[p.length - from];
        for (int k = 0; k < v.length; k++) v[k] = Integer.parseInt(p[k + from]);
        return v;
    }

    /** Big-endian writer; text is a 16-bit length in chars then UTF-16BE, '~' standing for char 4. */
    static class Buf {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);

        Buf b(int v) throws IOException { d.writeByte(v); return this; }
        Buf s(int v) throws IOException { d.writeShort(v); return this; }
        Buf i(int v) throws IOException { d.writeInt(v); return this; }
        Buf raw(byte[] v) throws IOException { d.write(v); return this; }
        Buf text(String t) throws IOException {
            // '~' is replaced before the length is taken. The length counts chars, so the encoded
            // byte length is twice that.
            t = t.replace('~', (char) 4);
            d.writeShort(t.length());
            d.writeChars(t);
            return this;
        }
        /**
         * Gives the current write offset, which assemble uses for labels and fixup positions.
         */
        int size() { return bytes.size(); }
        byte[] bytes() { return bytes.toByteArray(); }
    }
}
