/*
 * Default payload root that encodes and decodes over the combined part list, the linked chain's
 * parts first and then its own, skipping Parameter parts. Decoding tolerates optional values that
 * are missing or fail to decode.
 */
package com.selvonix.tsemp.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.selvonix.tsemp.parser.types.CombinerType;
import com.selvonix.tsemp.parser.types.Parameter;
import com.selvonix.tsemp.parser.types.PayloadPartType;
import com.selvonix.tsemp.parser.types.ValueType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName("default")
public class SimplePayloadRoot extends PayloadRootType {
	private static final long serialVersionUID = -4210721708714371301L;
	private static final Logger log = LoggerFactory.getLogger(SimplePayloadRoot.class);

	@Override
    @JsonSetter
	public void setPayload(List<PayloadPartType> payload)
	{
		this.payload = payload;
	}

	@Override
	@JsonIgnore
	public byte[] encode(Map<String, Object> data)
	{
		// data overrides stored parameters, which override the linked chain's; the parts' bytes
		// are appended in combined order.
		Map<String, Object> combinedParameters = combineParameterMaps(data); 
		List<PayloadPartType> payload = combinePayloads();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			for (PayloadPartType type: payload)
			{
				if (type instanceof Parameter)
				{
					continue;
				}
				baos.write(type.encode(combinedParameters, repository));
			}
			baos.flush();
			baos.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException("IO Exception writing to ByteArrayOutputStream.", e);
		}
		return baos.toByteArray();
	}

	@Override
	@JsonIgnore
	public Map<String, Object> decode(byte[] bytes)
	{
		Map<String, Object> result = new LinkedHashMap<>();
		int index = 0;
		for (PayloadPartType type: combinePayloads())
		{
			if (type instanceof Parameter)
			{
				continue;
			}
			boolean optional = false;

			// are the pieces of the payload missing at the end,
			// which are also optional?
			if (type instanceof ValueType)
			{
				ValueType valueType = (ValueType)type;
				// Only a ValueType whose optional flag is exactly TRUE counts as optional; null
				// means required.
				if (Objects.equals(Boolean.TRUE, valueType.getOptional()))
				{
					optional = true;
				}
			}

			try 
			{
				// An optional part is skipped without decoding once no bytes remain, unless it is
				// a CombinerType, which is always decoded. With 3 bytes fully consumed, for
				// example, a trailing optional value sees index 3, which is not below 3, and is
				// skipped with index unchanged.
				if ((index < bytes.length ) || (! optional) || (type instanceof CombinerType))
				{
					index += type.decode(result, bytes, index);
				}
				else
				{
					log.debug("Skipping optional response value '{}' (no bytes left)", type.getName());
				}
			}
			catch (IllegalArgumentException ex)
			{
				// A failing optional part is skipped and index stays where it was; any other
				// failure propagates.
				if (optional)
				{
					log.debug("Skipping optional response value '{}'", type.getName());
					continue;
				}
				throw ex;
			}
		}
		// we could read all the payload parts, but there are still extra bytes
		if (index < bytes.length)
		{
			log.debug("Got extra bytes.");
		}
		return result;
	}

}
