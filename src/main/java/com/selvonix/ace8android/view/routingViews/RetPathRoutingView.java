/*
 * Shows or hides seven path-line views of a small routing diagram according to a bit mask, looked
 * up by routing mode, optional split and the TX map index this view draws. setState resolves a
 * routing code through RoutingMode into a RoutingKey, picks the mask from the static map at index
 * mapToUse and sets each line VISIBLE or INVISIBLE from its own bit. handleDigiTxRelatedVisiblity
 * then reshapes the top and middle lines for digiTx according to the mode's NONE, COMBINE, CENTER
 * or CENTER_TOP rule, and sets side-line margins where the working mask matches a crossing
 * pattern. Focus changes remove the anchors' horizontal centring and rerun that step from the
 * stored key and mask. setState returns early for an unchanged key, so setMapNumberToUse must come
 * first.
 */
package com.selvonix.ace8android.view.routingViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RetPathRoutingView extends RelativeLayout
{
    /**
     * Set only when the constructing context is a MainActivity; it stays null for any other
     * Context and in the one-argument constructor.
     */
    protected MainActivity mMainActivity;

    /**
     * Each line mask is the lowest bit of one hex digit: MIDDLE_TOP is 1<<24, MIDDLE_MID 1<<20,
     * MIDDLE_BOT 1<<16, LEFT_TOP 1<<12, LEFT_BOT 1<<8, RIGHT_TOP 1<<4 and RIGHT_BOT 1<<0. In the
     * binary table entries below, each group of four digits therefore holds one line's flag.
     */
    private final static int MIDDLE_TOP = 16777216;
    private final static int MIDDLE_MID = 1048576;
    private final static int MIDDLE_BOT = 65536;
    private final static int LEFT_TOP = 4096;
    private final static int RIGHT_TOP = 16;
    private final static int LEFT_BOT = 256;
    private final static int RIGHT_BOT = 1;
    /**
     * Sum of MIDDLE_TOP, MIDDLE_MID, LEFT_TOP and RIGHT_TOP (16777216 + 1048576 + 4096 + 16).
     * crossingTopLine requires all four bits.
     */
    private final static int CROSSING_TOP_LINE = 17829904;
    /**
     * Sum of MIDDLE_MID, MIDDLE_BOT, LEFT_BOT and RIGHT_BOT (1048576 + 65536 + 256 + 1).
     * crossingBotLine tests it as a whole.
     */
    private final static int CROSSING_BOT_LINE = 1114369;

    /**
     * Table value that isSingleLine matches by exact equality. setState and the plain branches
     * still read it bit by bit through getVisibility, like any other entry.
     */
    private static final int SINGLE_LINE = android.R.bool.config_sendPackageName;

    /**
     * Has bit 0 of every hex digit set, which covers all seven line bits above plus bit 28.
     */
    private static final int VISI_MASK = 0b00010001000100010001000100010001;

    /**
     * Index into routingModeViewStateList, as held in mapToUse. TX_1_MAP and TX_2_MAP use a mode's
     * digiTx1 rule, TX_3_MAP and TX_4_MAP its digiTx3 rule. TX_2_MAP and TX_4_MAP push shifted
     * lines against the right edge.
     */
    private static final int TX_1_MAP = 0;
    private static final int TX_2_MAP = 1;
    private static final int TX_3_MAP = 2;
    private static final int TX_4_MAP = 3;

    /**
     * Rule kinds stored in RoutingMode.digiTx1 and digiTx3. NONE leaves the table mask as drawn.
     * COMBINE narrows the top line and forces a top side line on. CENTER narrows both top and
     * middle lines. CENTER_TOP narrows only the top line.
     */
    private static final int NONE = 0;
    private static final int COMBINE = 1;
    private static final int CENTER = 2;
    private static final int CENTER_TOP = 3;

    // visibility bits of the path lines per routing key, one map per TX line
    private static final Map<RoutingKey, Integer> routingModeViewStateMap1 = new HashMap<>();
    /**
     * Maps 2 to 4 receive exactly the same keys as map 1 in the static block, one put per map for
     * each key.
     */
    private static final Map<RoutingKey, Integer> routingModeViewStateMap2 = new HashMap<>();
    private static final Map<RoutingKey, Integer> routingModeViewStateMap3 = new HashMap<>();
    private static final Map<RoutingKey, Integer> routingModeViewStateMap4 = new HashMap<>();
    /**
     * Filled so that indexes 0 to 3 equal TX_1_MAP to TX_4_MAP; setState uses mapToUse directly as
     * the index.
     */
    private static final List<Map<RoutingKey, Integer>> routingModeViewStateList = new ArrayList<>();
    /**
     * Gives every RoutingMode a split-less key, plus a key for each split the mode lists, so every
     * key getRoutingKey can return has an entry. setState unboxes the looked-up Integer, so an
     * added mode or split needs entries here in all four maps. Entries built with get copy another
     * key's value and depend on that key having been put earlier in this block.
     */
    static
    {
        // Example: this value has bits 24, 20, 16 and 8 set. For TX map 0 in MODE_1, getVisibility
        // therefore shows the top, middle, bottom and left-bottom lines and hides left-top,
        // right-top and right-bottom.
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_1), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_1), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_1), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_1), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_1_2), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_1_2), 0b00000001000100010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_1_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_1_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_1_3), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_1_3), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_1_3), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_1_3), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_2), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_2), 0b00000001000100010000000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_2_2), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_2_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_2_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_2_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_2_3), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_2_3), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_2_3), 0b00000001000100010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_2_3), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_3), 0b00000001000100010001000000000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_3), 0b00000001000100010001000100010000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_3), 0b00000000000000010001000000010001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_3), 0b00000000000100010000000000010000);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_3_2), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_3_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_3_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_3_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_3_3), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_3_3), 0b00000001000100010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_3_3), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_3_3), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_4), SINGLE_LINE);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_4), SINGLE_LINE);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_4), 0b00000001000100010000000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_4), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_4_2), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_4_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_4_2), 0b00000001000100010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_4_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_4_3), 0b00000001000100010001000000000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_4_3), 0b00000001000100010001000100010000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_4_3), 0b00000000000000010001000000010001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_4_3), 0b00000000000100010000000000010000);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_5), SINGLE_LINE);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_5), SINGLE_LINE);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_5), SINGLE_LINE);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_5), SINGLE_LINE);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_5_2), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_5_2), 0b00000001000100010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_5_2), 0b00000001000100010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_5_2), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_5_3), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_5_3), 0b00000001000100010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_5_3), 0b00000001000100010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_5_3), 0b00000000000000010000000000000001);
        // With digiTx on TX map 0, MODE_5_4 has digiTx1 CENTER, so handleDigiTxRelatedVisiblity
        // takes the full CENTER branch. Because this entry is SINGLE_LINE, it also shows the left
        // bottom line.
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_5_4), SINGLE_LINE);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_5_4), 0b00000000000000010000000100000000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_5_4), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_5_4), SINGLE_LINE);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_5_5), SINGLE_LINE);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_5_5), 0b00000001000100010000000100000000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_5_5), 0b00000000000000010000000000000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_5_5), SINGLE_LINE);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_5_6), 0b00000001000100010001000000000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_5_6), 0b00000001000100010001000100010000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_5_6), 0b00000000000000010001000000010001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_5_6), 0b00000000000100010000000000010000);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_5_7), 0b00000000000100010001000000000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_5_7), 0b00000000000000010001000100010000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_5_7), 0b00000001000100010001000000010001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_5_7), 0b00000001000100010000000000010000);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_6), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_6), 0b00000001000000010001000000000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_6), 0b00000000000100010001000000010000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_6), 0b00000000000100010000000000010000);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_6_2), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_6_2), 0b00000001000100010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_6_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_6_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_6_3), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_6_3), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_6_3), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_6_3), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_7), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_7), 0b00000000000000010000000000000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_7), SINGLE_LINE);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_7), SINGLE_LINE);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_7_2), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_7_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_7_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_7_2), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_7_3), 0b00000000000100010001000000000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_7_3), 0b00000000000000010001000100010000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_7_3), 0b00000001000100010001000000010001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_7_3), 0b00000001000100010000000000010000);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_8), SINGLE_LINE);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_8), SINGLE_LINE);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_8), SINGLE_LINE);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_8), SINGLE_LINE);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_8_2), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_8_2), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_8_2), SINGLE_LINE);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_8_2), SINGLE_LINE);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_8_3), SINGLE_LINE);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_8_3), SINGLE_LINE);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_8_3), 0b00000001000100010000000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_8_3), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_8_4), 0b00000001000100010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_8_4), 0b00000000000000010000000000000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_8_4), SINGLE_LINE);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_8_4), SINGLE_LINE);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_8_5), SINGLE_LINE);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_8_5), SINGLE_LINE);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_8_5), 0b00000000000000010000000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_8_5), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_8_6), 0b00000001000100010001000000000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_8_6), 0b00000001000100010001000100010000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_8_6), 0b00000000000000010001000000010001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_8_6), 0b00000000000100010000000000010000);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_8_7), 0b00000000000100010001000000000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_8_7), 0b00000000000000010001000100010000);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_8_7), 0b00000001000100010001000000010001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_8_7), 0b00000001000100010000000000010000);
        // MODE_9 and MODE_10 reuse MODE_1's values, and their _2 variants reuse MODE_1_2's, read
        // from the maps as they stand at this point of the block.
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_9), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_9), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_9), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_9), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_9_2), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_9_2), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_9_2), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_9_2), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_10), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_10), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_10), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_10), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_1)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_10_2), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_10_2), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_10_2), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_10_2), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_1_2)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_11), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_11), 0b00000001000100010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_11), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_11), 0b00000000000000010000000000000001);
        // Split-specific keys. getRoutingKey builds RoutingKey(MODE_11, Split2to1) only when the
        // digiTx adjustment does not apply and MODE_11 lists that split; otherwise the split-less
        // MODE_11 entry above is drawn.
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1), 0b00000001000000010001000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1), 0b00000001000100010000000100010001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1And4to3), 0b00000001000000010001000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1And4to3), 0b00000001000100010000000100010001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1And4to3), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_11, Split.Split2to1And4to3), 0b00000000000000010000000000000001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_11_2), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_11_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_11_2), 0b00000000000000010000000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_11_2), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split4to3), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split4to3), 0b00000000000000010000000100000001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split4to3), 0b00000001000000010001000100000001);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split4to3), 0b00000001000100010000000000010001);
        // For MODE_11_2, Split2to1And4to3 draws the same lines as Split4to3, so the Split4to3
        // entries must be put first.
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split2to1And4to3), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split2to1And4to3), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split2to1And4to3), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_11_2, Split.Split2to1And4to3), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12), 0b00000000000000010000000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12), android.R.bool.config_showDefaultAssistant);
        // MODE_12 lists all three splits, so each has its own key besides the split-less default.
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1And4to3), 0b00000001000000010001000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1And4to3), 0b00000001000100010000000000010001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1And4to3), 0b00000001000000010001000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1And4to3), 0b00000001000100010000000000010001);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1), 0b00000001000000010001000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1), 0b00000001000100010000000000010001);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1), 0b00000000000000010000000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12, Split.Split2to1), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12, Split.Split4to3), 0b00000000000000010000000100000000);
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12, Split.Split4to3), android.R.bool.config_showDefaultAssistant);
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12, Split.Split4to3), 0b00000001000000010001000100000000);
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12, Split.Split4to3), 0b00000001000100010000000000010001);
        // MODE_12_2 and MODE_12_3, with and without their one listed split, copy the MODE_11 and
        // MODE_11_2 entries put above.
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12_2), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_11)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12_2), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_11)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12_2), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_11)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12_2), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_11)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12_2, Split.Split2to1), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_11,Split.Split2to1)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12_2, Split.Split2to1), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_11,Split.Split2to1)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12_2, Split.Split2to1), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_11,Split.Split2to1)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12_2, Split.Split2to1), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_11,Split.Split2to1)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12_3), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_11_2)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12_3), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_11_2)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12_3), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_11_2)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12_3), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_11_2)));
        routingModeViewStateMap1.put(new RoutingKey(RoutingMode.MODE_12_3, Split.Split4to3), routingModeViewStateMap1.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));
        routingModeViewStateMap2.put(new RoutingKey(RoutingMode.MODE_12_3, Split.Split4to3), routingModeViewStateMap2.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));
        routingModeViewStateMap3.put(new RoutingKey(RoutingMode.MODE_12_3, Split.Split4to3), routingModeViewStateMap3.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));
        routingModeViewStateMap4.put(new RoutingKey(RoutingMode.MODE_12_3, Split.Split4to3), routingModeViewStateMap4.get(new RoutingKey(RoutingMode.MODE_11_2,Split.Split4to3)));

        // Order of adding fixes the index each map gets in setState.
        routingModeViewStateList.add(routingModeViewStateMap1);
        routingModeViewStateList.add(routingModeViewStateMap2);
        routingModeViewStateList.add(routingModeViewStateMap3);
        routingModeViewStateList.add(routingModeViewStateMap4);
    }

    /**
     * Pixel value of the dimension attribute at styleable index 4. When non-zero, setup truncates
     * it to int and uses it as the top margin of upperMiddleAnchorView. It is read only during
     * setup.
     */
    private float topOffset;

    /**
     * Last digiTx flag given by the attribute or by setState. setControlState reuses it when focus
     * changes.
     */
    private boolean digiTx = false;

    /**
     * Index of the TX map this view draws (0 to 3). Any other value, including the default -1,
     * makes setState hide all seven lines. It also picks which digiTx rule of a RoutingMode
     * applies and whether shifted lines go to the right edge.
     */
    private int mapToUse = -1;
    /**
     * While true, adjustForDigiTx ignores digiTx when building a key, and
     * handleDigiTxRelatedVisiblity takes its plain branch without horizontal centring.
     */
    private boolean onFocus = false;
    /**
     * Routing code from the attribute at styleable index 3. The value -1 makes setup skip the
     * initial setState.
     */
    private int state = -1;

    /**
     * Anchor views whose horizontal centring setControlState switches with focus. The top anchor
     * is also the ALIGN_LEFT target for the full-width top and middle lines.
     */
    protected View topAnchorView;
    protected View upperMiddleAnchorView;
    protected View lowerMiddleAnchorView;
    protected View bottomAnchorView;

    /**
     * One view per line mask constant. handleDigiTxRelatedVisiblity edits their layout params in
     * place, so a rule added by one branch stays until another branch writes the same rule again.
     */
    protected View topPathLineView;
    protected View leftTopPathLineView;
    protected View rightTopPathLineView;
    protected View leftBottomPathLineView;
    protected View rightBottomPathLineView;
    protected View bottomPathLineView;
    protected View middlePathLineView;

    /**
     * Key of the last setState call, compared to skip repeated calls. It is kept even when
     * mapToUse was out of range.
     */
    private RoutingKey routingKey = null;
    /**
     * Mask looked up for routingKey, or null after an out-of-range mapToUse. setControlState only
     * redraws when both this and routingKey are non-null.
     */
    private Integer stateValues = null;

    /**
     * Builds the view without reading attributes or calling setup, so the anchors and lines stay
     * null. setState and setFocus need a view made by one of the other constructors.
     */
    public RetPathRoutingView(Context context)
    {
        super(context);
    }

    /**
     * Used when inflating from XML. Attributes are read before setup because setup uses topOffset,
     * state, digiTx, mapToUse and onFocus.
     */
    public RetPathRoutingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if(context instanceof MainActivity)
        {
            mMainActivity = (MainActivity) context;
        }

        readAttributeSet(attrs);

        setup();
    }

    /**
     * Same steps as the two-argument constructor, with a default style attribute passed on to
     * RelativeLayout.
     */
    public RetPathRoutingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if(context instanceof MainActivity)
        {
            mMainActivity = (MainActivity) context;
        }

        readAttributeSet(attrs);

        setup();
    }

    /**
     * Walks only the attributes actually set in XML; unset ones keep the field defaults. The case
     * numbers are positions in the RetPathRoutingView styleable array, so reordering that
     * declaration changes which field each value lands in.
     */
    protected void readAttributeSet(AttributeSet attrs)
    {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RetPathRoutingView);
        final int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; ++i)
        {
            // getIndex returns the styleable position of the i-th attribute present, not i itself.
            int retPathRoutingViewProp = typedArray.getIndex(i);
            switch (retPathRoutingViewProp)
            {
                case 0:
                    digiTx = typedArray.getBoolean(retPathRoutingViewProp, false);
                    break;
                case 1:
                    // Any integer is accepted here; values outside 0 to 3 later make setState hide
                    // everything.
                    mapToUse = typedArray.getInteger(retPathRoutingViewProp, -1);
                    break;
                case 2:
                    onFocus = typedArray.getBoolean(retPathRoutingViewProp, false);
                    break;
                case 3:
                    state = typedArray.getInteger(retPathRoutingViewProp, -1);
                    break;
                case 4:
                    // getDimension returns pixels, converted from the unit used in XML.
                    topOffset = typedArray.getDimension(retPathRoutingViewProp, 0);
                    break;
            }
        }

        // Returns the TypedArray to the framework, so it must not be read after this line.
        typedArray.recycle();
    }

    /**
     * Inflates the child layout, looks up anchors and lines, applies the attribute values, then
     * sets the initial routing and focus state. The attribute values must already be read.
     */
    private void setup()
    {
        // Inflates with this view as root, so the children are added to this RelativeLayout and
        // findViewById below can find them.
        inflate(getContext(), R.layout.ret_path_routing_view, this);

        // Full parent width and a fixed height of 80 units passed through ViewHelper.pixelsFromDP.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.pixelsFromDP(getContext(), 80)));

        topAnchorView = findViewById(R.id.anchor_top);
        bottomAnchorView = findViewById(R.id.anchor_bottom);
        upperMiddleAnchorView = findViewById(R.id.anchor_upper_center);
        lowerMiddleAnchorView = findViewById(R.id.anchor_lower_center);

        middlePathLineView = findViewById(R.id.middlePathLine);
        topPathLineView = findViewById(R.id.topPathLine);
        bottomPathLineView = findViewById(R.id.bottomPathLine);
        leftTopPathLineView = findViewById(R.id.topLeftPathLine);
        leftBottomPathLineView = findViewById(R.id.bottomLeftPathLine);
        rightTopPathLineView = findViewById(R.id.topRightPathLine);
        rightBottomPathLineView = findViewById(R.id.bottomRightPathLine);

        // A zero offset leaves the layout's own top margin untouched. The params object is changed
        // in place and then set again so the change takes effect.
        if (topOffset != 0)
        {
            RelativeLayout.LayoutParams upperCenterLayoutParams = (RelativeLayout.LayoutParams) upperMiddleAnchorView.getLayoutParams();
            upperCenterLayoutParams.topMargin = (int)topOffset;
            upperMiddleAnchorView.setLayoutParams(upperCenterLayoutParams);
        }

        // The initial state from XML passes no split, so the split-less entry of that mode
        // applies.
        if (state != -1)
        {
            setState(state, null, digiTx);
        }

        // Runs even without a state, to set anchor centring from onFocus. Its redraw is skipped
        // while routingKey or stateValues is null.
        setControlState(onFocus);
    }

    /**
     * Resolves routingCode and splitValue into a RoutingKey and redraws the seven lines from the
     * current map. The split is ignored when the digiTx rule applies to this map. Example: code
     * 0x0B01 with digiTx true on TX map 0 resolves to MODE_11, whose digiTx1 is CENTER, so the key
     * is RoutingKey(MODE_11) and the split-less MODE_11 entry is drawn.
     */
    public void setState(int routingCode, Integer splitValue, boolean digiTx)
    {
        // Stored before the equality check, so the flag is kept even when nothing is redrawn.
        this.digiTx = digiTx;
        // getRoutingMode returns null for an unknown code. adjustForDigiTx answers that with false
        // and getRoutingKey with a null key.
        RoutingKey key = RoutingMode.getRoutingKey(routingCode, splitValue, this.adjustForDigiTx(RoutingMode.getRoutingMode(routingCode), digiTx));

        // ObjectUtils.notEqual treats two nulls as equal. An unknown code on the first call, or
        // after another unknown code, therefore returns here without hiding anything.
        if(ObjectUtils.notEqual(routingKey, key))
        {
            routingKey = key;
        }
        else
        {
            return;
        }

        // An unknown code or an index outside 0 to 3 hides every line and clears stateValues,
        // which also stops setControlState from redrawing.
        if (key == null
                || mapToUse < 0
                || mapToUse > 3)
        {
            stateValues = null;
            topPathLineView.setVisibility(View.INVISIBLE);
            middlePathLineView.setVisibility(View.INVISIBLE);
            bottomPathLineView.setVisibility(View.INVISIBLE);
            leftTopPathLineView.setVisibility(View.INVISIBLE);
            leftBottomPathLineView.setVisibility(View.INVISIBLE);
            rightTopPathLineView.setVisibility(View.INVISIBLE);
            rightBottomPathLineView.setVisibility(View.INVISIBLE);
            return;
        }

        // Every key getRoutingKey can return has an entry in each map, so the value is non-null
        // here. getVisibility unboxes it.
        stateValues = routingModeViewStateList.get(mapToUse).get(key);

        // Sets each line from its own bit. The digiTx step below may override the top, middle and
        // side lines, but it never changes the bottom line.
        topPathLineView.setVisibility(getVisibility(stateValues, MIDDLE_TOP));
        middlePathLineView.setVisibility(getVisibility(stateValues, MIDDLE_MID));
        bottomPathLineView.setVisibility(getVisibility(stateValues, MIDDLE_BOT));
        leftTopPathLineView.setVisibility(getVisibility(stateValues, LEFT_TOP));
        leftBottomPathLineView.setVisibility(getVisibility(stateValues, LEFT_BOT));
        rightTopPathLineView.setVisibility(getVisibility(stateValues, RIGHT_TOP));
        rightBottomPathLineView.setVisibility(getVisibility(stateValues, RIGHT_BOT));

        // Receives the raw digiTx flag rather than the adjusted one. handleDigiTxRelatedVisiblity
        // works the adjustment out again and applies onFocus itself.
        handleDigiTxRelatedVisiblity(key.routing, digiTx, stateValues);
    }

    /**
     * Decides whether the routing's digiTx rule shapes the key. It returns false for a null
     * routing, while focused, when digiTx is off, or for an out-of-range mapToUse. Example:
     * MODE_2_3 on TX map 0 gives false because its digiTx1 is NONE, but on TX map 2 gives true
     * because its digiTx3 is CENTER.
     */
    private boolean adjustForDigiTx(RoutingMode routing, boolean digiTx)
    {
        if (routing == null)
        {
            return false;
        }
        if (onFocus)
        {
            return false;
        }
        boolean digiTx1Adjust = false;
        // Maps 0 and 1 consult the mode's digiTx1 rule, maps 2 and 3 its digiTx3 rule; the two
        // conditions never both hold.
        if ((mapToUse == TX_1_MAP || mapToUse == TX_2_MAP) && digiTx)
        {
            digiTx1Adjust = routing.adjustForDigiTx1();
        }
        boolean digiTx3Adjust = false;
        if ((mapToUse == TX_3_MAP || mapToUse == TX_4_MAP) && digiTx)
        {
            digiTx3Adjust = routing.adjustForDigiTx3();
        }

        return digiTx1Adjust || digiTx3Adjust;
    }

    /**
     * Reshapes the top and middle lines for digiTx and sets the side-line margins. routing must be
     * non-null; both callers pass the routing of a non-null key. The adjusted branch always lands
     * in center or combine, because a rule other than NONE is COMBINE, CENTER or CENTER_TOP.
     */
    private void handleDigiTxRelatedVisiblity(RoutingMode routing, boolean digiTx, int originalVisibilityState)
    {
        // halfWide is the integer half of singleWide, so an odd pixel count rounds down.
        int singleWide = ViewHelper.pixelsFromDP(getContext(), 4);
        int halfWide = singleWide / 2;

        boolean digiTx1Adjust = false;
        // Same test as adjustForDigiTx minus the onFocus check, which the branch condition below
        // applies instead.
        if ((mapToUse == TX_1_MAP || mapToUse == TX_2_MAP) && digiTx)
        {
            digiTx1Adjust = routing.adjustForDigiTx1();
        }

        boolean digiTx3Adjust = false;
        if ((mapToUse == TX_3_MAP || mapToUse == TX_4_MAP) && digiTx)
        {
            digiTx3Adjust = routing.adjustForDigiTx3();
        }

        // Working mask: the center and combine branches flip or add bits here, and crossingTopLine
        // and crossingBotLine test it at the end. The view visibilities themselves are set
        // directly.
        int yi = originalVisibilityState;

        // Plain branch. It restores full-width top and middle lines aligned to the top anchor and
        // removes any ALIGN_PARENT_RIGHT left by a shifted layout. Centring is dropped while
        // focused, matching the anchors in setControlState.
        if (onFocus || (!digiTx1Adjust && !digiTx3Adjust))
        {
            RelativeLayout.LayoutParams paramsFocus = (RelativeLayout.LayoutParams) topPathLineView.getLayoutParams();
            paramsFocus.addRule(RelativeLayout.ALIGN_LEFT, topAnchorView.getId());
            paramsFocus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            // addRule with 0 removes a RelativeLayout rule, so focus turns centring off.
            paramsFocus.addRule(RelativeLayout.CENTER_HORIZONTAL, onFocus ? 0 : RelativeLayout.TRUE);
            paramsFocus.width = singleWide;
            topPathLineView.setLayoutParams(paramsFocus);
            // Visibility comes from the table bits again, undoing any VISIBLE forced by an earlier
            // adjusted pass.
            topPathLineView.setVisibility(getVisibility(originalVisibilityState, MIDDLE_TOP));

            paramsFocus = (RelativeLayout.LayoutParams) middlePathLineView.getLayoutParams();
            paramsFocus.addRule(RelativeLayout.ALIGN_LEFT, topAnchorView.getId());
            paramsFocus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            paramsFocus.addRule(RelativeLayout.CENTER_HORIZONTAL, onFocus ? 0 : RelativeLayout.TRUE);
            paramsFocus.width = singleWide;
            middlePathLineView.setLayoutParams(paramsFocus);
            middlePathLineView.setVisibility(getVisibility(originalVisibilityState, MIDDLE_MID));

            leftTopPathLineView.setVisibility(getVisibility(originalVisibilityState, LEFT_TOP));
            rightTopPathLineView.setVisibility(getVisibility(originalVisibilityState, RIGHT_TOP));

            leftBottomPathLineView.setVisibility(getVisibility(originalVisibilityState, LEFT_BOT));
            rightBottomPathLineView.setVisibility(getVisibility(originalVisibilityState, RIGHT_BOT));
        }
        else
        {
            // digiTx1Adjust and digiTx3Adjust depend on disjoint mapToUse values, so center and
            // combine come from one rule and cannot both be true.
            boolean center = false;
            if ((digiTx1Adjust && routing.centerForDigiTx1()) || (digiTx3Adjust && routing.centerForDigiTx3()))
            {
                center = true;
            }

            boolean combine = false;
            if ((digiTx1Adjust && routing.combineForDigiTx1()) || (digiTx3Adjust && routing.combineForDigiTx3()))
            {
                combine = true;
            }

            // TX maps 1 and 3 push shifted lines to the right edge; maps 0 and 2 add no right
            // alignment.
            boolean rightSided = false;
            if (mapToUse == TX_2_MAP || mapToUse == TX_4_MAP)
            {
                rightSided = true;
            }

            if (center)
            {
                // Half-width top line with its left alignment and centring removed.
                // ALIGN_PARENT_RIGHT is added only for right-sided maps; otherwise the rule stays
                // as the params already had it.
                RelativeLayout.LayoutParams centerOffset = (RelativeLayout.LayoutParams) topPathLineView.getLayoutParams();
                centerOffset.addRule(RelativeLayout.ALIGN_LEFT, 0);
                centerOffset.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                centerOffset.width = halfWide;
                if (rightSided)
                {
                    centerOffset.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                }
                topPathLineView.setLayoutParams(centerOffset);

                // CENTER_TOP moves the top line alone; the middle line keeps the layout and
                // visibility set before.
                if ((digiTx1Adjust && routing.centerTopOnlyDigiTx1()) || (digiTx3Adjust && routing.centerTopOnlyDigiTx3()))
                {
                    // XOR flips the bit: a mask without MIDDLE_TOP gains it and one with it loses
                    // it. This only affects crossingTopLine below.
                    yi = yi ^ MIDDLE_TOP;
                    topPathLineView.setVisibility(View.VISIBLE);

                    if ((originalVisibilityState & (MIDDLE_TOP | MIDDLE_MID)) == android.R.raw.loaderror)
                    {
                        if (rightSided)
                        {
                            yi = yi | RIGHT_TOP;
                            rightTopPathLineView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            yi = yi | LEFT_TOP;
                            leftTopPathLineView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The bottom side lines keep their table bits in this case.
                    leftBottomPathLineView.setVisibility(getVisibility(originalVisibilityState, LEFT_BOT));
                    rightBottomPathLineView.setVisibility(getVisibility(originalVisibilityState, RIGHT_BOT));
                }
                else
                {
                    // Full CENTER. Example: MODE_1 on TX map 0 with digiTx has bits 24, 20, 16 and
                    // 8; yi becomes bits 16 and 8, top and middle lines turn half width and
                    // visible, and the top side lines stay hidden.
                    centerOffset = (RelativeLayout.LayoutParams) middlePathLineView.getLayoutParams();
                    centerOffset.addRule(RelativeLayout.ALIGN_LEFT, 0);
                    centerOffset.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    centerOffset.width = halfWide;
                    if (rightSided)
                    {
                        centerOffset.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    }
                    middlePathLineView.setLayoutParams(centerOffset);

                    // Both bits are flipped in yi, while both lines are shown whatever the table
                    // said.
                    yi = yi ^ MIDDLE_TOP ^ MIDDLE_MID;
                    topPathLineView.setVisibility(View.VISIBLE);
                    middlePathLineView.setVisibility(View.VISIBLE);

                    // For a SINGLE_LINE table value, a bottom side line is added on the map's
                    // side.
                    if (isSingleLine(originalVisibilityState))
                    {
                        if (rightSided)
                        {
                            yi = yi | RIGHT_BOT;
                            rightBottomPathLineView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            yi = yi | LEFT_BOT;
                            leftBottomPathLineView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The top side lines keep their table bits in this case.
                    leftTopPathLineView.setVisibility(getVisibility(originalVisibilityState, LEFT_TOP));
                    rightTopPathLineView.setVisibility(getVisibility(originalVisibilityState, RIGHT_TOP));
                }
            }
            else if (combine)
            {
                // COMBINE. Example: MODE_6 on TX map 0 with digiTx has bits 24, 20, 16 and 8. yi
                // becomes bits 20, 16, 12 and 8, the top line narrows, the left top line shows,
                // and neither crossing check matches.
                RelativeLayout.LayoutParams combineOffset = (RelativeLayout.LayoutParams) topPathLineView.getLayoutParams();
                combineOffset.addRule(RelativeLayout.ALIGN_LEFT, 0);
                combineOffset.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                combineOffset.width = halfWide;
                if (rightSided)
                {
                    combineOffset.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                }
                topPathLineView.setLayoutParams(combineOffset);

                // Flips MIDDLE_TOP in yi, while the OR below sets the side bit, so a mask that had
                // MIDDLE_TOP loses it here.
                yi = yi ^ MIDDLE_TOP;

                topPathLineView.setVisibility(View.VISIBLE);

                if (rightSided)
                {
                    yi = yi | RIGHT_TOP;
                    rightTopPathLineView.setVisibility(View.VISIBLE);
                }
                else
                {
                    yi = yi | LEFT_TOP;
                    leftTopPathLineView.setVisibility(View.VISIBLE);
                }

                // The middle line goes back to full width and centred, undoing a previous CENTER
                // layout, even while focused.
                RelativeLayout.LayoutParams paramsFocus = (RelativeLayout.LayoutParams) middlePathLineView.getLayoutParams();
                paramsFocus.addRule(RelativeLayout.ALIGN_LEFT, topAnchorView.getId());
                paramsFocus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                paramsFocus.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                paramsFocus.width = singleWide;
                middlePathLineView.setLayoutParams(paramsFocus);

                middlePathLineView.setVisibility(getVisibility(originalVisibilityState, MIDDLE_MID));

                leftBottomPathLineView.setVisibility(getVisibility(originalVisibilityState, LEFT_BOT));
                rightBottomPathLineView.setVisibility(getVisibility(originalVisibilityState, RIGHT_BOT));
            }
        }

        // offset the bottom side lines where they cross the middle line
        int bottomLineOffset = ViewHelper.pixelsFromDP(getContext(), 6);
        // Looks at both rules of the routing regardless of mapToUse, digiTx or focus, so the
        // margins also apply after the plain branch. Example: MODE_3 on TX map 1 without digiTx
        // keeps bits 24, 20, 16, 12, 8 and 4. These contain all of CROSSING_TOP_LINE, and MODE_3
        // has digiTx1 COMBINE, so the top side lines get 6dp margins. The bottom ones get zero
        // because bit 0 is clear.
        boolean someDigiTxCombine = routing.combineForDigiTx1() || routing.combineForDigiTx3();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightBottomPathLineView.getLayoutParams();
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) leftBottomPathLineView.getLayoutParams();
        // Margins are written in both cases, 6dp or 0, so an earlier offset is removed once the
        // condition no longer holds.
        if (someDigiTxCombine && crossingBotLine(yi))
        {
            params.leftMargin = bottomLineOffset;
            params2.rightMargin = bottomLineOffset;
        }
        else
        {
            params.leftMargin = 0;
            params2.rightMargin = 0;
        }
        rightBottomPathLineView.setLayoutParams(params);
        leftBottomPathLineView.setLayoutParams(params2);

        // same for the top side lines
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) rightTopPathLineView.getLayoutParams();
        // The top pair reuses the same offset, mirrored the same way: left margin on the right
        // line, right margin on the left line.
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) leftTopPathLineView.getLayoutParams();
        if (someDigiTxCombine && crossingTopLine(yi))
        {
            params3.leftMargin = bottomLineOffset;
            params4.rightMargin = bottomLineOffset;
        }
        else
        {
            params3.leftMargin = 0;
            params4.rightMargin = 0;
        }
        rightTopPathLineView.setLayoutParams(params3);
        leftTopPathLineView.setLayoutParams(params4);
    }

    /**
     * Only stores the index and redraws nothing. A later setState with an unchanged key returns
     * early, so call this before the first setState.
     */
    public void setMapNumberToUse(int mapToUse)
    {
        this.mapToUse = mapToUse;
    }

    /**
     * Stores focus for later setState calls and re-lays out anchors and lines at once. The current
     * key is not rebuilt, so a split kept or dropped by adjustForDigiTx stays until the key
     * changes.
     */
    public void setFocus(boolean focus)
    {
        onFocus = focus;
        setControlState(focus);
    }

    /**
     * Centres the four anchors unless focused, then redraws from the stored key and mask. The
     * anchor views must have been found by setup.
     */
    private void setControlState(boolean focus)
    {
        RelativeLayout.LayoutParams aTopAnchor = (RelativeLayout.LayoutParams) topAnchorView.getLayoutParams();
        RelativeLayout.LayoutParams aBottomAnchor = (RelativeLayout.LayoutParams) bottomAnchorView.getLayoutParams();
        RelativeLayout.LayoutParams aMiddleCenterAnchor = (RelativeLayout.LayoutParams) upperMiddleAnchorView.getLayoutParams();
        RelativeLayout.LayoutParams aLowerMiddleCenterAnchor = (RelativeLayout.LayoutParams) lowerMiddleAnchorView.getLayoutParams();

        aTopAnchor.addRule(RelativeLayout.CENTER_HORIZONTAL, focus ? 0 : RelativeLayout.TRUE);
        aBottomAnchor.addRule(RelativeLayout.CENTER_HORIZONTAL, focus ? 0 : RelativeLayout.TRUE);
        aMiddleCenterAnchor.addRule(RelativeLayout.CENTER_HORIZONTAL, focus ? 0 : RelativeLayout.TRUE);
        aLowerMiddleCenterAnchor.addRule(RelativeLayout.CENTER_HORIZONTAL, focus ? 0 : RelativeLayout.TRUE);

        topAnchorView.setLayoutParams(aTopAnchor);
        bottomAnchorView.setLayoutParams(aBottomAnchor);
        upperMiddleAnchorView.setLayoutParams(aMiddleCenterAnchor);
        lowerMiddleAnchorView.setLayoutParams(aLowerMiddleCenterAnchor);

        // Skipped before the first successful setState and after an out-of-range mapToUse.
        if(routingKey != null && stateValues != null)
        {
            // Both branches make the same call with the stored digiTx. setFocus assigns onFocus
            // before calling this, so handleDigiTxRelatedVisiblity sees the new focus through that
            // field.
            if (focus)
            {
                handleDigiTxRelatedVisiblity(routingKey.routing, digiTx, stateValues);
            }
            else
            {
                // When not focused, the layout is redone with the stored digiTx setting.
                handleDigiTxRelatedVisiblity(routingKey.routing, digiTx, stateValues);
            }
        }
    }

    /**
     * True only when all four bits of CROSSING_BOT_LINE are set; three of the four are not enough.
     */
    private boolean crossingBotLine(int state)
    {
        return (state & CROSSING_BOT_LINE) == CROSSING_BOT_LINE;
    }

    private boolean crossingTopLine(int state)
    {
        return (state & CROSSING_TOP_LINE) == CROSSING_TOP_LINE;
    }

    /**
     * VISIBLE when every bit of mapBit is set in state, otherwise INVISIBLE, which keeps the
     * line's space in the layout. Example: a state with only bit 8 set gives VISIBLE for LEFT_BOT
     * and INVISIBLE for RIGHT_BOT.
     */
    private int getVisibility(int state, int mapBit)
    {
        return (state & mapBit) == mapBit ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Exact comparison, so a mask with the same bits plus any other bit does not count.
     */
    private boolean isSingleLine(int state)
    {
        return state == SINGLE_LINE;
    }

    /**
     * HashMap key for the view-state maps: a routing mode plus an optional split. Keys built
     * separately with the same pair find the same entry. RoutingKey(mode) differs from any
     * RoutingKey(mode, split) with a non-null split.
     */
    private static class RoutingKey
    {
        private RoutingMode routing;
        private Split split;

        RoutingKey(RoutingMode routingMode, Split split)
        {
            this.routing = routingMode;
            this.split = split;
        }

        /**
         * Leaves split null. It serves as each mode's default entry and as the key used while the
         * digiTx rule applies.
         */
        RoutingKey(RoutingMode routingMode)
        {
            this.routing = routingMode;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            // Requires the exact same class rather than instanceof.
            if( o == null || getClass() != o.getClass())
            {
                return false;
            }
            RoutingKey that = (RoutingKey) o;
            return new EqualsBuilder()
                    .append(routing, that.routing)
                    .append(split, that.split)
                    .isEquals();
        }

        @Override
        public int hashCode()
        {
            // Built from the same fields as equals, with fixed seeds 17 and 37. Changing one
            // method without the other would make map lookups miss.
            return new HashCodeBuilder(17, 37)
                    .append(routing)
                    .append(split)
                    .toHashCode();
        }
    }

    /**
     * Enum containing data related to particular mode of operation
     *
     */
    public enum RoutingMode
    {
        /**
         * Arguments are the routing code, the rule for TX maps 0 and 1, the rule for TX maps 2 and
         * 3, rpdCtrlMask, and optionally the splits that get their own table entries. Codes must
         * be unique, since codeValueMap keeps one mode per code.
         */
        MODE_1      (0x0101, CENTER, NONE, 0x00),
        MODE_1_2    (0x0102, CENTER, NONE, 0x0F),
        MODE_1_3    (0x0103, CENTER, NONE, 0x00),
        MODE_2      (0x0201, CENTER, CENTER, 0x00),
        MODE_2_2    (0x0202, CENTER, NONE, 0x00),
        MODE_2_3    (0x0203, NONE, CENTER, 0x00),
        MODE_3      (0x0301, COMBINE, NONE, 0x06),
        MODE_3_2    (0x0302, CENTER, NONE, 0x00),
        MODE_3_3    (0x0303, CENTER, NONE, 0x0F),
        MODE_4      (0x0401, COMBINE, CENTER, 0x02),
        MODE_4_2    (0x0402, NONE, CENTER, 0x00),
        MODE_4_3    (0x0403, COMBINE, NONE, 0x06),
        MODE_5      (0x0501, COMBINE, COMBINE, 0x82),
        MODE_5_2    (0x0502, CENTER_TOP, COMBINE, 0x92),
        MODE_5_3    (0x0503, COMBINE, CENTER_TOP, 0x02),
        MODE_5_4    (0x0504, CENTER, COMBINE, 0x80),
        MODE_5_5    (0x0505, COMBINE, CENTER, 0x86),
        MODE_5_6    (0x0506, COMBINE, NONE, 0x06),
        MODE_5_7    (0x0507, NONE, COMBINE, 0x90),
        MODE_6      (0x0601, COMBINE, NONE, 0x0C),
        MODE_6_2    (0x0602, CENTER, NONE, 0x0F),
        MODE_6_3    (0x0603, CENTER, NONE, 0x00),
        MODE_7      (0x0701, CENTER, COMBINE, 0x80),
        MODE_7_2    (0x0702, CENTER, NONE, 0x00),
        MODE_7_3    (0x0703, NONE, COMBINE, 0x90),
        MODE_8      (0x0801, COMBINE, COMBINE, 0x82),
        MODE_8_2    (0x0802, CENTER, COMBINE, 0x83),
        MODE_8_3    (0x0803, COMBINE, CENTER, 0x02),
        MODE_8_4    (0x0804, CENTER, COMBINE, 0x80),
        MODE_8_5    (0x0805, COMBINE, CENTER, 0xC2),
        MODE_8_6    (0x0806, COMBINE, NONE, 0x06),
        MODE_8_7    (0x0807, NONE, COMBINE, 0x90),
        MODE_9      (0x0901, CENTER, NONE, 0x00),
        MODE_9_2    (0x0902, CENTER, NONE, 0x0F),
        MODE_10     (0x0A01, CENTER, NONE, 0x00),
        MODE_10_2   (0x0A02, CENTER, NONE, 0x0F),
        /**
         * Modes with a split list get split-specific keys from getRoutingKey when the digiTx rule
         * does not apply to the map.
         */
        MODE_11     (0x0B01, CENTER, NONE, 0x0F, new Split[]{Split.Split2to1, Split.Split2to1And4to3}),
        MODE_11_2   (0x0B02, NONE, CENTER, 0xF0, new Split[]{Split.Split4to3, Split.Split2to1And4to3}),
        MODE_12     (0x0C01, CENTER, CENTER, 0xC3, new Split[]{Split.Split2to1, Split.Split4to3, Split.Split2to1And4to3}),
        MODE_12_2   (0x0C02, CENTER, NONE, 0x0F, new Split[]{Split.Split2to1}),
        MODE_12_3   (0x0C03, NONE, CENTER, 0xF0, new Split[]{Split.Split4to3});

        /**
         * Routing code; it is the codeValueMap key and is returned by getCode.
         */
        private final int value;
        /**
         * One of NONE, COMBINE, CENTER or CENTER_TOP, read by the queries used for TX maps 0 and
         * 1.
         */
        private final int digiTx1;
        /**
         * One of NONE, COMBINE, CENTER or CENTER_TOP, read by the queries used for TX maps 2 and
         * 3.
         */
        private final int digiTx3;
        /**
         * Stored as given in the constant and returned by getRpdCtrlMask.
         */
        private final int rpdCtrlMask;
        /**
         * Null for modes built without splits; getRoutingKey then always drops the split.
         */
        private final Set<Split> supportedSplitModes;

        // lookup by routing code
        private static final Map<Integer, RoutingMode> codeValueMap = new HashMap<>();
        /**
         * Filled in a static block because an enum constructor cannot read the enum's own static
         * fields. The block runs after every constant exists. A duplicate code would leave the
         * later constant in the map.
         */
        static
        {
            for (RoutingMode type : RoutingMode.values())
            {
                codeValueMap.put(type.value, type);
            }
        }

        RoutingMode(int value, int digiTx1, int digiTx3, int rpdCtrlMask)
        {
            this(value, digiTx1, digiTx3, rpdCtrlMask, null);
        }


        /**
         * Copies the split array into a HashSet for the contains check in getRoutingKey.
         */
        RoutingMode(int value, int digiTx1, int digiTx3, int rpdCtrlMask, Split[] splits)
        {
            this.value = value;
            this.digiTx1 = digiTx1;
            this.digiTx3 = digiTx3;
            this.rpdCtrlMask = rpdCtrlMask;
            if(splits != null)
            {
                this.supportedSplitModes = new HashSet<>(Arrays.asList(splits));
            }
            else
            {
                this.supportedSplitModes = null;
            }
        }

        /**
         * CENTER_TOP also counts as center; callers separate it out with centerTopOnlyDigiTx1.
         */
        public boolean centerForDigiTx1()
        {
            return digiTx1 == CENTER || digiTx1 == CENTER_TOP;
        }

        public boolean centerForDigiTx3()
        {
            return digiTx3 == CENTER || digiTx3 == CENTER_TOP;
        }

        /**
         * True only for CENTER_TOP, where handleDigiTxRelatedVisiblity moves the top line alone.
         */
        public boolean centerTopOnlyDigiTx1()
        {
            return digiTx1 == CENTER_TOP;
        }

        public boolean centerTopOnlyDigiTx3()
        {
            return digiTx3 == CENTER_TOP;
        }

        /**
         * Besides choosing the combine branch, any COMBINE rule turns on the crossing margins for
         * every TX map.
         */
        public boolean combineForDigiTx1()
        {
            return digiTx1 == COMBINE;
        }

        public boolean combineForDigiTx3()
        {
            return digiTx3 == COMBINE;
        }

        /**
         * True for COMBINE, CENTER and CENTER_TOP.
         */
        public boolean adjustForDigiTx1()
        {
            return digiTx1 != NONE;
        }

        public boolean adjustForDigiTx3()
        {
            return digiTx3 != NONE;
        }

        /**
         * Returns null for a code that no constant carries.
         */
        public static RoutingMode getRoutingMode(int routingCode)
        {
            return codeValueMap.get(routingCode);
        }

        /**
         * The digiTx argument is the adjusted flag from adjustForDigiTx, not the raw one. Unknown
         * codes give null. Example: code 0x0C01 with a split value that Split.getSplit turns into
         * Split4to3 gives RoutingKey(MODE_12, Split4to3). The same split with code 0x0101 gives
         * RoutingKey(MODE_1) with a null split, since MODE_1 lists no splits.
         */
        private static RoutingKey getRoutingKey(int routingCode, Integer splitValue, boolean digiTx)
        {
            RoutingMode routingMode = codeValueMap.get(routingCode);
            if(routingMode == null)
            {
                return null;
            }

            if (!digiTx)
            {
                // Runs even when the mode has no split list; the result is then discarded.
                Split splitValueCoded = Split.getSplit(splitValue);
                Set<Split> supportedSplitModes = routingMode.supportedSplitModes;
                Split currentMode = null;
                // An unlisted split falls back to a null split, so the mode's default entry is
                // drawn.
                if(supportedSplitModes != null && supportedSplitModes.contains(splitValueCoded))
                {
                    currentMode = splitValueCoded;

                }
                return new RoutingKey(routingMode, currentMode);
            }

            // With the rule applied, the split is dropped whatever splitValue was.
            return new RoutingKey(routingMode);
        }

        public int getCode()
        {
            return value;
        }

        /**
         * Returns the fourth constructor argument unchanged.
         */
        public int getRpdCtrlMask()
        {
            return rpdCtrlMask;
        }
    }
}
