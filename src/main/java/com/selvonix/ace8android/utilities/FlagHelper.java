/*
 * Maps device flag numbers to a WarningLevel by checking which flag-type sets of a FlagMap contain
 * them. The code keeps the matching level with the lowest ordinal, so a lower ordinal counts as
 * the more severe level. Each entry point loops over every FlagDefinition.FlagType and uses the
 * private type-to-level switch, and the results can be shown as colors on a View. The parse
 * helpers turn comma-separated setting strings into the int and int-pair arrays the overloads
 * take. Descriptions come from the device's FlagDefinition held by TSEMP.
 */
package com.selvonix.ace8android.utilities;

import android.util.Pair;
import android.view.View;

import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.TSEMP;
import com.selvonix.tsemp.message.parser.FlagParser;
import com.selvonix.tsemp.parser.FlagDefinition;

public class FlagHelper {

  /**
   * The returned int is a color resource id, which setWarningLevel resolves through a View's
   * resources.
   */
  public static int getColor(FlagParser.FlagMap flagMap, int[] flags) {
    return getWarningLevel(flagMap, flags).getColor();
  }

  /**
   * The result starts at OK and is replaced only by a matched level with a smaller ordinal. It is
   * therefore OK when no flag appears in any type's set. A flag found in several type sets
   * contributes each type's level, and the lowest ordinal wins.
   */
  public static WarningLevel getWarningLevel(FlagParser.FlagMap flagMap, int[] flags) {
    WarningLevel currentWarningLevel = WarningLevel.OK;
    for (FlagDefinition.FlagType flagType : FlagDefinition.FlagType.values()) {
      if (flagMap.flagTypesSetMap.containsKey(flagType.getIndex())) {
        for (int flag : flags) {
          if (flagMap.flagTypesSetMap.get(flagType.getIndex()).contains(flag)) {
            WarningLevel warningLevel = getWarningLevel(flagType.getIndex());
            if (warningLevel.ordinal() < currentWarningLevel.ordinal()) {
              currentWarningLevel = warningLevel;
            }
          }
        }
      }
    }
    return currentWarningLevel;
  }



  public static int getColor(FlagParser.FlagMap flagMap, int[][] flagsWithType) {
    return getWarningLevel(flagMap, flagsWithType).getColor();
  }

  /**
   * Each entry is a pair {flag, typeIndex}, where a type of -1 matches the flag in any type's set.
   * Entries that do not have exactly two elements are skipped. For example, {5, -1} matches flag 5
   * wherever it appears, while {5, index of APPLICATION_WARNING} matches it only in the warning
   * set.
   */
  public static WarningLevel getWarningLevel(FlagParser.FlagMap flagMap, int[][] flagWithTypeSet) {
    WarningLevel currentWarningLevel = WarningLevel.OK;
    for (FlagDefinition.FlagType flagType : FlagDefinition.FlagType.values()) {
      if (flagMap.flagTypesSetMap.containsKey(flagType.getIndex())) {
        for (int[] flagWithType : flagWithTypeSet) {
          if (flagWithType.length == 2) {
            int flag = flagWithType[0];
            int typeValue = flagWithType[1];
            if ((typeValue == -1 || flagType.getIndex() == typeValue)
                    && flagMap.flagTypesSetMap.get(flagType.getIndex()).contains(flag)) {
              WarningLevel warningLevel = getWarningLevel(flagType.getIndex());
              if (warningLevel.ordinal() < currentWarningLevel.ordinal()) {
                currentWarningLevel = warningLevel;
              }
            }
          }
        }
      }
    }
    return currentWarningLevel;
  }

  /**
   * Single-flag form of the same search, with OK as the result when the flag is in no set.
   */
  public static WarningLevel getWarningLevel(FlagParser.FlagMap flagMap, int flag) {
    WarningLevel currentWarningLevel = WarningLevel.OK;
    for (FlagDefinition.FlagType flagType : FlagDefinition.FlagType.values()) {
      if (flagMap.flagTypesSetMap.containsKey(flagType.getIndex())) {
        if (flagMap.flagTypesSetMap.get(flagType.getIndex()).contains(flag)) {
          WarningLevel warningLevel = getWarningLevel(flagType.getIndex());
          if (warningLevel.ordinal() < currentWarningLevel.ordinal()) {
            currentWarningLevel = warningLevel;
          }
        }
      }
    }
    return currentWarningLevel;
  }

