/*
 * Builds request parameters from measurement group definitions and turns hex responses into named
 * doubles. createRequest writes one hex string per message into a shared map of generic
 * parameters. For a map group it joins the keys, and for a masked map it builds a mask from the
 * sorted parameter list. parseResponse strips and uppercases the hex string and dispatches on the
 * group type. Map groups read key/value pairs, masked maps read an index offset, a count and a bit
 * mask, and tables read fixed-width slots in definition order. Each raw slot goes through
 * parseMeasurementValueFromHexString, which applies resolution and rounding. Responses with no
 * group definition are converted directly.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvonix.tsemp.parser.format.NumericFormat;
import com.selvonix.tsemp.utils.ByteHelper;
import com.selvonix.tsemp.utils.StringTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementHelper {

  private static Logger logger = LoggerFactory.getLogger(MeasurementHelper.class);
  /**
   * A single static mapper is configured once in the static block and shared by every call, and
   * ObjectMapper can be shared across threads once configured.
   */
  private static ObjectMapper objectMapper;

  static {
    objectMapper = new ObjectMapper();
    // With this setting convertValue throws IllegalArgumentException when a definition entry holds
    // a property MeasurementDefinition does not have.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, true);
    objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
    objectMapper.configure(MapperFeature.AUTO_DETECT_SETTERS, true);
    objectMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
  }

  /**
   * Does nothing unless the definition is marked as a request, and the NONE and TABLE types add no
   * entry.
   */
  @SuppressWarnings("unchecked")
  public static void createRequest(String messageName, MeasurementGroupDefinition measurementGroupDefinition,
      Map<String, String> genericParameters) {
    if (logger.isTraceEnabled()) {
      logger.trace("createRequest: messageName={}, measurementGroupDefinition={}", messageName,
          measurementGroupDefinition);
    }
    if (measurementGroupDefinition.isRequest()) {
      MeasurementGrouptType type = measurementGroupDefinition.getType();
      if (type == MeasurementGrouptType.MAP) {
        // In case of map, genericParameter contains all the keys
        Map<String, Object> keys = (Map<String, Object>) measurementGroupDefinition.getData();
        StringBuilder parameterString = new StringBuilder("0x");
        // The keys are joined in the map's iteration order, so keys "01" and "02" produce
        // "0x0102".
        for (String key : keys.keySet()) {
          parameterString.append(key);
        }
        genericParameters.put(messageName, parameterString.toString());
        if (logger.isTraceEnabled()) {
          logger.trace("createRequest: genericParameters={}", genericParameters);
        }
      } else if (type == MeasurementGrouptType.MASKEDMAP) {
        // In case of maskedmap, genericParameter contains the mask
        Map<String, Object> map = (Map<String, Object>) measurementGroupDefinition.getData();
        List<Byte> parameters = (List<Byte>) map.get("_mask");
        // An empty "_mask" list leaves genericParameters unchanged for this message.
        if (parameters.isEmpty()) {
          logger.debug("Parameters not found from {}", measurementGroupDefinition);
          return;
        }
        // Sorting with a null comparator uses natural byte order and reorders the definition's own
        // list in place.
        parameters.sort(null);
        genericParameters.put(messageName, StringTools.bytesToHexValue(ByteHelper.generateMask(parameters)));
        if (logger.isTraceEnabled()) {
          logger.trace("createRequest: genericParameters={}", genericParameters);
        }
      } else if (type == MeasurementGrouptType.TABLE) {
        // TODO Table type
        logger.info("createRequest for table type not yet supported");
      }
    }
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Double> parseResponse(String messageName, Object responseValue,
      MeasurementGroupDefinition measurementGroupDefinition) {
    if (logger.isTraceEnabled()) {
      logger.trace("parseResponse: messageName={}, responseValue={}, measurementGroupDefinition={}", messageName,
          responseValue, measurementGroupDefinition);
    }
    final Map<String, Double> result = new HashMap<>();
    // A null response yields an empty map, not an exception.
    if (responseValue == null) {
      return result;
    }
    if (measurementGroupDefinition.isResponse()) {
      String valueString = (String) responseValue;
      if (valueString.startsWith("0x")) {
        valueString = valueString.substring(2);
      }
      // A bare "0x" or an empty string gives an empty result instead of reaching the parsers.
      if (valueString.isEmpty()) {
        logger.info("No response data received for parameter '{}'", messageName);
        return result;
      }
      // Uppercasing lets map keys match uppercase definitions first, and the map parser then
      // retries in lowercase.
      valueString = valueString.toUpperCase();
      int keyLength = measurementGroupDefinition.getKeyLength();
      // The lengths are given in bytes and each byte is two hex characters, so a one-byte key and
      // a two-byte value take 2 and 4 characters.
      int keyHexLength = 2 * keyLength;

      int valueLength = measurementGroupDefinition.getValueLength();
      int valueHexLength = 2 * valueLength;

      MeasurementGrouptType type = measurementGroupDefinition.getType();
      if (type == MeasurementGrouptType.MAP) {
        Map<String, Object> definitions = (Map<String, Object>) measurementGroupDefinition.getData();
        // look for specific keys in the value
        parseResponseForMapType(valueString, keyHexLength, valueHexLength, definitions, result);
      } else if (type == MeasurementGrouptType.MASKEDMAP) {
        Map<String, Object> definitions = (Map<String, Object>) measurementGroupDefinition.getData();
        parseResponseForMaskedMapType(valueString, valueHexLength, definitions, result);
      } else if (type == MeasurementGrouptType.TABLE) {
        List<Object> definitions = (List<Object>) measurementGroupDefinition.getData();
        parseResponseForTableType(valueString, valueHexLength, definitions, result);
      }
    } else {
      // Groups not marked as responses fall back to converting the whole value under the message
      // name.
      parseWithoutMessageGroupDefinition(messageName, responseValue, result);
    }
    return result;
  }

  /**
   * Reads key/value pairs back to back until the string ends. With a one-byte key and a two-byte
   * value, "0A00FA" gives key "0A" and data "00FA".
   */
  private static void parseResponseForMapType(String valueString, int keyHexLength, int valueHexLength,
      Map<String, Object> definitions, Map<String, Double> result) {
    int length = valueString.length();
    int currentPos = 0;
    while (currentPos < length) {
      int tmpPos = currentPos + keyHexLength;
      String key = valueString.substring(currentPos, tmpPos);
      currentPos = tmpPos;
      tmpPos += valueHexLength;
      String dataString = valueString.substring(currentPos, tmpPos);
      Object definitionO = definitions.get(key);
      if (definitionO == null) {
        definitionO = definitions.get(key.toLowerCase()); // Maybe key is in lowercase under definition listing
      }
      if (definitionO == null) {
        logger.info("No MeasurementDefinition found for key '{}' with value '{}'", key, dataString);
        // An unknown key still moves past its value slot, so parsing stays aligned with the
        // following pairs.
        currentPos = tmpPos;
        continue;
      }
      MeasurementDefinition measurementDefinition = objectMapper.convertValue(definitionO, MeasurementDefinition.class);
      if (Objects.equals(measurementDefinition.getIgnore(), Boolean.TRUE)) {
        currentPos = tmpPos;
        continue;
      }
      Double value = parseMeasurementValueFromHexString(dataString, measurementDefinition);
      String name = measurementDefinition.getName();
      if (measurementDefinition.getAlias() != null) {
        // When an alias is set it replaces the name as the result key, and entries with the same
        // key overwrite one another.
        name = measurementDefinition.getAlias();
      }
      result.put(name, value);
      currentPos = tmpPos;
    }
  }

  /**
   * Example: the header "10" "0A" gives an index offset of 16 and a count of 10. The mask then
   * takes (10 + 7) / 8 = 2 bytes, which is hex characters 4 to 8. If bit 0 is set, definition "16"
   * is read from the first value slot.
   */
  private static void parseResponseForMaskedMapType(String valueString, int valueHexLength,
      Map<String, Object> definitions, Map<String, Double> result) {
    // Byte 1: PARAMETER_INDEX_BEGIN
    // Byte 2: PARAMETER_COUNT
    // Byte 3..: MASK

    int countOfProcessedParameters = 0;
    int offset = StringTools.hexStringToBytes(valueString.substring(0, 2))[0] & 0xFF;
    int countInBytes = StringTools.hexStringToBytes(valueString.substring(2, 4))[0] & 0xFF;
    // Rounding up to whole bytes: a count of 8 needs one mask byte, and a count of 9 needs two.
    int maskLengthInBytes = (countInBytes + 7) / 8;

    int maskStart = 4;
    int maskEnd = maskStart + maskLengthInBytes * 2;
    List<Integer> paramIndexInModule = getBitsInMaskBytes(
        StringTools.hexStringToBytes(valueString.substring(maskStart, maskEnd)));

    int dataStartPosition = maskEnd;
    valueString = valueString.substring(dataStartPosition);
    for (Integer pid : paramIndexInModule) {
      // Definitions are keyed by the decimal string of offset plus bit index, not by hex.
      int tmpPos = offset + pid;
      // The slot is chosen by how many set bits came before this one, whatever the bit's own
      // index.
      int dataStartPos = countOfProcessedParameters * valueHexLength;
      countOfProcessedParameters++;
      Object definitionO = definitions.get(String.valueOf(tmpPos));
      // A bit without a definition gives null here, and its value slot is skipped.
      if (definitionO == null) {
        logger.info("No MeasurementDefinition found for index '{}'", tmpPos);
        continue;
      }
      MeasurementDefinition measurementDefinition = objectMapper.convertValue(definitionO, MeasurementDefinition.class);
      if (Objects.equals(measurementDefinition.getIgnore(), Boolean.TRUE)) {
        // Ignored measurements still occupy a slot, because the counter has already advanced.
        continue;
      }
      Double value = parseMeasurementValueFromHexString(valueString.substring(dataStartPos,
          dataStartPos + valueHexLength), measurementDefinition);
      String name = measurementDefinition.getName();
      if (measurementDefinition.getAlias() != null) {
        name = measurementDefinition.getAlias();
      }
      result.put(name, value);
    }
  }

  /**
   * Definition i always reads slot i, so ignored entries still take up their width. A string
   * shorter than definitions.size() times valueHexLength makes substring throw.
   */
  private static void parseResponseForTableType(String valueString, int valueHexLength,
      List<Object> definitions, Map<String, Double> result) {
    // look for parameters in the value sequentially according to the the definitions
    // order
    int definitionsSize = definitions.size();
    for (int i = 0; i < definitionsSize; i++) {
      Object definitionO = definitions.get(i);
      MeasurementDefinition measurementDefinition = objectMapper.convertValue(definitionO, MeasurementDefinition.class);
      if (Objects.equals(measurementDefinition.getIgnore(), Boolean.TRUE)) {
        continue;
      }
      int tmpPos = i * valueHexLength;
      Double value =
          parseMeasurementValueFromHexString(valueString.substring(tmpPos, tmpPos + valueHexLength), measurementDefinition);
      String name = measurementDefinition.getName();
      if (measurementDefinition.getAlias() != null) {
        name = measurementDefinition.getAlias();
      }
      result.put(name, value);
    }
  }

  private static void parseWithoutMessageGroupDefinition(String messageName, Object responseValue,
      Map<String, Double> result) {
    // A number is cast to a double, a hex string is parsed
    if (responseValue instanceof Number) {
      // Numbers keep their value and are only widened to double.
      result.put(messageName, ((Number) responseValue).doubleValue());
    } else if (responseValue instanceof String) {
      String hexStr = (String) responseValue;
      if (hexStr.startsWith("0x")) {
        hexStr = hexStr.substring(2);
      }
      byte[] value = StringTools.hexStringToBytes(hexStr);
      // The hex bytes go through NumericFormat.byteArrayToLong, the same conversion the grouped
      // parsers use, without resolution or rounding.
      result.put(messageName, new NumericFormat().byteArrayToLong(value).doubleValue());
    } else {
      logger.info("Cannot parse response value from type '{}'", responseValue.getClass().getSimpleName());
    }
  }

  /**
   * Bits are numbered from the most significant bit of the first byte. Mask {0xA0, 0x01} gives
   * bits 0, 2 and 15.
   */
  public static List<Integer> getBitsInMaskBytes(byte[] maskArray) {
    List<Integer> bitsOn = new ArrayList<>();
    int maskCount = maskArray.length;
    for (int i = 0; i < maskCount; i++) {
      byte b = maskArray[i];
      for (int j = 0; j < 8; j++) {
        // The shift binds tighter than &, so this tests bit (7 - j) of b.
        if ((b & 1 << 7 - j) != 0) {
          bitsOn.add(i * 8 + j);
        }
      }
    }
    return bitsOn;
  }

  private static Double parseMeasurementValueFromHexString(String valueString, MeasurementDefinition measurementDefinition) {
    if (logger.isTraceEnabled()) {
      logger.trace("parseMeasurementValueFromHexString: valueString={}, measurementDefinition={}", valueString,
          measurementDefinition);
    }

    byte[] data = StringTools.hexStringToBytes(valueString);
    // TODO handling of different data types?
    Double value = new NumericFormat().byteArrayToLong(data).doubleValue();
    Double resolution = measurementDefinition.getResolution();
    if (resolution != null) {
      // The value is scaled by resolution, so a raw 250 with resolution 0.1 gives 25.0.
      value = value * resolution;
    }
    Integer decimals = measurementDefinition.getDecimals();
    // Going through String.valueOf rounds the shortest decimal form of the double, so 12.345 with
    // 2 decimals becomes 12.35 half-up rather than suffering from binary representation error.
    return decimals != null
        ? Double.valueOf(new BigDecimal(String.valueOf(value))
            .setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue())
        : value;
  }
}
