/*
 * Builds and parses module-addressed binary messages. In encode, the payload parts are walked in
 * order: encode-only parts are written as raw bytes, and each value part is written as a module
 * byte and a parameter byte, followed by its encoded value when the inherited write flag is set.
 * In decode, decode-only header parts are read from the start of the array, and each value part is
 * registered under its module/parameter pair. The rest of the array is then consumed pair by pair,
 * in whatever order the pairs arrive. Mandatory values that never arrive raise an error, while
 * optional ones are only logged.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.selvonix.tsemp.parser.types.DecodeOnlyType;
import com.selvonix.tsemp.parser.types.EncodeOnlyType;
import com.selvonix.tsemp.parser.types.Parameter;
import com.selvonix.tsemp.parser.types.PayloadPartType;
import com.selvonix.tsemp.parser.types.ValueType;
import com.selvonix.tsemp.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = FunctionalPayloadRoot.class)
@JsonTypeName(value = "func")
public class FunctionalPayloadRoot extends ParametrizedPayloadRootType {

  /**
   * Each value on the wire is prefixed by two bytes, the module byte and then the parameter byte,
   * and decode steps over them before reading the value.
   */
  @JsonIgnore
  private static final int MODULE_PARAM_PAIR_LENGTH = 2;
  private static final long serialVersionUID = -4267191905275789555L;
  private static final Logger log = LoggerFactory.getLogger(FunctionalPayloadRoot.class);

  @Override
  @JsonIgnore
  public byte[] encode(Map<String, Object> params) {
    // The merged map serves both the "<name>.module" and "<name>.parameter" lookups below and the
    // encoding of each part's value.
    params = combineParameterMaps(params);
    List<PayloadPartType> payloads = combinePayloads();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      for (PayloadPartType payload : payloads) {
        if (payload instanceof Parameter) {
          continue;
        }
        if (payload instanceof EncodeOnlyType) {
          // Encode-only bytes go out exactly where the part sits in the list, with no
          // module/parameter prefix.
          baos.write(payload.encode(params, repository));
          continue;
        }

        if (payload instanceof DecodeOnlyType) {
          continue;
        }
        String fieldName = payload.getName();
        if (!(payload instanceof ValueType)) {
          throw new IllegalArgumentException(
              "Functional payload cannot contain payload parts of type: " + payload.getClass().getSimpleName());
        }
        final ValueType p = (ValueType) payload;

        // Module and parameter of a named part are taken from the parameters
        if (fieldName != null) {
          String module = (String) params.get(fieldName + ".module");
          String parameter = (String) params.get(fieldName + ".parameter");
          // These setters change the part object shared by this root, so the module and parameter
          // stay on it for later encode and decode calls.
          p.setModule(module);
          p.setParameter(parameter);
        }

        // Unnamed parts must carry both bytes in their own definition, because nothing is looked
        // up for them.
        if (p.getModuleByte() == null || p.getParameterByte() == null) {
          throw new IllegalArgumentException("Functional payload parts must define module & parameter field"
              + ", or they must be passed as parameters");
        }
        // In write mode a value whose encoding is empty is dropped entirely, pair included. For
        // example, module M, parameter P and a two-byte value v1 v2 give M P v1 v2, while an empty
        // value gives nothing.
        if (write) {
          byte[] fpp = p.encode(params, repository);
          if (fpp.length > 0) {
            baos.write(p.getModuleByte().byteValue());
            baos.write(p.getParameterByte().byteValue());
            baos.write(fpp);
          }

        } else {
          // Without write only the address is sent, so three value parts give a six-byte request
          // of three pairs.
          baos.write(p.getModuleByte().byteValue());
          baos.write(p.getParameterByte().byteValue());
        }
      }

      baos.flush();
      baos.close();
    } catch (IOException e) {
      // OutputStream.write(byte[]) is declared to throw IOException, so it is wrapped unchecked
      // here even though the in-memory stream does not fail.
      throw new RuntimeException("IO Exception writing to ByteArrayOutputStream.", e);
    }

    return baos.toByteArray();
  }

  @Override
  @JsonIgnore
  public Map<String, Object> decode(byte[] byteArray) {
    // A LinkedHashMap keeps the results in the order they were decoded.
    final Map<String, Object> returnMap = new LinkedHashMap<>();
    List<PayloadPartType> payloads = combinePayloads();

    // This map will be modified during decoding
    final Map<Pair<Byte, Byte>, ValueType> valuesToDecode = new HashMap<>();
    // Header parts are decoded first, and the returned offset is where the first module/parameter
    // pair is expected.
    int idx = decodeBeginning(payloads, valuesToDecode, returnMap, byteArray);
    int decodedParams = 0;
    while (idx < byteArray.length) {
      // Removing the entry, rather than just reading it, makes each pair match at most once. A
      // pair repeated in the response, or one that was never defined, finds nothing and throws.
      final ValueType value = valuesToDecode.remove(getNextModuleParamPair(byteArray, idx));
      if (value == null) {
        throw new IllegalStateException(
            "Response has extra module param pair or message definition has" + " incorrect data lengths");
      }
      decodedParams++;
      idx += MODULE_PARAM_PAIR_LENGTH;
      try {
        // decode returns the number of bytes it consumed, so idx lands on the next pair.
        idx += value.decode(returnMap, byteArray, idx);
      } catch (IllegalArgumentException e) {
        handleDecodeIllegalArgument(e, value);
        // A skipped optional value of a fixed length is stepped over, so the next address pair is
        // read after it.
        Integer length = value.fieldWireLength();
        if (length != null) {
          idx += length;
        }
      }
    }
    // Entries left in the map were defined but never answered. Each is reported through the same
    // optional check, so a single missing mandatory value fails the whole decode.
    if (valuesToDecode.size() > 0) {
      log.debug("Some of requested parameters are not responding requested: {}, received: {}", valuesToDecode.size(),
          decodedParams + valuesToDecode.size());
      for (final ValueType remaining : valuesToDecode.values()) {
        final IllegalArgumentException iae = new IllegalArgumentException(
            "No response from module-parameter " + remaining.getModule() + "-" + remaining.getParameter());
        handleDecodeIllegalArgument(iae, remaining);
      }
    }
    if (idx < byteArray.length) {
      log.debug("Got extra bytes.");
    }
    return returnMap;
  }

  /**
   * Only an explicit Boolean.TRUE counts as optional, so a null optional flag is treated as
   * mandatory and the exception is rethrown.
   */
  private void handleDecodeIllegalArgument(IllegalArgumentException e, final ValueType value) {
    if (!Objects.equals(Boolean.TRUE, value.getOptional())) {
      throw e;
    }
    log.info("Skipping optional response value '{}'", value.getName());
  }

  @JsonIgnore
  private Pair<Byte, Byte> getNextModuleParamPair(byte[] byteArray, int idx) {
    // The caller's loop guarantees only that idx is inside the array, and idx + 1 must be as well.
    return new Pair<>(byteArray[idx], byteArray[idx + 1]);
  }

  /**
   * Header parts are not addressed by module and parameter. They are read back to back from offset
   * 0 in list order, even when they are listed after value parts.
   */
  @JsonIgnore
  private int decodeBeginning(List<PayloadPartType> payloads, final Map<Pair<Byte, Byte>, ValueType> valuesToDecode,
      Map<String, Object> returnMap, final byte[] byteArray) {
    int offset = 0;
    for (PayloadPartType payload : payloads) {
      if (payload instanceof Parameter) {
        continue;
      }
      if (payload instanceof EncodeOnlyType) {
        continue;
      }
      if (payload instanceof DecodeOnlyType) {
        offset += payload.decode(returnMap, byteArray, offset);
        continue;
      }
      if (!(payload instanceof ValueType)) {
        throw new IllegalArgumentException(
            "Functional payload cannot contain payload parts of type: " + payload.getClass().getSimpleName());
      }
      final ValueType p = (ValueType) payload;
      final Byte modByte = p.getModuleByte();
      final Byte parByte = p.getParameterByte();
      // Unlike encode, names are not resolved from parameters here, so each value part needs both
      // bytes in its definition.
      if (modByte == null || parByte == null) {
        throw new IllegalStateException(
            "FunctionalPayload parts must all define 'module' and 'interface' " + "fields");
      }
      // If two parts share a module/parameter pair, the later one in the list replaces the earlier
      // one.
      valuesToDecode.put(new Pair<>(modByte, parByte), p);
    }
    return offset;
  }
}
