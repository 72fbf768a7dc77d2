package me.vallario.privatechest.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Sign;

/**
 * Compatibility helper for signs that supports both single-sided legacy signs
 * and dual-sided signs.
 */
public final class SignCompat {

    /**
     * Set once in the static block; when false, the reflective fields below may be null and are
     * never used.
     */
    private static final boolean DUAL_SIDED;
    private static Method getSide;
    private static Object frontSide;
    private static Object backSide;
    private static Method signSideGetLines;

    static {
        boolean dualSided = false;
        try {
            Class<?> sideEnum = Class.forName("org.bukkit.block.sign.Side");
            Class<?> signSideClass = Class.forName("org.bukkit.block.sign.SignSide");

            getSide = Sign.class.getMethod("getSide", sideEnum);
            signSideGetLines = signSideClass.getMethod("getLines");

            // Constants are matched by name so the class loads without compiling against the newer
            // sign API.
            Object[] sides = sideEnum.getEnumConstants();
            for (Object side : sides) {
                String name = ((Enum<?>) side).name();
                if ("FRONT".equals(name)) {
                    frontSide = side;
                } else if ("BACK".equals(name)) {
                    backSide = side;
                }
            }

            // Dual-sided mode needs both constants; any missing class or method falls back to the
            // single-sided path.
            dualSided = frontSide != null && backSide != null;
        } catch (Exception ignored) {
            // Older server versions do not provide the dual-sided API.
            dualSided = false;
        }

        DUAL_SIDED = dualSided;
    }

    private SignCompat() {
    }

    /**
     * @return true if the running server supports the dual-sided sign API.
     */
    public static boolean isDualSided() {
        return DUAL_SIDED;
    }

    /**
     * Retrieve all lines from a sign, covering both the front and back side on
     * modern server builds and falling back to the legacy API when necessary.
     *
     * @param sign the sign whose lines should be read
     * @return a list containing the sign's lines
     */
    public static List<String> getAllLines(Sign sign) {
        // Holds up to eight lines, four per side.
        List<String> lines = new ArrayList<>(8);
        if (sign == null) {
            return lines;
        }

        if (DUAL_SIDED) {
            addSideLines(lines, sign, frontSide);
            addSideLines(lines, sign, backSide);
            // If both sides yielded nothing, for example because every reflective call failed, the
            // single-sided getLines below is tried.
            if (!lines.isEmpty()) {
                return lines;
            }
        }

        String[] frontLines = sign.getLines();
        if (frontLines != null) {
            lines.addAll(Arrays.asList(frontLines));
        }

        return lines;
    }

    /**
     * A failure on one side is swallowed so the other side can still be read.
     */
    private static void addSideLines(List<String> target, Sign sign, Object side) {
        try {
            Object signSide = getSide.invoke(sign, side);
            String[] lines = (String[]) signSideGetLines.invoke(signSide);
            if (lines != null) {
                target.addAll(Arrays.asList(lines));
            }
        } catch (Exception ignored) {
            // Ignore reflection issues so we can continue processing other sides.
        }
    }

    /**
     * Check whether a sign contains the provided tag on either side.
     */
    public static boolean hasTag(Sign sign, String tag) {
        if (sign == null || tag == null) {
            return false;
        }

        // Both the tag and each line are normalized the same way, so colour codes, surrounding
        // spaces and case do not affect the match.
        String expected = stripFormatting(tag);
        for (String line : getAllLines(sign)) {
            if (expected.equals(stripFormatting(line))) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return true if the material represents a sign (legacy or hanging).
     */
    public static boolean isSign(Material material) {
        // Matches any material whose name ends in SIGN, which covers standing, wall and hanging
        // variants by naming alone.
        return material != null && material.name().endsWith("SIGN");
    }


    /**
     * Remove colour codes and formatting so that string comparison is stable.
     */
    public static String stripFormatting(String line) {
        if (line == null) {
            return "";
        }

        StringBuilder result = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Both the section sign and ampersand are treated as markers and dropped with the next
            // character; a marker at the very end is kept.
            if ((c == '\u00a7' || c == '&') && i + 1 < line.length()) {
                i++; // Skip the formatting code following the marker.
                continue;
            }
            result.append(c);
        }

        return result.toString().trim().toLowerCase();
    }
}
