package com.selvonix.tsemp.mappedmessage;

import com.selvonix.tsemp.parser.DeviceDefinition;

import java.io.IOException;

public interface TsempMessageRepository
{
   /**
    * Loads a TSEMP message mapping from repository.
    * @param messageDocumentName Name of the json document to load from repository.
    * @return DeviceDefinition instance based on json mapping found in repository
    * @throws IOException if mapping reading fails
    */
   public DeviceDefinition lookupTsempMessage(String messageDocumentName)
      throws IOException;
}
