/*
 * Hands encoding and decoding to a PayloadType whose class name is configured as handler. The
 * handler is loaded and instantiated on first use and then cached in customType. Any JSON property
 * not otherwise mapped is gathered into properties and passed to the handler's initialize,
 * together with this part's name. A failure to create the handler comes out as
 * IllegalStateException.
 */
package com.selvonix.tsemp.parser.types;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selvonix.tsemp.parser.ParametrizedMessageRepository;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Custom
    extends PayloadPartType
{

    private static final long serialVersionUID = -3120312381463339823L;
    
    @JsonIgnore
    protected String handler;
    @JsonIgnore
    protected Map<String, Object> properties = new LinkedHashMap<String, Object>();
    @JsonIgnore
    private PayloadType customType;
    
    /**
     * Synchronized so that concurrent first calls create and initialize a single handler; later
     * calls return the cached one, so changing handler or properties afterwards does not affect
     * it.
     */
    private synchronized PayloadType getHandlerObject()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        if ( customType == null ) {
            Class<?> c = this.getClass().getClassLoader().loadClass(getHandler());
            customType = (PayloadType)c.newInstance();
            Map<String, Object> props = getProperties();
            if ( this.name != null ) {
                // Writes name into the live properties map, so it also shows in getProperties and
                // in any JSON written from this part.
                props.put("name", this.name);
            }
            customType.initialize(props);
        }
        return customType;
    }

    @Override
    public byte[] encode(Map<String, Object> fields, ParametrizedMessageRepository repo)
        throws IllegalStateException
    {
        PayloadType handlerObject = null;
        
        try {
            handlerObject = getHandlerObject();
        } catch (RuntimeException | ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
            // RuntimeException is caught as well, so a failing cast to PayloadType or a failing
            // initialize also becomes IllegalStateException.
            throw new IllegalStateException("Cannot instantiate handler class.", ex);
        }
        
        return handlerObject.encode(fields, repo);
    }

    @Override
    public int decode(Map<String, Object> fields, byte[] src, int offset)
    {
        PayloadType handlerObject = null;
        
        try {
            handlerObject = getHandlerObject();
        } catch (RuntimeException | ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
            throw new IllegalStateException("Cannot instantiate handler class.", ex);
        }
        
        return handlerObject.decode(fields, src, offset);
    }
    
    @JsonGetter
    public String getHandler()
    {
        return handler;
    }

    @JsonSetter
    public void setHandler(String handler)
    {
        this.handler = handler;
    }
    
    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * Jackson sends every JSON property it does not recognize here, and the LinkedHashMap keeps
     * them in the order they arrive.
     */
    @JsonAnySetter @JsonDeserialize(contentAs = Serializable.class, keyAs = String.class)
    public void setProperty(String key, Object value) 
    {
        properties.put(key, value);
    }

}
