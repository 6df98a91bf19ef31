/*
 * Lists the extended plugin models and their codes, with a lookup from constant name to constant.
 */
package com.selvonix.ace8android.communication.enums;

import com.selvonix.tsemp.parser.format.ValueIndexedEnum;

import java.util.HashMap;
import java.util.Map;

public enum PluginTypeEx implements ValueIndexedEnum {

    /**
     * Codes 0 to 3 are generic states, 11 to 44 are the first model series, and 0x81 to 0x95 are
     * the v2 series; 4 to 10 and 45 to 0x80 are not used.
     */
    Undefined(0),
    None(1),
    Other(2),
    Unknown(3),
    TXS004(11),
    TXS008(12),
    TXS012(13),
    TDE802(14),
    TDE805(15),
    TDE807(16),
    TDE810(17),
    TDE812(18),
    TDE815(19),
    TDE817(20),
    TDE820(21),
    TDE822(22),
    TDE825(23),
    TJE002(24),
    TJE005(25),
    TJE007(26),
    TJE010(27),
    TJE012(28),
    TJE015(29),
    TJE017(30),
    TJE020(31),
    TJE022(32),
    TJE025(33),
    TNE002(34),
    TNE005(35),
    TNE007(36),
    TNE010(37),
    TNE012(38),
    TNE015(39),
    TNE017(40),
    TNE020(41),
    TNE022(42),
    TNE025(43),
    TXX258(44),
    /**
     * From here the codes jump to 0x81, so "TXS004v2" maps to 0x82 while "TXS004" maps to 11.
     */
    TXX258v2(0x81),
    TXS004v2(0x82),
    TXS008v2(0x83),
    TXS012v2(0x84),
    TXS015v2(0x85),
    TXX1G2v2(0x86),
    TXX2C1v2(0x87),
    TXX2C2v2(0x88),
    TXX4C1v2(0x89),
    /**
     * The UNKnnnv2 names give each code's decimal value, for example UNK138v2 for 0x8A.
     */
    UNK138v2(0x8A),
    UNK139v2(0x8B),
    UNK140v2(0x8C),
    UNK141v2(0x8D),
    UNK142v2(0x8E),
    UNK143v2(0x8F),
    UNK144v2(0x90),
    UNK145v2(0x91),
    UNK146v2(0x92),
    UNK147v2(0x93),
    UNK148v2(0x94),
    UNK149v2(0x95);

    /**
     * Keyed by the default toString, which is the constant name, and filled after all constants
     * are built.
     */
    static final Map<String, PluginTypeEx> namePluginMap = new HashMap<>();

    static {
        for(PluginTypeEx plugin : PluginTypeEx.values()) {
            namePluginMap.put(plugin.toString(), plugin);
        }
    }

    /**
     * Returns null for names that are not present, including names that differ only in case; a
     * code cannot be converted back to a constant here.
     */
    public static PluginTypeEx getPluginFromString(String stringNameOfPlugin) {
        return namePluginMap.get(stringNameOfPlugin);
    }

    private final int value;

    PluginTypeEx(int value) {
        this.value = value;
    }

    @Override
    public int enumerationValue() {
        return value;
    }
}
