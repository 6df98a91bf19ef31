/*
 * Builds and parses messages in which a mask replaces per-value addressing. On encode, the parts
 * before the Mask part are written as they are. Each value part after it contributes its parameter
 * byte to a list, which Mask.generateMask turns into the mask bytes. The encoded values are
 * appended only when the inherited write flag is set. On decode, the parts before the mask are
 * read in sequence, and the mask is decoded into parameter bytes. Each parameter byte then selects
 * the value part to decode next, in the order the mask yields them.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.selvonix.tsemp.parser.types.DecodeOnlyType;
import com.selvonix.tsemp.parser.types.EncodeOnlyType;
import com.selvonix.tsemp.parser.types.Mask;
import com.selvonix.tsemp.parser.types.Parameter;
import com.selvonix.tsemp.parser.types.PayloadPartType;
import com.selvonix.tsemp.parser.types.ValueType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = MaskedPayloadRoot.class)
@JsonTypeName(value = "masked")
public class MaskedPayloadRoot extends ParametrizedPayloadRootType {

  private static final long serialVersionUID = -4199644359555296195L;
  private static final Logger log = LoggerFactory.getLogger(MaskedPayloadRoot.class);

  @Override
  public byte[] encode(final Map<String, Object> params) {
    final Map<String, Object> paramMap = combineParameterMaps(params);
    final List<PayloadPartType> payloads = combinePayloads();
    // First defines the data before mask
    final ByteArrayOutputStream initDataBaos = new ByteArrayOutputStream();
    // Only the first Mask part is used, because the loop stops at it.
    Mask mask = null;
    int idx = 0;
    try {
      for (; idx < payloads.size(); idx++) {
        final PayloadPartType payPart = payloads.get(idx);
        if (payPart instanceof Parameter) {
          continue;
        }
        if (payPart instanceof DecodeOnlyType) {
          continue;
        }
        if (payPart instanceof Mask) {
          mask = (Mask) payPart;
          // A break skips the for-loop increment, so idx is advanced by hand and the second loop
          // starts just past the mask.
          idx++;
          break;
        }
        // Every other kind of part before the mask, encode-only included, is encoded straight into
        // the leading bytes.
        initDataBaos.write(payPart.encode(paramMap, repository));
      }

      initDataBaos.flush();
      initDataBaos.close();
    } catch (final IOException e) {
      throw new RuntimeException("IO Exception writing to ByteArrayOutputStream.", e);
    }

    if (mask == null) {
      throw new IllegalStateException("MaskedPayload must have mask in it's payload");
    }
    // Then defines data after mask
    final ByteArrayOutputStream maskedDataBaos = new ByteArrayOutputStream();
    final List<Byte> maskByteList = new ArrayList<>();
    try {
      for (; idx < payloads.size(); idx++) {
        final PayloadPartType payPart = payloads.get(idx);
        if (payPart instanceof Parameter) {
          continue;
        }
        // After the mask only value parts and Parameter parts may appear, so decode-only and
        // encode-only parts there are rejected.
        if (!(payPart instanceof ValueType)) {
          throw new IllegalArgumentException(
              "Masked payload cannot contain payload parts of type: " + payPart.getClass().getSimpleName());
        }
        final ValueType p = (ValueType) payPart;
        if (p.getName() != null) {
          // Only the parameter byte is taken from parameters here, under "<name>.parameter".
          // Masked values carry no module byte.
          p.setParameter((String) paramMap.get(p.getName() + ".parameter"));
        }
        if (p.getParameterByte() == null) {
          throw new IllegalArgumentException("All payload parts after mask must define parameter field");
        }
        // An empty encoded value leaves its parameter byte out of the mask as well, so the mask
        // and the appended values stay in step.
        if (write) {
          final byte[] fpp = p.encode(paramMap, repository);
          if (fpp.length > 0) {
            maskByteList.add(p.getParameterByte());
            maskedDataBaos.write(fpp);
          }
        } else {
          // Without write the mask alone forms the request, listing every defined parameter.
          maskByteList.add(p.getParameterByte());
        }
      }

      maskedDataBaos.flush();
      maskedDataBaos.close();

      // Write all data to single byte array
      initDataBaos.write(Mask.generateMask(maskByteList));
      // Values follow the mask only when writing
      if (write) {
        // The message is laid out as leading bytes, then the mask, then the masked values in
        // definition order.
        initDataBaos.write(maskedDataBaos.toByteArray());
      }
      initDataBaos.flush();
      initDataBaos.close();

    } catch (final IOException e) {
      throw new RuntimeException("IO Exception writing to ByteArrayOutputStream.", e);
    }
    return initDataBaos.toByteArray();
  }

  @Override
  public Map<String, Object> decode(final byte[] byteArray) {
    final Map<String, Object> returnMap = new LinkedHashMap<>();
    final List<PayloadPartType> payloads = combinePayloads();

    final List<Byte> maskBytes = new ArrayList<>();
    // This map will be modified during decoding
    final Map<Byte, ValueType> valuesToDecode = new HashMap<>();
    // The returned offset points just past the mask, where the first masked value begins, and
    // maskBytes now holds the parameter bytes the response announces.
    int idx = decodeBeginning(payloads, valuesToDecode, returnMap, byteArray, maskBytes);
    int decodedParams = 0;
    // Values are read in the order of the decoded mask bytes, not in definition order.
    for (final Byte theByte : maskBytes) {
      // Removing the entry means a parameter byte that appears twice, or one that is not defined,
      // throws on its second or only occurrence.
      final ValueType value = valuesToDecode.remove(theByte);
      if (value == null) {
        throw new IllegalStateException(
            "Response has extra param pair or message definition has" + " incorrect data lengths");
      }
      decodedParams++;
      try {
        // Each decode returns its byte count, which moves idx to the next value.
        idx += value.decode(returnMap, byteArray, idx);
      } catch (final IllegalArgumentException e) {
        handleDecodeIllegalArgument(e, value);
        // As in the functional root, a skipped optional value of a fixed length is stepped over.
        final Integer length = value.fieldWireLength();
        if (length != null) {
          idx += length;
        }
      }
    }
    // Defined values absent from the mask are handled like missing responses. Mandatory ones
    // throw, and optional ones are logged.
    if (valuesToDecode.size() > 0) {
      log.debug("Some of requested parameters are not responding requested: {}, received: {}", valuesToDecode.size(),
          decodedParams + valuesToDecode.size());
      for (final ValueType remaining : valuesToDecode.values()) {
        final IllegalArgumentException iae =
            new IllegalArgumentException("No response from parameter " + remaining.getParameter());
        handleDecodeIllegalArgument(iae, remaining);
      }
    }
    if (idx < byteArray.length) {
      log.debug("Got extra bytes.");
    }
    return returnMap;
  }

  /**
   * A null optional flag counts as mandatory, so only an explicit TRUE suppresses the exception.
   */
  private void handleDecodeIllegalArgument(final IllegalArgumentException e, final ValueType value) {
    if (!Objects.equals(Boolean.TRUE, value.getOptional())) {
      throw e;
    }
    log.info("Skipping optional response value '{}'", value.getName());
  }

  /**
   * Works in two phases split at the mask. First, every part before the mask except Parameter and
   * encode-only parts is decoded in sequence from offset 0. Then the value parts after it are
   * registered by their parameter byte.
   */
  @JsonIgnore
  private int decodeBeginning(final List<PayloadPartType> payloads, final Map<Byte, ValueType> valuesToDecode,
      final Map<String, Object> returnMap, final byte[] byteArray, final List<Byte> maskBytes) {
    int offset = 0;
    boolean maskFound = false;
    int idx = 0;
    for (; idx < payloads.size(); idx++) {
      final PayloadPartType payload = payloads.get(idx);
      if (payload instanceof Parameter) {
        continue;
      }
      if (payload instanceof EncodeOnlyType) {
        continue;
      }
      if (payload instanceof Mask) {
        // Mask.decodeMask fills maskBytes and returns how many bytes the mask took, so offset ends
        // up just past it.
        offset += Mask.decodeMask(maskBytes, byteArray, offset);
        // As in encode, idx is advanced by hand because break skips the increment.
        idx++;
        maskFound = true;
        break;
      }
      offset += payload.decode(returnMap, byteArray, offset);
    }
    if (!maskFound) {
      throw new IllegalStateException("Masked payload must have one instance of mask");
    }
    for (; idx < payloads.size(); idx++) {
      final PayloadPartType payload = payloads.get(idx);
      if (payload instanceof Parameter) {
        continue;
      }
      if (!(payload instanceof ValueType)) {
        throw new IllegalArgumentException(
            "Masked payload cannot contain payload parts of type: " + payload.getClass().getSimpleName());
      }
      final ValueType val = (ValueType) payload;
      if (val.getParameterByte() == null) {
        throw new IllegalArgumentException("Each payload part after mask must defined parameter field");
      }
      // Parameter bytes come only from the definitions here, and if two parts share one, the later
      // part wins.
      valuesToDecode.put(val.getParameterByte(), val);
    }
    return offset;
  }
}