  /**
   * Unlike the other overloads, this one starts from NO_WARNING_LEVEL. On a tie in level, the
   * smaller flag number wins, and the description always follows the flag chosen. For example, if
   * flags 9 and 4 are both in alarm sets, flag 4's description is returned. The description is
   * null when the device has no FlagDefinition, and an empty string when a definition exists but
   * no flag matches.
   */
  public static Pair<WarningLevel, String> getWarningLevelAndFlagDecscription(FlagParser.FlagMap flagMap, int[] flags, String deviceIdentifier) {
    FlagDefinition flagDefinition = TSEMP.getInstance().getFlagDefinitionForDevice(deviceIdentifier);
    if (flagDefinition != null) {
      WarningLevel currentWarningLevel = WarningLevel.NO_WARNING_LEVEL;
      int flagIndex = -1;
      FlagDefinition.FlagType worstFlagType = null;
      String flagDescription = "";
      for (FlagDefinition.FlagType flagType : FlagDefinition.FlagType.values()) {
        if (flagMap.flagTypesSetMap.containsKey(flagType.getIndex())) {
          for (int flag : flags) {
            if (flagMap.flagTypesSetMap.get(flagType.getIndex()).contains(flag)) {
              WarningLevel warningLevel = getWarningLevel(flagType.getIndex());
              if (warningLevel.ordinal() < currentWarningLevel.ordinal()) {
                currentWarningLevel = warningLevel;
                flagIndex = flag;
                worstFlagType = flagType;
                flagDescription = flagDefinition.descriptionForFlag(worstFlagType, flagIndex);
              }
              else if (warningLevel.ordinal() == currentWarningLevel.ordinal() && flag < flagIndex) {
                flagIndex = flag;
                worstFlagType = flagType;
                flagDescription = flagDefinition.descriptionForFlag(worstFlagType, flagIndex);
              }
            }
          }
        }
      }
      return new Pair<>(currentWarningLevel, flagDescription);
    }
    return new Pair<>(WarningLevel.NO_WARNING_LEVEL, null);
  }


  /**
   *  Flag description for application notifications.
   */
  public static String getFlagDescription(int flag, String deviceIdentifier) {
    // Always looks the flag up as APPLICATION_NOTIFICATION, whatever type the flag actually
    // belongs to. It returns null when the device has no definition.
    FlagDefinition flagDefinition = TSEMP.getInstance().getFlagDefinitionForDevice(deviceIdentifier);
    if (flagDefinition != null) {
      FlagDefinition.FlagType worstFlagType = FlagDefinition.FlagType.APPLICATION_NOTIFICATION;
      return flagDefinition.descriptionForFlag(worstFlagType, flag);
    }
    return null;
  }



  /**
   * Application and BIOS variants of each type map to the same level, and any other type maps to
   * OK.
   */
  private static WarningLevel getWarningLevel(int flagType) {
    FlagDefinition.FlagType flagTypeEnum = FlagDefinition.FlagType.getInstanceFromCodeValue(flagType);
    WarningLevel warningLevel = WarningLevel.OK;
    switch (flagTypeEnum) {
      case APPLICATION_ALARM:
      case BIOS_ALARM:
        warningLevel = WarningLevel.ERROR;
        break;
      case APPLICATION_WARNING:
      case BIOS_WARNING:
        warningLevel = WarningLevel.WARNING;
        break;
      case APPLICATION_NOTIFICATION:
      case BIOS_NOTIFICATION:
        warningLevel = WarningLevel.NOTIFICATION;
        break;
      default:
        warningLevel = WarningLevel.OK;
        break;
    }
    return warningLevel;
  }

  /**
   * Only the application variants are produced. Null or unknown text gives -1, which the pair
   * overload treats as matching any type.
   */
  public static int getFlagType(String flagTypeString) {
    if(flagTypeString == null)
      return -1;
    int flagType;
    switch (flagTypeString) {
      case "ALARM":
        flagType = FlagDefinition.FlagType.APPLICATION_ALARM.getIndex();
        break;
      case "NOTIFICATION":
        flagType = FlagDefinition.FlagType.APPLICATION_NOTIFICATION.getIndex();
        break;
      case "WARNING":
        flagType = FlagDefinition.FlagType.APPLICATION_WARNING.getIndex();
        break;
      default:
        flagType = -1;
    }
    return flagType;
  }

  /**
   * For example, "12,7_ALARM,3_X" becomes {{12,-1},{7,APPLICATION_ALARM index},{3,-1}}; text after
   * a second underscore is ignored. A part that is not an integer, such as one with spaces, makes
   * the whole result null, as do null and empty input.
   */
  public static int[][] parseFlagsToCheckWithType(String flags) {
    try {
      if (flags == null || flags.isEmpty()) return null;
      String[] parts = flags.split(",");
      int[][] flagWithTypeSet = new int[parts.length][2];
      for (int i = 0; i < parts.length; i++) {
        String flagPlusType = parts[i];
        String[] flagPlusTypeParts = flagPlusType.split("_");
        if(flagPlusTypeParts.length == 1){
          flagWithTypeSet[i] = new int[]{Integer.valueOf(flagPlusType), -1};
        } else {
          String flagNumberString = flagPlusTypeParts[0];
          String typeString = flagPlusTypeParts[1];
          int flagType = getFlagType(typeString);
          flagWithTypeSet[i] = new int[]{Integer.valueOf(flagNumberString), flagType};
        }
      }
      return flagWithTypeSet;
    } catch (Exception ex) {
      return null;
    }
  }
  /**
   * For example, "1,2,3" becomes {1,2,3}. Any part that does not parse makes the whole result null
   * rather than a partial array.
   */
  public static int[] parseFlagsToCheck(String flags) {
    try {
      if(flags == null || flags.isEmpty()) return null;
      String[] parts = flags.split(",");
      int[] flagSet = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
        flagSet[i] = Integer.valueOf(parts[i]);
      }
      return flagSet;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * A null view is ignored; otherwise the level's color resource is applied as the background.
   */
  public static void setWarningLevel(View view, WarningLevel warningLevel){
    if(view == null){
      return;
    }
    view.setBackgroundColor(view.getResources().getColor(warningLevel.getColor()));
  }

}
