/*
 * Stand-in for the GS1 part of the native libUtils (DataBarInfo.parseGs1String and
 * assembleGs1String): standard GS1 element-string parsing and assembling, called from
 * stubs/native/Utils.c.
 */
package stubs;

import com.talbemex.dms.internal.payload.DataBarInfo;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Gs1 {

    private static final char GS = 0x1D;
    private static final Pattern HRI = Pattern.compile("\\((\\d{2,4})\\)([^(]*)");

    private Gs1() {}

    /**
     * Length of the AI itself, by its first two digits (GS1 General Specifications).
     */
    private static int aiLength(String prefix) {
        switch (prefix) {
            case "23": case "24": case "25": case "40": case "41": case "42": case "71":
                return 3;
            case "31": case "32": case "33": case "34": case "35": case "36": case "39": case "43":
            case "70": case "72": case "80": case "81": case "82":
                return 4;
            default:
                return 2;
        }
    }

    /**
     * Length of the whole element string (AI and data) for AIs of predefined length, by the first
     * two digits of the AI; 0 for variable-length AIs, which end at a GS or at the end.
     */
    private static int predefinedLength(String prefix) {
        switch (prefix) {
            case "00": return 20;
            case "01": case "02": case "03": case "41": return 16;
            case "04": return 18;
            case "11": case "12": case "13": case "14": case "15": case "16": case "17": case "18": case "19":
                return 8;
            case "20": return 4;
            case "31": case "32": case "33": case "34": case "35": case "36": return 10;
            default: return 0;
        }
    }

    private static String title(String ai) {
        switch (ai.length() == 4 ? ai.substring(0, 3) : ai) {
            case "00": return "SSCC";
            case "01": return "GTIN";
            case "02": return "CONTENT";
            case "10": return "BATCH/LOT";
            case "11": return "PROD DATE";
            case "13": return "PACK DATE";
            case "15": return "BEST BEFORE";
            case "16": return "SELL BY";
            case "17": return "USE BY";
            case "21": return "SERIAL";
            case "30": return "VAR. COUNT";
            case "37": return "COUNT";
            case "310": return "NET WEIGHT (kg)";
            case "320": return "NET WEIGHT (lb)";
            case "392": return "PRICE";
            case "393": return "PRICE";
            default: return "AI " + ai;
        }
    }

    /**
     * Parses an element string ("0100012345678905" with GS after variable-length fields) or its
     * bracketed form ("(01)00012345678905(3103)001250") into
     * {"AI_List":[{"AI":..,"Description":..,"Value":..},..]}. Null when it is not well formed.
     */
    public static String parse(String gs1) {
        JSONArray list = new JSONArray();
        try {
            if (gs1.startsWith("(")) {
                Matcher m = HRI.matcher(gs1);
                int end = 0;
                while (m.find() && m.start() == end) {
                    add(list, m.group(1), m.group(2));
                    end = m.end();
                }
                if (end != gs1.length()) {
                    return null;
                }
            } else {
                int pos = 0;
                while (pos < gs1.length()) {
                    if (gs1.charAt(pos) == GS) {
                        pos++;
                        continue;
                    }
                    if (pos + 2 > gs1.length()) {
                        return null;
                    }
                    String prefix = gs1.substring(pos, pos + 2);
                    int aiEnd = pos + aiLength(prefix);
                    int fixed = predefinedLength(prefix);
                    int end = (fixed > 0) ? pos + fixed : gs1.indexOf(GS, aiEnd);
                    if (end < 0) {
                        end = gs1.length();
                    }
                    if (aiEnd > gs1.length() || end > gs1.length() || end <= aiEnd) {
                        return null;
                    }
                    add(list, gs1.substring(pos, aiEnd), gs1.substring(aiEnd, end));
                    pos = end;
                }
            }
            return new JSONObject().put("AI_List", list).toString();
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static void add(JSONArray list, String ai, String value) throws JSONException {
        if (!ai.matches("\\d{2,4}") || value.isEmpty()) {
            throw new IllegalArgumentException(ai);
        }
        int fixed = predefinedLength(ai.substring(0, 2));
        if (fixed > 0 && ai.length() + value.length() != fixed) {
            throw new IllegalArgumentException(ai);
        }
        list.put(new JSONObject().put("AI", ai).put("Description", title(ai)).put("Value", value));
    }

    /**
     * The bracketed form when formatted, else the element string, with a GS after each
     * variable-length field that is not the last.
     */
    public static String assemble(List<DataBarInfo> infos, boolean formatted) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < infos.size(); i++) {
            DataBarInfo info = infos.get(i);
            if (formatted) {
                sb.append('(').append(info.AI).append(')').append(info.Value);
            } else {
                sb.append(info.AI).append(info.Value);
                if (i < infos.size() - 1 && predefinedLength(info.AI.substring(0, 2)) == 0) {
                    sb.append(GS);
                }
            }
        }
        return sb.toString();
    }
}
